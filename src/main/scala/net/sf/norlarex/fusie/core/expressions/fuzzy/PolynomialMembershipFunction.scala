/*
 * Maps an input value to a probability using probability/value points: outside the points' value
 * range it returns the end probability, and inside it evaluates a Lagrange polynomial through all
 * points.
 */
package net.sf.norlarex.fusie.core.expressions.fuzzy

import org.apache.commons.math.analysis.polynomials.PolynomialFunctionLagrangeForm
import net.sf.norlarex.fusie.core.expressions.Expression

class PolynomialMembershipFunction(
  testExpression: Expression[Double],
  probabilitySource: MembershipFunctionProbabilitySource,
  args: List[Expression[Double]])
  extends AbstractMembershipFunction(
    testExpression,
    "poly",
    probabilitySource,
    args) {

  /**
   * The scan assumes the points are sorted by value (._2); an empty array fails at head. Example:
   * [(0.0,1.0),(1.0,3.0)] gives 0.0 for 0.5, 1.0 for 3.0, and 0.5 for 2.0.
   */
  def calculateInternal(value: Double, probabilityToValueData: Array[(Double, Double)]): Double = {
    var i = 0
    while (probabilityToValueData.length > i && probabilityToValueData(i)._2<=value) {
      i += 1
    }

    if (i==0) {
      // value lies before the first point: use the first probability
      return probabilityToValueData.head._1
    }

    if (i==probabilityToValueData.length) {
      // value lies past the last point: use the last probability
      return probabilityToValueData.last._1
    }

    // Values become the polynomial's x and probabilities its y, so every point shapes the curve,
    // not just the two neighbours.
    val x = probabilityToValueData.map(_._2)
    val y = probabilityToValueData.map(_._1)

    val poly = new PolynomialFunctionLagrangeForm(x, y)
    return poly.value(value)
  }
}
