/*
 * Serves variable values by name from a fixed map, throwing if the same name is read twice; a name
 * absent from the map makes the lookup throw too.
 */
package net.sf.norlarex.fusie.input

import net.sf.norlarex.fusie.core.Variable
import net.sf.norlarex.fusie.engine.VariableValuesSource
import scala.collection.mutable.HashSet

/**
 * Supplies variable values from given map
 */
class HashMapValuesSource(val values : Map[String, Object]) extends VariableValuesSource {

  private val readVariables : scala.collection.mutable.Set[String] = new HashSet[String]()

  def read[T](v : Variable[T]) : T = {
    if(readVariables.contains(v.varName)) {
	  throw new Exception("Variable " + v.varName + " was read second time")
	}	
	readVariables += v.varName
    values(v.varName).asInstanceOf[T]
  }
}
