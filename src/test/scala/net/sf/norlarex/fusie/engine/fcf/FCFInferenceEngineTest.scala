/*
 * Checks how the FCF engine splits the result between conflicting rules and scales a rule's share
 * by prob. It also checks which inputs the engine refuses and that one engine instance can't be
 * run twice.
 */
package net.sf.norlarex.fusie.engine.fcf

import org.junit.Test
import org.junit.Assert._
import net.sf.norlarex.fusie.core.InferenceResult
import net.sf.norlarex.fusie.engine.InferenceEngineInput
import net.sf.norlarex.fusie.input.HashMapValuesSource
import net.sf.norlarex.fusie.input.pdl.PDLParser
import net.sf.norlarex.fusie.Problems.solve

class FCFInferenceEngineTest {

  @Test def conflictingRulesBranchAndProbScalesTheirShare() {
    val res = solve("""int a
      |
      |when
      | a > 0
      |then
      | x = "p"
      |prob
      | 0.4
      |
      |when
      | a > 1
      |then
      | x = "q"
      |
      |find x""", "a" -> 5)
    // With a = 5 both rules hold and each takes 0.5, then prob 0.4 scales the first to 0.4 * 0.5 =
    // 0.2.
    assertEquals(Set(new InferenceResult[Any]("p", 0.2), new InferenceResult[Any]("q", 0.5)), res.toSet)
  }

  @Test def refusesNullOrUnassignedGoalAndSecondRun() {
    try {
      // An input with empty lists and null sources is refused before any inference.
      new FCFInferenceEngine().run(new InferenceEngineInput(Nil, Nil, Nil, null, null))
      fail()
    } catch {
      case e: IllegalArgumentException =>
    }

    val pdl = "int a\n\nfact\n x = a\n\nfind "
    try {
      // y is never assigned, so asking to find it is refused with a message about that.
      new FCFInferenceEngine().run(new PDLParser().parseProblem(pdl + "y"))
      fail()
    } catch {
      case e: IllegalArgumentException => assertTrue(e.getMessage.contains("not assigned"))
    }

    val input = new PDLParser().parseProblem(pdl + "x")
    input.variableValuesSource = new HashMapValuesSource(Map("a" -> Int.box(1)))
    val engine = new FCFInferenceEngine()
    assertEquals(List(new InferenceResult[Any](1, 1.0)), engine.run(input))
    try {
      // The same engine ran once already, so a second run throws IllegalStateException.
      engine.run(input)
      fail()
    } catch {
      case e: IllegalStateException =>
    }
  }
}
