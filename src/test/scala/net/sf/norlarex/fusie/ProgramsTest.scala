/*
 * Runs the example console programs end to end and checks what they print. Problems.console feeds
 * each answer when its key appears in the most recent printed question. The assertions look at the
 * results in the output, and lastLine takes the final printed line, where the result list appears.
 */
package net.sf.norlarex.fusie

import org.junit.Test
import org.junit.Assert._
import net.sf.norlarex.fusie.Problems.console
import net.sf.norlarex.fusie.examples._

class ProgramsTest {

  private def lastLine(out: String) = out.trim.split("\n").last

  @Test def mainBranchesWhereBothRulesHold() {
    // Answering 3 makes both rules hold, so the result splits into two values of 0.5 each.
    val out = console("enter d" -> "3")(engine.fcf.Main.main(Array()))
    assertTrue(out.startsWith("Please enter d.. (min: 1.0 max: 5.0)"))
    assertTrue(out.contains("value: cccsss (prob: 0.5)"))
    assertTrue(out.contains("value: TTTTT (prob: 0.5)"))
  }

  /**
   * The timeout ends the run if the program never stops asking.
   */
  @Test(timeout = 60000) def mainAsksAgainForValueOutOfRange() {
    // 7 is above the prompt's max of 5, so an error is printed and d is asked again; 1.5 is
    // accepted and leads to one value.
    val out = console("enter d" -> "7", "enter d" -> "1.5")(engine.fcf.Main.main(Array()))
    assertTrue(out.contains("Entered value did not match to restrictions"))
    assertEquals("List(value: cccsss (prob: 1.0))", lastLine(out))
    try {
      // With no answers the reader returns -1 at once, so the program's read ends in an
      // EOFException.
      console()(engine.fcf.Main.main(Array()))
      fail()
    } catch {
      case e: java.io.EOFException =>
    }
  }

  @Test def financialAdviserAdvisesStocks() {
    val out = console("savings" -> "12000", "income?" -> "30000", "stable" -> "Yes", "dependents" -> "2")(
      FinancialAdviser.main(Array()))
    assertEquals("List(value: stocks (prob: 1.0))", lastLine(out))
  }

  @Test def loanAdviserScoresFileInputExampleAnswers() {
    // Every call gives the same answers except use of founds, gross sales and net profit, so only
    // those three drive the score.
    def score(useOfFounds: String, grossSales: String, netProfit: String) = lastLine(console(
      "loan amount" -> "10000", "collateral" -> "10000", "use of founds" -> useOfFounds,
      "gross sales" -> grossSales, "net profit" -> netProfit, "cash balance" -> "10000", "customers" -> "1",
      "employees" -> "5", "guarantee" -> "No")(LoanarAdvicer.main(Array())))
    assertEquals("List(value: 23.883333333333333 (prob: 1.0))", score("1", "10000", "1000"))
    // General Credit Line, no net profit and no gross sales still give a score
    assertEquals("List(value: 21.25 (prob: 1.0))", score("4", "0", "0"))
    // a net profit equal to the gross sales scores 100
    assertEquals("List(value: 43.916666666666664 (prob: 1.0))", score("1", "20000", "20000"))
  }

  @Test def programmingLanguageAdviserSplitsAmongFourLanguages() {
    // Answering 0 to every scale question and No to both yes/no questions gives four languages an
    // equal 0.25 share and leaves Perl out.
    val answers = List("mainstream", "performance", "features", "instruments", "easy").map(_ -> "0") ++
      List("different OS" -> "No", "scripts" -> "No")
    val out = console(answers: _*)(ProgrammingLanguageAdviser.main(Array()))
    for (language <- List("C#", "C++", "java", "scala"))
      assertTrue(out.contains("value: " + language + " (prob: 0.25)"))
    assertFalse(out.contains("Perl"))
  }

  @Test def fileInputExampleSolvesShippedProblem() {
    // The problem is read from the given path, and its result matches the first LoanarAdvicer
    // score.
    val out = console()(FileInputExample.main(Array("src/main/resources/loan.pdl")))
    assertEquals("List(value: 23.883333333333333 (prob: 1.0))", lastLine(out))
    try {
      // Without a path argument the program throws with this message.
      FileInputExample.main(Array())
      fail()
    } catch {
      case e: Exception => assertEquals("Path to file should be set!", e.getMessage)
    }
  }
}
