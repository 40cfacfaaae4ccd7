/*
 * Parses a fixed rule script that asks the console user for d, then prints what the inference
 * engine returns for c.
 */
package net.sf.norlarex.fusie.engine.fcf

import net.sf.norlarex.fusie.input.pdl.PDLParser
import net.sf.norlarex.fusie.ui.ConsoleUserInteraction
object Main {

  def main(args: Array[String]) {
    // The two conditions overlap for d between 2 and 4, where both hold.
    val input = new PDLParser().parseProblem("""required double d = min:1.0 max:5.0 <-"Please enter d.."
        |
        |when
        |   d < 4
        |then
        |   c = "cccsss"
        |
        |when
        |   d > 2
        |then
        |   c = "TTTTT"
        |
        |find c""".stripMargin, null, new ConsoleUserInteraction())

    println(new FCFInferenceEngine().run(input))
  }
}
