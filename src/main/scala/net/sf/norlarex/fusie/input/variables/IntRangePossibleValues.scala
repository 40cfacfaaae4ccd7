package net.sf.norlarex.fusie.input.variables

/**
 * represents possible values for Int variables, that is defined as range with min and max value
 */
class IntRangePossibleValues(val min: Integer, val max: Integer) extends PossibleValuesDefinition[Int] {
  /**
   * A null bound leaves that side open. Both bounds are inclusive, so min 1 and max 3 accepts 1, 2
   * and 3.
   */
  override def canBeAssigned(v: Int): Boolean = {
    (min == null || v >= min) && (max == null || v <= max)
  }
}
