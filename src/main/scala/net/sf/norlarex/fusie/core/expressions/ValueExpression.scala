/*
 * Wraps a constant. It computes to the given value, depends on no variables and has no children.
 */
package net.sf.norlarex.fusie.core.expressions

import net.sf.norlarex.fusie.core.Variable

class ValueExpression[T](val value:T) extends Expression[T] {
  def calculate: T = value

  def collectVariables(res: scala.collection.mutable.ListBuffer[Variable[Any]]) {}

  def getChildExpressions: List[Expression[Any]] = Nil

  /**
   * Returns null, not an expression, so combining callers need andNullSafe.
   */
  def getProbabilityExpression: Expression[Boolean] = null

  override def toString() = {
    "ValueExpression(" + value + ")"
  }
}
