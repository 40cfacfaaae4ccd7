/*
 * Builds binary expression nodes: each method wraps two operand expressions in an F2Expression,
 * with the function that combines their values and the operator symbol for the node. Arithmetic
 * and ordering take their operations from the Numeric, Fractional or Integral instance in scope,
 * so the operand type decides which methods compile. Double equality compares within
 * Constants.EPSILON, and the null-safe combinators treat a null operand as absent.
 */
package net.sf.norlarex.fusie.core.expressions

import net.sf.norlarex.fusie.core.Constants

object F2ExpressionFactory {

  def plus[T](expr1: Expression[T], expr2: Expression[T])(implicit numeric: Numeric[T]): Expression[T] =
    new F2Expression[T, T, T](expr1, expr2, numeric.plus, "+")

  def minus[T](expr1: Expression[T], expr2: Expression[T])(implicit numeric: Numeric[T]): Expression[T] =
    new F2Expression[T, T, T](expr1, expr2, numeric.minus, "-")

  def multiply[T](expr1: Expression[T], expr2: Expression[T])(implicit numeric: Numeric[T]): Expression[T] =
    new F2Expression[T, T, T](expr1, expr2, numeric.times, "*")

  def div[T](expr1: Expression[T], expr2: Expression[T])(implicit fractional: Fractional[T]): Expression[T] =
    new F2Expression[T, T, T](expr1, expr2, fractional.div, "/")

  /**
   * Integral.quot truncates, so 7 and 2 give 3, yet the node shows the same "/" symbol as div.
   */
  def integralDiv[T](expr1: Expression[T], expr2: Expression[T])(implicit integral: Integral[T]): Expression[T] =
    new F2Expression[T, T, T](expr1, expr2, integral.quot, "/")

  /**
   * Both operands are widened to Double before math.pow, so the result is Double whatever T is; 2
   * and 3 give 8.0.
   */
  def pow[T](expr1: Expression[T], expr2: Expression[T])(implicit numeric: Numeric[T]): Expression[Double] =
    new F2Expression[T, T, Double](expr1, expr2, (v1, v2) => math.pow(numeric.toDouble(v1), numeric.toDouble(v2)), "^")

  /**
   * Scala == compares the values with equals, with no tolerance.
   */
  def eq[T](expr1: Expression[T], expr2: Expression[T]): Expression[Boolean] =
    new F2Expression[T, T, Boolean](expr1, expr2, (v1, v2) => v1 == v2, "==")

  /**
   * Values are equal when their absolute difference is strictly below Constants.EPSILON;
   * notEqDouble uses the complementary >= test.
   */
  def eqDouble(expr1: Expression[Double], expr2: Expression[Double]): Expression[Boolean] =
    new F2Expression[Double, Double, Boolean](expr1, expr2, (v1, v2) => math.abs(v1 - v2) < Constants.EPSILON, "==")

  def notEq[T](expr1: Expression[T], expr2: Expression[T]): Expression[Boolean] =
    new F2Expression[T, T, Boolean](expr1, expr2, (v1, v2) => v1 != v2, "!=")

  def notEqDouble(expr1: Expression[Double], expr2: Expression[Double]): Expression[Boolean] =
    new F2Expression[Double, Double, Boolean](expr1, expr2, (v1, v2) => math.abs(v1 - v2) >= Constants.EPSILON, "!=")

  def lt[T](expr1: Expression[T], expr2: Expression[T])(implicit numeric: Numeric[T]): Expression[Boolean] =
    new F2Expression[T, T, Boolean](expr1, expr2, numeric.lt, "<")

  def gt[T](expr1: Expression[T], expr2: Expression[T])(implicit numeric: Numeric[T]): Expression[Boolean] =
    new F2Expression[T, T, Boolean](expr1, expr2, numeric.gt, ">")

  def lteq[T](expr1: Expression[T], expr2: Expression[T])(implicit numeric: Numeric[T]): Expression[Boolean] =
    new F2Expression[T, T, Boolean](expr1, expr2, numeric.lteq, "<=")

  def gteq[T](expr1: Expression[T], expr2: Expression[T])(implicit numeric: Numeric[T]): Expression[Boolean] =
    new F2Expression[T, T, Boolean](expr1, expr2, numeric.gteq, ">=")

  def and(expr1: Expression[Boolean], expr2: Expression[Boolean]): Expression[Boolean] =
    new F2Expression[Boolean, Boolean, Boolean](expr1, expr2, (v1, v2) => v1 && v2, "&&")

  def or(expr1: Expression[Boolean], expr2: Expression[Boolean]): Expression[Boolean] =
    new F2Expression[Boolean, Boolean, Boolean](expr1, expr2, (v1, v2) => v1 || v2, "||")

  //null-safe operations
  def andNullSafe(expr1: Expression[Boolean], expr2: Expression[Boolean]) = {
    // A null operand is dropped: with one null the other expression is returned unchanged, and
    // with both null the result is null. Only two non-null operands get a new && node.
    if (expr1 == null && expr2 != null) expr2
    else if (expr1 != null && expr2 == null) expr1
    else if (expr1 == null && expr2 == null) null
    else new F2Expression[Boolean, Boolean, Boolean](expr1, expr2, (v1, v2) => v1 && v2, "&&")
  }

  //null-safe operations
  def orNullSafe(expr1: Expression[Boolean], expr2: Expression[Boolean]) = {
    // Nulls are handled as in andNullSafe, and two non-null operands are combined with ||.
    if (expr1 == null && expr2 != null) expr2
    else if (expr1 != null && expr2 == null) expr1
    else if (expr1 == null && expr2 == null) null
    else new F2Expression[Boolean, Boolean, Boolean](expr1, expr2, (v1, v2) => v1 || v2, "||")
  }
}
