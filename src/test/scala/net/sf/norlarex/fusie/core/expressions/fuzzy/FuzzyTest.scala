/*
 * Checks fuzzy membership in three ways: whole problems whose one rule tests t against a linear or
 * poly shape, the probability a shape gives at each of its points, and the errors raised for bad
 * points.
 */
package net.sf.norlarex.fusie.core.expressions.fuzzy

import org.junit.Test
import org.junit.Assert._
import net.sf.norlarex.fusie.core.InferenceResult
import net.sf.norlarex.fusie.core.expressions.ValueExpression
import net.sf.norlarex.fusie.core.expressions.fuzzy.MembershipFunctionShapePartType._
import net.sf.norlarex.fusie.Problems.solve

class FuzzyTest {

  private def warm(function: String, t: Double) =
    solve("double t\n\nwhen\n t ~= " + function + "\nthen\n warm = \"yes\"\n\nfind warm", "t" -> t)

  @Test def linearAndPolyConditionsGiveTheirProbability() {
    // 15 lies halfway up the linear rise from 10 to 20, so the rule holds with 0.5.
    assertEquals(List(new InferenceResult[Any]("yes", 0.5)), warm("linear(/\\, 10, 20, 30)", 15.0))
    // 2.5 is halfway up the poly rise from 0 to 5, yet gives 0.75, not the linear 0.5.
    assertEquals(List(new InferenceResult[Any]("yes", 0.75)), warm("poly(/\\, 0, 5, 10)", 2.5))
  }

  @Test def shapeGivesProbabilityOfEachPoint() {
    def points(shape: MembershipFunctionShapePartType*) = {
      val source = new MembershipFunctionProbabilitySource(shape.toList)
      (0 to shape.size).map(source.getProbability).toList
    }
    // A shape of n parts has n + 1 points: GROWTH climbs to the next point and DECREASE falls, and
    // two GROWTH parts climb through 0.5 to 1.0.
    assertEquals(List(0.0, 1.0, 0.0), points(GROWTH, DECREASE))
    assertEquals(List(0.0, 0.5, 1.0, 0.0), points(GROWTH, GROWTH, DECREASE))
    assertEquals(List(1.0, 0.0, 1.0), points(DECREASE, GROWTH))
  }

  @Test def pointsMustBeEnoughFitTheShapeAndAscend() {
    def fails(shape: List[MembershipFunctionShapePartType], points: Double*) = try {
      new LinearMembershipFunction(new ValueExpression(1.0), new MembershipFunctionProbabilitySource(shape),
        points.map(new ValueExpression(_)).toList).calculate
      fail()
    } catch {
      case e: IllegalStateException =>
    }
    // One part needs exactly two points, so one or three fail, and points out of ascending order
    // also fail.
    fails(List(GROWTH), 1.0)
    fails(List(GROWTH), 1.0, 2.0, 3.0)
    fails(List(GROWTH, DECREASE), 1.0, 3.0, 2.0)
  }
}
