/*
 * Untyped binary operation that keeps its left and right operands as its two children and its
 * operator text as parsed.
 */
package net.sf.norlarex.fusie.input.ast.operations

import net.sf.norlarex.fusie.core.expressions.Expression
import net.sf.norlarex.fusie.input.ast.TypeUnsafeExpression

class TypeUnsafeBinOp[T1, T2, R](left: Expression[T1], right: Expression[T2], operation: String)
    extends TypeUnsafeExpression[R](List(left, right)) with TypeUnsafeOp {

  def getOperation: String = operation
}
