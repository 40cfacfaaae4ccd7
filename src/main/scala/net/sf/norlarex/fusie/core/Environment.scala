/*
 * Keeps a stack of contexts where all reads and writes go to the top one, so evaluation can change
 * scope by pushing and popping. Plain values are stored with a null probability expression, which
 * ProbableValue treats as probability 1.
 */
package net.sf.norlarex.fusie.core

import collection.mutable

class Environment {
  val contextsStack = new mutable.Stack[Context]()

  /**
   * Throws if the stack is empty, so every get, set and contains needs an earlier pushContext.
   */
  def currentContext = contextsStack.top

  def get(varName: String) = {
    currentContext.get(varName)
  }

  def set(varName: String, value: Any) {
    currentContext.set(varName, new ProbableValue[Any](value, null))
  }

  /**
   * Writes the value into every stacked context, not just the top.
   */
  def setInAllContexts(varName: String, value: Any) {
    for (c <- contextsStack) {
      c.set(varName, new ProbableValue[Any](value, null))
    }
  }

  def set(varName: String, value: ProbableValue[Any]) {
    currentContext.set(varName, value)
  }

  def contains(varName: String) = currentContext.variableValues.contains(varName)

  def pushContext(context: Context) {
    contextsStack.push(context)
  }

  def popContext() {
    contextsStack.pop()
  }

}
