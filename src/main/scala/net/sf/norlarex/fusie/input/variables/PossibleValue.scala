/*
 * Pairs one constant value with the label EnumPossibleValues lists for it.
 */
package net.sf.norlarex.fusie.input.variables

class PossibleValue[T](val value: T, val label: String) {

}
