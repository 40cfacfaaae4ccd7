package net.sf.norlarex.fusie.input.functions

import java.lang.reflect.Method

/**
 * represents one function can be used in runtime
 */
class Function(val obj: Object, val method: Method) {

  def invoke(args: Object*): Object = {
    // obj is null for static methods, and reflection then ignores the receiver.
    method.invoke(obj, args: _*)
  }

  def getSignature(name: String) = new FunctionSignature(name, method.getParameterTypes());
}
