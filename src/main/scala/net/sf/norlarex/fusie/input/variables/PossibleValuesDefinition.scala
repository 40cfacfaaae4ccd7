package net.sf.norlarex.fusie.input.variables

/**
 * Represents definition of possible values for variable of type T
 */
trait PossibleValuesDefinition[T] {

  /**
   * Returns do we allow to assign value to variable or not
   */
  def canBeAssigned(v: T): Boolean
}
