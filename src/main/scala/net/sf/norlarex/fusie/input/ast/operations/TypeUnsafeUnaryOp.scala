/*
 * Untyped unary operation whose one operand is its only child and whose operator text is kept as
 * parsed.
 */
package net.sf.norlarex.fusie.input.ast.operations

import net.sf.norlarex.fusie.core.expressions.Expression
import net.sf.norlarex.fusie.input.ast.TypeUnsafeExpression

class TypeUnsafeUnaryOp[T, R](operand: Expression[T], operation: String)
    extends TypeUnsafeExpression[R](List(operand)) with TypeUnsafeOp {

  def getOperation: String = operation
}
