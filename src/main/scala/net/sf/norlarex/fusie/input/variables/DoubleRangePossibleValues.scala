package net.sf.norlarex.fusie.input.variables

/**
 * represents possible values for Double variables, that is defined as range with min and max value
 */
class DoubleRangePossibleValues(val min: java.lang.Double, val max: java.lang.Double) extends PossibleValuesDefinition[Double] {
  /**
   * A null bound leaves that side open. Both bounds are inclusive, and NaN fails any non-null
   * bound.
   */
  override def canBeAssigned(v: Double): Boolean = {
    (min == null || v >= min) && (max == null || v <= max)
  }
}
