/*
 * Bundles variables, rules, goal name and a value source for an inference engine, and pulls
 * user-defined inputs from that source.
 */
package net.sf.norlarex.fusie.engine

import net.sf.norlarex.fusie.core.{Rule, Variable}

class InferenceEngineInput(
  private val userDefinedVarNames: List[String],
  val variables: List[Variable[Any]],
  val rules: List[Rule],
  val goalVariableName: String,
  var variableValuesSource: VariableValuesSource) {

  /**
   * Reads values for all required input variables defined by user
   */
  def readRequiredVariables(): Unit = {
    // A null source skips reading, and each variable stays unchanged.
    if (variableValuesSource!=null) {
      // Only variables the source marks as required are set.
      userDefinedVarNames.map(this.getVariableByName(_)).foreach((v: Variable[Any]) =>  {
          if (variableValuesSource.isRequired(v))
            v.setValue(variableValuesSource.read(v))
      })
    }
  }

  private def getVariableByName(varName: String) : Variable[Any] = {
    // Throws if no variable has this name.
    variables.find(_.varName.equals(varName)).get
  }

  def getIndexInDefined(varName : String) : Int = {
    userDefinedVarNames.indexOf(varName)
  }

  def getVariableValue(varName: String) : Any = {
    // An unknown name passes null to the source's read.
    val v = variables.find(_.varName.equals(varName)).getOrElse(null)
    variableValuesSource.read(v)
  }
}
