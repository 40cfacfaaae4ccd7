package net.sf.norlarex.fusie.engine

import net.sf.norlarex.fusie.core.Variable

/**
 * Source of variable values for FuSIE engines
 */
trait VariableValuesSource {
  /**
   * By default nothing is required, so readRequiredVariables sets no values.
   */
  def isRequired[T](v: Variable[T]) : Boolean = { false }

  def read[T](v : Variable[T]) : T
}
