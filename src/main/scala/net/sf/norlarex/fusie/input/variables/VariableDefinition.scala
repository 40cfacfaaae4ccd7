package net.sf.norlarex.fusie.input.variables

/**
 * @param required is input variable required or not
 * @param varType type of the variable
 * @param name name of the variable
 * @param possibleValues possible values for variable
 * @param question question for user in wizard for this variable
 * @tparam T variable type
 */
class VariableDefinition[T](val required: Boolean, val varType: Class[T], val name: String,
                            val possibleValues: PossibleValuesDefinition[T], val question: String) {

  /**
   * A required String variable "age" prints as "required class java.lang.String age", since
   * Class.toString adds the "class" prefix.
   */
  override def toString(): String = {
    (if (required) "required " else "") + varType + " " + name
  }
}
