package net.sf.norlarex.fusie.input.variables

/**
 * represents possible values for any variable of type T, that is defined as list of constants
 */
class EnumPossibleValues[T](val constants: List[PossibleValue[T]]) extends PossibleValuesDefinition[T] with PossibleValuesList[T] {
  override def canBeAssigned(v: T): Boolean = {
    // Matches by equals, scanning in order. An empty list accepts nothing.
    constants.find(c => c.value.equals(v)).isDefined
  }

  /**
   * @return possible values in fixed order
   */
  override def getPossibleValues: List[T] = {
    // Values and labels come from the same list, so index i of each refers to the same constant.
    constants.map(c => c.value)
  }

  /**
   * @return possible labels for possible values
   */
  override def getPossibleValuesLabels: List[String] = {
    constants.map(c => c.label)
  }
}
