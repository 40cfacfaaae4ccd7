/*
 * Reads a PDL problem from the file named by the first argument and fills its variables from a
 * fixed map instead of asking anyone. It then runs the FCF inference engine on the problem and
 * prints the result.
 */
package net.sf.norlarex.fusie.examples

import net.sf.norlarex.fusie.input.pdl.PDLParser
import net.sf.norlarex.fusie.engine.fcf.FCFInferenceEngine
import net.sf.norlarex.fusie.input.HashMapValuesSource
import java.util.Scanner
import java.io.File
import scala.collection.mutable.StringBuilder

object FileInputExample {
  def main(args: Array[String]) {
    if (args.length == 0) {
      throw new Exception("Path to file should be set!");
    }

    val pathToFile = args(0)
    // Scanner throws FileNotFoundException when the path names no readable file, so nothing is
    // parsed then.
    val s = new Scanner(new File(pathToFile))
    val sb: StringBuilder = new StringBuilder()
    while (s.hasNextLine()) {
      // nextLine drops the line break, so it is added back to keep the text's line structure; the
      // content always ends with a newline.
      sb.append(s.nextLine()).append("\n");
    }
    s.close()
    val fileContent = sb.toString()
    
    val input = new PDLParser().parseProblem(fileContent)
    // These answers are the same whatever the file declares, and their names match the variables
    // of LoanarAdvicer's problem. The cast only retypes the map, since the Int and Boolean values
    // are already boxed.
    input.variableValuesSource = new HashMapValuesSource(Map(
                                    "loanAmount" -> 10000,
                                    "collateralValue" -> 10000,
                                    "useOfFounds" -> "PurchaseExistingBusiness",
                                    "grossSales" -> 10000,
                                    "netProfit" -> 1000,
                                    "cashBalance" -> 10000,
                                    "customerType" -> "SmallBusiness",
                                    "numberOfEmployees" -> 5,
                                    "personalGuarantee" -> false
                                ).asInstanceOf[Map[String, Object]])

    println(new FCFInferenceEngine().run(input))
  }

}
