/*
 * Statement that stores an expression's result in a variable.
 */
package net.sf.norlarex.fusie.core.statements

import net.sf.norlarex.fusie.core.Variable
import net.sf.norlarex.fusie.core.expressions.Expression

/**
 * Assigns specified value to specified variable
 */
class AssignmentStatement[T](val variable: Variable[T], var expr: Expression[T]) extends Statement {
  /**
   * The expression is recalculated on each call, so repeated evaluation picks up changed inputs.
   */
  def evaluate() {
    variable.setValue(expr.calculate)
  }

  override def toString() = "AssignmentStatement(" + variable + " = " + expr + ")"
}
