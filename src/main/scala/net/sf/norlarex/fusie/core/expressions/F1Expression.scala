/*
 * Wraps one argument expression and a unary function. calculate evaluates the argument and then
 * applies func, while variables and children come from the argument alone. The probability
 * expression is the argument's, negated only when funcName is "!".
 */
package net.sf.norlarex.fusie.core.expressions

import scala.collection.mutable.ListBuffer
import net.sf.norlarex.fusie.core.Variable

/**
 * Expression that has only one argument.
 */
class F1Expression[TV1, T](val expr1: Expression[TV1], val func: (TV1) => T, val funcName: String)
    extends Expression[T] {

  def calculate: T = {
    func(expr1.calculate)
  }

  def collectVariables(res: ListBuffer[Variable[Any]]) {
    expr1.collectVariables(res)
  }
  
  def getProbabilityExpression = {
    val probExpr1 = expr1.getProbabilityExpression
    funcName match {
      // Only the name "!" changes the probability, and the match is on the exact string.
      // notNullSafe gives back null when the argument has no probability expression.
      case "!" => F1ExpressionFactory.notNullSafe(probExpr1)
      case _ => probExpr1
    }
  }

  def getChildExpressions: List[Expression[Any]] = {
    List(expr1)
  }

  override def toString() = {
    "F1Expression(" + funcName + expr1.toString + ")"
  }
}
