/*
 * Pairs a value with a boolean expression over event variables; the chance that the expression is
 * true is the value's probability, and a null expression means certainty. calcProbabilityValue
 * finds that chance exactly. It tries every true/false assignment of the distinct variables,
 * weights each by the variables' own probabilities, then restores their values.
 */
package net.sf.norlarex.fusie.core

import net.sf.norlarex.fusie.core.expressions.Expression

class ProbableValue[T](val value: T, var probability: Expression[Boolean]) {

  def calcProbabilityValue: Double = {
    if (probability == null) return 1.0

    // Same-named variables collapse to one, so each event is enumerated once; each must currently
    // hold a Double probability.
    val variables = probability.getAllVariables.groupBy(v=>v.varName).map(e=>e._2.head).toArray
    val probabilities = variables.map(v=>v.probableValue.value.asInstanceOf[Double])

    var res = 0.0
    val len = variables.size

    // Enumerates all true/false combinations of the variables and sums the weights of those where the expression holds
    def generateEvents(i: Int, p: Double) {
      // n distinct variables give 2^n leaves. E.g. A=0.3, B=0.5 with A and B: only the true/true
      // leaf holds, giving 0.15.
      if (i < len) {
        val v = variables(i)
        val nextP = p * probabilities(i)
        v.setValue(true)
        generateEvents(i + 1, nextP)
        v.setValue(false)
        generateEvents(i + 1, p * (1 - probabilities(i)))
      } else {
        if (probability.calculate)
          res = res + p
      }
    }
    generateEvents(0, 1.0)
    // Enumeration left every variable at false, so the original probabilities are put back.
    for ((v,p) <- (variables zip probabilities)) {
      v.setValue(p)
    }

    res
  }

  def equalValue(other: ProbableValue[T]): Boolean = {
    if (value.isInstanceOf[Double]) {
      val v1 = value.asInstanceOf[Double]
      val v2 = other.value.asInstanceOf[Double]
      return math.abs(v1 - v2) < Constants.EPSILON
    }

    value.equals(other.value)
  }

}
