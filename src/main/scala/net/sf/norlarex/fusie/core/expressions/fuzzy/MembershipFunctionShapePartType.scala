/*
 * Two shape part kinds. getProbability returns pos for GROWTH and 1 - pos for DECREASE.
 */
package net.sf.norlarex.fusie.core.expressions.fuzzy

object MembershipFunctionShapePartType extends Enumeration {

  type MembershipFunctionShapePartType = Value

  val GROWTH, DECREASE = Value
}
