/*
 * Keeps a registry of reflected Java methods under call names such as "Math.max", where one name
 * may map to several overloads. Every registration goes through registerFunction, which throws on
 * a repeated name plus parameter-type list. The two bulk helpers build names from the class simple
 * name or from the given object name. getFunctions registers the public static methods of
 * java.lang.Math on its first call, so a Math method registered by hand with the same signature
 * clashes with them.
 */
package net.sf.norlarex.fusie.input.functions

import java.lang.reflect.Modifier
import scala.collection.mutable.{HashMap, HashSet, ListBuffer}

/**
 * Functions source instance registers functions uses by FUSIE system in runtime
 */
class DefaultFunctionsSource extends FunctionsSource {
  private var initializedDefaultSet = false;
  private val functionsMap = new HashMap[String, ListBuffer[Function]]()
  private val allSignatures = new HashSet[FunctionSignature]()

  def tryInit(): Unit = {
    if (!initializedDefaultSet) {
      registerPublicStaticMethods(classOf[java.lang.Math])
      initializedDefaultSet = true
    }
  }

  /**
   * registers one function that can be used in runtime
   */
  def registerFunction(name: String, func: Function): Unit = {
    val signature = func.getSignature(name)
    // Signatures compare by name and parameter types, so Math.abs(int) and Math.abs(double) can
    // both be registered, but a second Math.abs(int) throws before any state changes.
    if (allSignatures.contains(signature)) {
      throw new IllegalArgumentException("Function with signature " + signature + " already registered.");
    }

    allSignatures += signature

    // Overloads share one buffer per name, and getFunctions returns it as an immutable List.
    var allFunctions: ListBuffer[Function] = functionsMap.getOrElse(name, null)
    if (allFunctions == null) {
      allFunctions = new ListBuffer[Function]
      functionsMap(name) = allFunctions
    }
    allFunctions += func
  }

  /**
   * registers all public non-static methods of object
   */
  def registerPublicNonStaticMethods(objectName: String, obj: Object) {
    for (m <- obj.getClass().getMethods() if !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != classOf[Object])
      registerFunction(objectName + "." + m.getName(), new Function(obj, m))
  }

  /**
   * registers all public static methods of class
   */
  def registerPublicStaticMethods(clazz: Class[_]) {
    for (m <- clazz.getMethods() if Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != classOf[Object])
      registerFunction(clazz.getSimpleName() + "." + m.getName(), new Function(null, m))
  }

  override def getFunctions(name: String): List[Function] = {
    tryInit()
    functionsMap.getOrElse(name, new ListBuffer[Function]).toList
  }

}
