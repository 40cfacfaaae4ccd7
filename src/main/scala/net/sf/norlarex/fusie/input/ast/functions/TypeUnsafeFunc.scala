package net.sf.norlarex.fusie.input.ast.functions

import net.sf.norlarex.fusie.core.expressions.Expression
import net.sf.norlarex.fusie.input.ast.TypeUnsafeExpression

/**
 * Call of a function by its name, such as Math.abs(x); the function is resolved by type inference.
 */
class TypeUnsafeFunc[T](val name: String, args: List[Expression[Any]]) extends TypeUnsafeExpression[T](args) {
}
