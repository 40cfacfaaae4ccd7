package net.sf.norlarex.fusie.core.expressions

object F1ExpressionFactory {
  /**
   * Factory method for [[net.sf.norlarex.fusie.core.expressions.F1Expression]] that calculates negate.
   */
  def negate[T](expr1: Expression[T])(implicit numeric: Numeric[T]): Expression[T] = {
    new F1Expression(expr1, numeric.negate _, "-")
  }

  /**
   * Factory method for [[net.sf.norlarex.fusie.core.expressions.F1Expression]] that casts argument of any numeric type to double.
   */
  def castToDouble[T](expr1: Expression[T])(implicit numeric: Numeric[T]): Expression[Double] = {
    new F1Expression(expr1, numeric.toDouble _, "(double)")
  }

  /**
   * Factory method for [[net.sf.norlarex.fusie.core.expressions.F1Expression]] that calculates negation.
   */
  def not(expr1: Expression[Boolean]): Expression[Boolean] = {
      // The name "!" is what makes getProbabilityExpression negate the probability; a different
      // name would pass it through.
      new F1Expression(expr1, {v1: Boolean => !v1}, "!")
  }

  /**
   * Same as <code>not</code>, but also accepts nulls and returns null in this case.
   * In some situations it can be more convenient.
   */
  def notNullSafe(expr1: Expression[Boolean]): Expression[Boolean] = {
    // A null input yields null rather than an F1Expression, so a missing probability expression
    // stays missing up the tree.
    if (expr1 == null) null
    else new F1Expression(expr1, {v1: Boolean => !v1}, "!")
  }
}
