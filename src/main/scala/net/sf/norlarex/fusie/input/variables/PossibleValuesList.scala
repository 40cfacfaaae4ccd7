package net.sf.norlarex.fusie.input.variables

/**
 * Represents definition of possible values for variable of type T, is defined as list of values
 */
trait PossibleValuesList[T] {

  /**
   * @return possible values in fixed order
   */
  def getPossibleValues: List[T]

  /**
   * @return possible labels for possible values
   */
  def getPossibleValuesLabels: List[String]
}
