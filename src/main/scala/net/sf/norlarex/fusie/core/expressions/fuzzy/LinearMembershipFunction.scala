package net.sf.norlarex.fusie.core.expressions.fuzzy

import net.sf.norlarex.fusie.core.expressions.Expression

/**
 * Implementation of linear fuzzy logic membership function.
 * This functions maps input values to probabilities linearly using straight lines between points which are
 * considered by this function.
 *
 * @param testExpression expression which result should be checked by a matching function
 * @param probabilitySource source which is able to give probability for each point of this matching function
 * @param args expressions which which give values for considered points
 */
class LinearMembershipFunction(testExpression: Expression[Double],
                               probabilitySource: MembershipFunctionProbabilitySource,
                               args: List[Expression[Double]]) extends AbstractMembershipFunction(testExpression, "linear", probabilitySource, args) {

  override def calculateInternal(value: Double, probabilityToValueData: Array[(Double, Double)]): Double = {
    var i = 0
    // Afterwards i is the count of points whose value is <= the input.
    while (probabilityToValueData.length > i && probabilityToValueData(i)._2 <= value) {
      i = i + 1
    }

    // Inputs below the first point or at or above the last one are clamped to the end
    // probabilities.
    if (i == 0) {
      probabilityToValueData.head._1
    } else if (i == probabilityToValueData.length) {
      probabilityToValueData.last._1
    } else {
      val leftPair = probabilityToValueData(i - 1)
      val rightPair = probabilityToValueData(i)
      val p1 = leftPair._1
      val p2 = rightPair._1
      val v1 = leftPair._2
      val v2 = rightPair._2

      // Here v1 <= value < v2, so v2 - v1 > 0. Example: points (0, 10) and (1, 20) with value 15
      // give 0.5.
      p1 + (p2 - p1) * ((value - v1) / (v2 - v1))
    }
  }
}
