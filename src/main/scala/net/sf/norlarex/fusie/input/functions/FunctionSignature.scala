/*
 * Value key for one named overload: equality and hashing combine the name with the parameter class
 * array compared element by element, so signatures built from separate arrays still match in a
 * HashSet.
 */
package net.sf.norlarex.fusie.input.functions

import java.util.Arrays

/**
 * Represents function signature, used only inside FUSIE
 */
class FunctionSignature(val name: String, val parameterTypes: Array[Class[_]]) {

  override def hashCode(): Int = name.hashCode() + 31 * Arrays.hashCode(parameterTypes.asInstanceOf[Array[AnyRef]]);

  override def equals(obj: Any): Boolean = {
    obj match {
      case s: FunctionSignature => name.equals(s.name) &&
        Arrays.equals(parameterTypes.asInstanceOf[Array[AnyRef]], s.parameterTypes.asInstanceOf[Array[AnyRef]])
      case _ => false
    }
  }

  override def toString(): String = name + "(" + parameterTypes.map(_.getName).mkString(", ") + ")";

}
