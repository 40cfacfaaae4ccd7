/*
 * Wraps two argument expressions and a binary op. calculate evaluates expr1, then expr2, and
 * passes both results to op. collectVariables appends expr1's variables before expr2's into the
 * shared buffer. The probability expression merges both arguments' probability expressions.
 */
package net.sf.norlarex.fusie.core.expressions

import scala.collection.mutable.ListBuffer
import net.sf.norlarex.fusie.core.Variable

/**
 * Expression that has two arguments.
 */
class F2Expression[VT1, VT2, T](val expr1: Expression[VT1], val expr2: Expression[VT2], val op: (VT1, VT2) => T, val funcName: String)
    extends Expression[T] {

  def calculate: T = {
    op(expr1.calculate, expr2.calculate)
  }

  def collectVariables(res: ListBuffer[Variable[Any]]) {
    expr1.collectVariables(res)
    expr2.collectVariables(res)
  }

  def getChildExpressions = {
    List(expr1, expr2)
  }

  override def getProbabilityExpression = {
    val probExpr1 = expr1.getProbabilityExpression
    val probExpr2 = expr2.getProbabilityExpression

    // Only funcName "||" merges the two probability expressions with orNullSafe. Any other name,
    // such as "+" or "&&", uses andNullSafe.
    funcName match {
      case "||" => F2ExpressionFactory.orNullSafe(probExpr1, probExpr2)
      case _ => F2ExpressionFactory.andNullSafe(probExpr1, probExpr2)
    }
  }

  override def toString() = {
    "F2Expression(" + expr1 + " " + funcName + " " + expr2 + ")"
  }
}
