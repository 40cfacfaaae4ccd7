/*
 * Yields the variable's probable value and adds that variable to collectVariables results. Its
 * probability is the probability carried by that same probable value.
 */
package net.sf.norlarex.fusie.core.expressions

import net.sf.norlarex.fusie.core.Variable

class VariableExpression[T](val variable: Variable[T]) extends Expression[T] {

  def calculate: T = variable.probableValue.value

  def collectVariables(res: scala.collection.mutable.ListBuffer[Variable[Any]]) {
    res += variable.asInstanceOf[Variable[Any]]
  }

  def getChildExpressions: List[Expression[Any]] = {
    Nil
  }

  def getProbabilityExpression: Expression[Boolean] = variable.probableValue.probability

  override def toString() = {
    "VariableExpression(" + variable + ")"
  }

}
