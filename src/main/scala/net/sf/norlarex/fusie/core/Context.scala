/*
 * Maps variable names to probable values for one scope; an Environment stacks these maps. Conflict
 * checks look only at names both contexts hold, optionally also comparing their values, and copy
 * gives a snapshot with its own map.
 */
package net.sf.norlarex.fusie.core

import collection.mutable

class Context {
  var variableValues: mutable.HashMap[String, ProbableValue[Any]] = mutable.HashMap()

  /**
   * Throws NoSuchElementException for an absent name, so check contains first.
   */
  def get(varName: String) = variableValues(varName)

  def contains(varName: String) = variableValues.contains(varName)

  def set(varName: String, value: ProbableValue[Any]) = variableValues.update(varName, value);

  def hasKeyConflictsWith(other: Context) = hasConflictsWith(other, false)

  def hasKeyValueConflictsWith(other: Context) = hasConflictsWith(other, true)

  /**
   * Stops at the first shared name: without checkValues any shared name is a conflict, otherwise
   * only one whose values differ beyond EPSILON for Doubles.
   */
  private def hasConflictsWith(other: Context, checkValues: Boolean) = {
    val otherValues = other.variableValues
    variableValues.find {
      case (name, value) => otherValues.contains(name) &&
        ((!checkValues) || (!otherValues(name).equalValue(value)))
    }.isDefined
  }

  def copy = {
    var res = new Context
    // The new map refers to the same ProbableValue objects, so changing one's probability shows in
    // both contexts.
    res.variableValues ++= variableValues
    res
  }
}
