/*
 * Builds an investment adviser as PDL text, parses it with a console interaction object and prints
 * what the FCF engine finds for investment. The rules form a chain: investment is set from
 * savingsAccount and income. Those two are set by comparing the answers with the derived
 * thresholds minincome and minsavings. dependents has a minimum of 0, so both thresholds are at
 * least their base values, 15000 and 0.
 */
package net.sf.norlarex.fusie.examples

import net.sf.norlarex.fusie.input.pdl.PDLParser
import net.sf.norlarex.fusie.engine.fcf.FCFInferenceEngine
import net.sf.norlarex.fusie.ui.ConsoleUserInteraction

object FinancialAdviser {
  def main(args: Array[String]) {
      // With 2 dependents, minincome = 15000 + 8000 = 23000 and minsavings = 10000. Savings of
      // 12000 make savingsAccount "adequate", and a steady income of 30000 makes income
      // "adequate", which leads to investment = "stocks". stripMargin cuts each line's indent up
      // to the bar; the second argument is null.
      val input = new PDLParser().parseProblem("""int amountSaved <- "How many savings you have?"
        |int earnings <- "What is you year income?"
        |bool steady <- "Your year income is stable?"
        |int dependents = min: 0 <- "How many dependents you have?"
        |
        |fact
        |   minincome = 15000 + (4000 * dependents)
        |
        |fact
        |   minsavings = 5000 * dependents
        |
        |when
        |   savingsAccount == "inadequate"
        |then
        |   investment = "savings"
        |
        |when
        |   (savingsAccount == "adequate") && (income == "adequate")
        |then
        |   investment = "stocks"
        |
        |when
        |   savingsAccount == "adequate"
        |   income == "inadequate"
        |then
        |   investment = "combination"
        |
        |when
        |   amountSaved > minsavings
        |then
        |   savingsAccount = "adequate"
        |
        |when
        |   amountSaved <= minsavings
        |then
        |   savingsAccount = "inadequate"
        |
        |when
        |   steady
        |   earnings > minincome
        |then
        |   income = "adequate"
        |
        |when
        |   steady
        |   earnings <= minincome
        |then
        |   income = "inadequate"
        |
        |when
        |   !steady
        |then
        |   income = "inadequate"
        |
        |find investment""".stripMargin, null, new ConsoleUserInteraction())               
                              
      println(new FCFInferenceEngine().run(input))
  }
}
