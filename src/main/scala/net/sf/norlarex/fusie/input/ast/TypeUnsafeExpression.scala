package net.sf.norlarex.fusie.input.ast

import scala.collection.mutable.ListBuffer
import net.sf.norlarex.fusie.core.Variable
import net.sf.norlarex.fusie.core.expressions.Expression

/**
 * Expression node as parsed, before type inference replaces it with a typed expression. It only
 * holds its child expressions, in source order, so it can't be calculated.
 */
abstract class TypeUnsafeExpression[T](children: List[Expression[Any]]) extends Expression[T] {

  def calculate: T = throw new UnsupportedOperationException("Type unsafe expression " + this + " can't be calculated before type inference")

  def collectVariables(res: ListBuffer[Variable[Any]]) {
    children.foreach(_.collectVariables(res))
  }

  def getChildExpressions: List[Expression[Any]] = children

  def getProbabilityExpression: Expression[Boolean] = throw new UnsupportedOperationException("Type unsafe expression " + this + " has no probability before type inference")
}
