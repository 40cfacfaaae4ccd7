/*
 * Checks the value sources. A validating UserInteraction asks again until an answer parses and
 * fits its restriction. The console reader takes a 1-based ordinal or a trimmed label.
 * HashMapValuesSource hands out each value only once.
 */
package net.sf.norlarex.fusie.input

import org.junit.Test
import org.junit.Assert._
import scala.collection.mutable.ListBuffer
import net.sf.norlarex.fusie.core.{InferenceResult, Variable}
import net.sf.norlarex.fusie.engine.fcf.FCFInferenceEngine
import net.sf.norlarex.fusie.input.pdl.PDLParser
import net.sf.norlarex.fusie.ui.{ConsoleUserInteraction, UserInteraction}
import net.sf.norlarex.fusie.Problems.console

class ValuesTest {

  @Test def validatedSourceAsksAgainUntilValueFits() {
    // 9 breaks max 5 and C is not in A | B, so each costs one error before 4 and B are taken.
    val answers = ListBuffer("9", "4", "C", "B")
    val errors = new ListBuffer[String]
    val ui = new UserInteraction {
      def readValue(question: String, variants: List[String]) = answers.remove(0)
      def showError(errorMessage: String) { errors += errorMessage }
    }
    val input = new PDLParser().parseProblem("""int n = min: 0 max: 5
      |enum e = A | B
      |
      |when
      | n > 2
      | e == "B"
      |then
      | r = n
      |
      |find r""".stripMargin, null, ui)
    // 4 > 2 and e is B, so the rule holds and r takes n's value 4.
    assertEquals(List(new InferenceResult[Any](4, 1.0)), new FCFInferenceEngine().run(input))
    assertEquals(2, errors.size)
    assertTrue(errors(0).startsWith("Entered value did not match to restrictions"))
    assertTrue(errors(1).startsWith("Can't parse value"))
  }

  @Test def consoleTakesOrdinalOrLabel() {
    var answer: String = null
    // C is neither an ordinal nor a label, so Incorrect value is printed and the next answer is
    // read; 2 picks the second label, B.
    val out = console("q" -> "C", "q" -> "2")(answer = new ConsoleUserInteraction().readValue("q", List("A", "B")))
    assertEquals("B", answer)
    assertTrue(out.contains("Incorrect value"))
    // The surrounding spaces are dropped, so " A " matches the label A.
    console("q" -> " A ")(answer = new ConsoleUserInteraction().readValue("q", List("A", "B")))
    assertEquals("A", answer)
  }

  @Test def mapSourceRefusesSecondRead() {
    val source = new HashMapValuesSource(Map("a" -> "x"))
    val v = new Variable("a", classOf[String])
    assertEquals("x", source.read(v))
    try {
      source.read(v)
      fail()
    } catch {
      case e: Exception => assertTrue(e.getMessage.contains("second time"))
    }
  }
}
