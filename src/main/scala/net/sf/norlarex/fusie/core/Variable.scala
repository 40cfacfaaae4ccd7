/*
 * Refers by name to a value kept in its environment's current context; env must be set before
 * isDefined, probableValue or setValue.
 */
package net.sf.norlarex.fusie.core

class Variable[T](val varName: String, var clazz: Class[T]) {

  var env: Environment = null

  def isDefined = env.contains(varName)

  def probableValue: ProbableValue[T] = env.get(varName).asInstanceOf[ProbableValue[T]]

  def setValue(value: T) = env.set(varName, value)

  override def toString() = "Variable(name=" + varName + ", class=" + clazz.getSimpleName + ")"
}
