/*
 * Builds a programming-language adviser as PDL text and parses it with a console interaction
 * object. It asks five ratings bounded to 0..5 and two yes/no questions. Each rule sets language
 * to one name when all of its listed thresholds hold. The FCF engine's result for the goal
 * language is printed.
 */
package net.sf.norlarex.fusie.examples

import net.sf.norlarex.fusie.input.pdl.PDLParser
import net.sf.norlarex.fusie.engine.fcf.FCFInferenceEngine
import net.sf.norlarex.fusie.ui.ConsoleUserInteraction

object ProgrammingLanguageAdviser {
  def main(args: Array[String]) {
      // The rules overlap: rating every question 0 and answering no to both yes/no questions
      // satisfies the scala, java, C# and C++ rules at once. With writingScripts true, only the
      // scala and Perl rules can apply, because java, C# and C++ all require !writingScripts.
      val input = new PDLParser().parseProblem("""int mainstream = min: 0 max: 5 <- "Should language be mainstream?"
        |int performance = min: 0 max: 5 <- "Should language have high execution performance?"
        |int richFeatures = min: 0 max: 5 <- "Should language have rich set of features?"
        |int instruments = min: 0 max: 5 <- "Should language have rich instruments set for programming?"
        |int easy = min: 0 max: 5 <- "Should language be easy for not experienced programmers?"
        |bool multyplatform <- "Should language be applicable for different OS and devices?"
        |bool writingScripts <- "Do you want writing scripts on this language?"
        |
        |when
        | mainstream <= 1
        | performance <= 2
        | instruments <= 4
        | easy <= 1
        |then
        | language = "scala"
        |
        |when
        | performance <= 4
        | richFeatures <= 3
        | !writingScripts
        |then
        | language = "java"
        |
        |when
        | mainstream <= 4
        | performance <= 4
        | richFeatures <= 4
        | easy <= 4
        | !multyplatform
        | !writingScripts
        |then
        | language = "C#"
        |
        |when
        | instruments <= 4
        | easy <= 2
        | !writingScripts
        |then
        | language = "C++"
        |
        |when
        | mainstream <= 2
        | performance <= 2
        | richFeatures <= 3
        | instruments <= 3
        | easy <= 4
        | writingScripts
        |then
        | language = "Perl"
        |
        |find language""".stripMargin, null, new ConsoleUserInteraction())               
                              
      println(new FCFInferenceEngine().run(input))
  }

}
