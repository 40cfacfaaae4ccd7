/*
 * Asks the user for a variable's value through UserInteraction, turns the reply into the
 * variable's type, and repeats until the value passes the definition's possible-values check. read
 * finds the definition by name and builds the question from it and the possibleValuesString hint,
 * then loops over ui.readValue. For enum definitions the chosen label is mapped back to its value
 * by index; other types go through parse. isRequired reports the definition's required flag.
 */
package net.sf.norlarex.fusie.input

import net.sf.norlarex.fusie.core.Variable
import net.sf.norlarex.fusie.engine.VariableValuesSource
import net.sf.norlarex.fusie.ui.UserInteraction
import net.sf.norlarex.fusie.input.variables.VariableDefinition
import net.sf.norlarex.fusie.input.variables.PossibleValuesDefinition
import net.sf.norlarex.fusie.input.variables.DoubleRangePossibleValues
import net.sf.norlarex.fusie.input.variables.IntRangePossibleValues
import net.sf.norlarex.fusie.input.variables.EnumPossibleValues

/**
 * Supplies values provided by user and validates it with
 * "possible values" definitions, if they were presented in variable definition.
 */
class StandardValidatedValuesSource(variableDefinitions :  List[VariableDefinition[Any]], 
                                    ui : UserInteraction) extends VariableValuesSource {

  
   def read[T](v : Variable[T]) : T = {
	/**
	 * A variable with no matching definition makes get throw NoSuchElementException.
	 */
	val vd = variableDefinitions.find(vd => vd.name == v.varName).get
	var question = vd.question
	if(question == null)
	  question = "Please enter " + vd.varType + " value of " + vd.name
    var os : Array[Any] = null    
    var list : List[String] = null    
    
	var pv = vd.possibleValues
	if(pv != null) {
	  question += possibleValuesString(pv)
	  // Values and labels are kept in parallel, so a label's index picks its value.
	  if(pv.isInstanceOf[EnumPossibleValues[_]]) {
	    val epv = pv.asInstanceOf[EnumPossibleValues[_]]
	    os = epv.getPossibleValues.toArray
	    list = epv.getPossibleValuesLabels
	  }
	}

    var res : T = null.asInstanceOf[T]
    var doReading = true
    // Repeats until the input parses and meets the restrictions, or the input ends.
    while(doReading) {
      try {
        val value = ui.readValue(question, list)
        if(os != null) {
          // An unknown label gives indexOf -1, so the array access throws, and the catch below
          // reports it and asks again.
          res = os(list.indexOf(value)).asInstanceOf[T]
        } else {
          res = parse(v, value)
        }
        
        if(pv == null || vd.possibleValues.canBeAssigned(res)) {
          doReading = false
        } else {
          ui.showError("Entered value did not match to restrictions " + possibleValuesString(pv))
        }
      } catch {
    	// End of input is rethrown to leave the loop; any other failure is shown and the question
    	// is repeated.
    	case e : java.io.EOFException => throw e
    	case e : Exception => {
    	  ui.showError("Can't parse value of type "+v.clazz+": " + e.getMessage)
    	}
      }
    }
    res
  }
  
  // Classes other than Double, Int, Boolean and String leave res null; parseBoolean yields false
  // for anything but "true" in any letter case.
  def parse[T](v : Variable[T] , value : String) : T = {
    var res : Any = null
    if(v.clazz == classOf[Double]) {
      res  = java.lang.Double.parseDouble(value)
    } else if(v.clazz == classOf[Int]) {
      res  = java.lang.Integer.parseInt(value)
    } else if(v.clazz == classOf[Boolean]) {
      res  = java.lang.Boolean.parseBoolean(value)
    } else if(v.clazz == classOf[String]) {
      res = value      
    }
    res.asInstanceOf[T]    
  }

  
  def possibleValuesString(pv : PossibleValuesDefinition[_]) : String = {
    pv match {
      case drpv : DoubleRangePossibleValues => " ("+(if(drpv.min == null) "" else "min: " + drpv.min) + (if(drpv.max == null) "" else " max: " + drpv.max)+")"
      case irpv : IntRangePossibleValues => " ("+(if(irpv.min == null) "" else  "min: " + irpv.min) + (if(irpv.max == null) "" else " max: " + irpv.max)+")"
      case epv : EnumPossibleValues[_] => {        
        var i = 1
        val nextLine = "\n"
        val sb = new StringBuilder()
        sb.append(nextLine)
        for(v <- epv.getPossibleValuesLabels) {
          sb.append("   ").append(i).append(") ").append(v).append(nextLine)
          i = i + 1
        }
        // Drops the trailing newline, so labels a and b give a newline followed by the lines "
        // 1) a" and "   2) b", with nothing after; with no labels the leading newline is removed
        // instead and the result is empty.
        sb.delete(sb.length - nextLine.length, sb.length)
        sb.toString
      }
    }
  }
  
  // A variable with no definition is not required.
  override def isRequired[T](v : Variable[T]) : Boolean = {
    val definitionOpt = variableDefinitions.find(vd => vd.name == v.varName)
    !definitionOpt.isEmpty && definitionOpt.get.required
  }
}
