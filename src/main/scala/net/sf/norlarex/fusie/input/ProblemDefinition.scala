/*
 * Holds a problem's variable definitions, rules and target name, and answers queries over them.
 * Most queries walk the rules in order, gather variables through each rule's collectAllVariables
 * and conclusions, then filter by name or type. A variable counts as untyped when its clazz is
 * classOf[Object]. A conclusion is flagged when its expression tree holds a TypeUnsafeExpression
 * anywhere. The fields are vars, so each query reflects the lists as they are at call time.
 */
package net.sf.norlarex.fusie.input

import net.sf.norlarex.fusie.core.Rule
import net.sf.norlarex.fusie.core.Variable
import net.sf.norlarex.fusie.input.variables.VariableDefinition
import net.sf.norlarex.fusie.core.statements.AssignmentStatement
import net.sf.norlarex.fusie.core.expressions.Expression
import net.sf.norlarex.fusie.input.ast.TypeUnsafeExpression
import scala.collection.mutable.HashMap
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.HashSet

/**
 * Contains variables and rules definition for target variable
 */
class ProblemDefinition(var variableDefinitions : List[VariableDefinition[Any]],
                       var rules : List[Rule],
                       val target : String) {

  /**
   * If two definitions share a name, the later one in the list wins because each put overwrites
   * the earlier entry.
   */
  def getDefinitionsMap : Map[String, VariableDefinition[Any]] = {
    val varDefinitionsMap = new HashMap[String, VariableDefinition[Any]]()
    variableDefinitions.foreach(
        vd => varDefinitionsMap(vd.name) = vd)
    varDefinitionsMap.toMap[String, VariableDefinition[Any]]
  }

  def getAllVariables : List[Variable[Any]] = {
    val allVariables = new ListBuffer[Variable[Any]]()
    for(r <- rules) {
      allVariables ++= r.collectAllVariables
    }
    allVariables.toList
  }
  
  /**
   * Keeps only names that are neither defined nor assigned by any conclusion, each once at its
   * first occurrence; for example, rule variables x, y, x with y defined yield just x.
   */
  def getNotAssignedAndNotDefinedVariables : List[Variable[Any]] = {
    val definedVariables = variableDefinitions.map{ vd => vd.name}.toSet
    val assignedVariables = rules.flatMap(r => r.conclusions.map(c => c.variable.varName)).toSet
    val addedVariables = new HashSet[String]()
    
    getAllVariables.filter { v => 
      val name = v.varName
      val res = !definedVariables.contains(name) && !assignedVariables.contains(name) && !addedVariables.contains(name)
      // Every name seen is recorded, even a rejected one, so a later duplicate is always dropped.
      addedVariables += name      
      res
      }
  }

  def getAllVariablesWithAssigned : List[Variable[Any]] = {
    val allVariables = new ListBuffer[Variable[Any]]()
    for(r <- rules) {
      allVariables ++= r.collectAllVariables
      allVariables ++= r.conclusions.map(c => c.variable)
    }
    allVariables.toList
  }

  def getVariablesWithUndefinedTypes : List[Variable[Any]] = {
    getAllVariables.filter(variableWithUndefinedTypeP)
  }

  def getAllConclusions : List[AssignmentStatement[Any]] = {
    val res = new ListBuffer[AssignmentStatement[Any]]()
    for(r <- rules) {
      res ++= r.conclusions
    }
    res.toList
  }

  def getConclusionsWithUndefinedTypes : List[AssignmentStatement[Any]] = {
    getAllConclusions.filter(c => variableWithUndefinedTypeP(c.variable))
  }

  def getConclusionsWithUndefinedExpressions : List[AssignmentStatement[Any]] = {
    getAllConclusions.filter(c => hasTypeUnsafeExpressionsP(c.expr))
  }

  // true if the expression or any of its nested child expressions is a type unsafe expression
  private def hasTypeUnsafeExpressionsP : Expression[Any] => Boolean = {e =>
    // Recurses depth-first through getChildExpressions and stops at the first match.
    e.isInstanceOf[TypeUnsafeExpression[_]] ||  !e.getChildExpressions.find(hasTypeUnsafeExpressionsP).isEmpty
  }

  def variableWithUndefinedTypeP : Variable[Any] => Boolean = v => v.clazz == classOf[Object]
  def variableWithDefinedTypeP : Variable[Any] => Boolean = v => v.clazz != classOf[Object]
}
