/*
 * Pairs an inferred value with a numeric probability and defines equality on both parts within
 * EPSILON. Non-Double values fall back to equals.
 */
package net.sf.norlarex.fusie.core

class InferenceResult[T](val value: T, var probability: Double) {
  def equalValue(other: InferenceResult[T]): Boolean = {
    if (value.isInstanceOf[Double]) {
      val v1 = value.asInstanceOf[Double]
      val v2 = other.value.asInstanceOf[Double]
      // e.g. 0.30000 and 0.30005 differ by 0.00005, below 0.0001, so they count as equal.
      return math.abs(v1 - v2) < Constants.EPSILON
    }

    value.equals(other.value)
  }

  override def equals(that: Any): Boolean =
    that match {
      // T is erased at runtime, so this case matches an InferenceResult of any type parameter.
      case other: InferenceResult[T] => equalValue(other) &&
        math.abs(probability - other.probability) < Constants.EPSILON
      case _ => false
    }

  /**
   * Leaves out what equals compares within EPSILON: the probability, and a Double value.
   */
  override def hashCode(): Int = {
    if (value.isInstanceOf[Double]) 0 else value.hashCode
  }

  override def toString(): String = {
    "value: " + value + " (prob: " + probability + ")"
  }

}
