package net.sf.norlarex.fusie.input.ast.functions

import net.sf.norlarex.fusie.core.expressions.Expression
import net.sf.norlarex.fusie.input.ast.TypeUnsafeExpression

/**
 * Fuzzy condition such as x ~= linear(/\, a, b, c): the membership function's name, its shape of
 * '/' and '\' parts, the tested expression and the shape points.
 */
class TypeUnsafeFuzzyBooleanFunc(val name: String, val fuzzyFuncShape: String,
                                 tested: Expression[Any], points: List[Expression[Any]])
    extends TypeUnsafeExpression[Boolean](tested :: points) {
}
