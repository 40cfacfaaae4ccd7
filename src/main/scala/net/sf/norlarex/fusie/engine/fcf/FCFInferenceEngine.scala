/*
 * Builds and walks an inference tree over a rule set to weigh the possible values of a goal
 * variable. run sets up shared state once through initInput, then creates a root FCNode over all
 * rules, populates the tree recursively, and sums goal values found at the leaves in
 * findSolutions. Each node forward-chains ready rules, branches into child nodes when several
 * rules conclude the same variable, and asks the user for variables when it is otherwise stuck.
 * The environment's context stack, the list of all node contexts and the fuzzy expressions'
 * probability context are shared by every node, and an engine instance can run only once.
 */
package net.sf.norlarex.fusie.engine.fcf

import net.sf.norlarex.fusie.engine.InferenceEngine
import net.sf.norlarex.fusie.core.Environment
import net.sf.norlarex.fusie.engine.InferenceEngineInput
import net.sf.norlarex.fusie.core.Context
import net.sf.norlarex.fusie.core.ProbableValue
import scala.collection.mutable.Stack
import net.sf.norlarex.fusie.core.Rule
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.HashSet
import net.sf.norlarex.fusie.core.InferenceResult
import scala.collection.mutable.HashMap
import net.sf.norlarex.fusie.core.expressions.fuzzy.FuzzyBooleanExpression

/**
 * Implementation of inference engine that uses both forward and backward chaining with depth first search with backtracking.
 * Target of this engine is to build and traverse inference tree.
 */
class FCFInferenceEngine extends InferenceEngine {

  /**
   * Besides holding the environment, a non-null value marks the engine as already run, so
   * initInput throws on a second call.
   */
  private var env: Environment = null
  private var input: InferenceEngineInput = null
  /**
   * Names of input variables that no rule assigns; only these may be asked of the user or treated
   * as satisfiable from outside the rules.
   */
  private val userVariables = new HashSet[String]
  /**
   * Every node's context is appended by the FCNode constructor, so a value read from the user can
   * be written into all branches at once.
   */
  private val allContexts = new ListBuffer[Context]
  private var root: FCNode = null
  private val probabilityContext = new Context()
  /**
   * The fuzzy expressions are shared objects with a single probabilityContext field, so it is
   * repointed at the node being worked on before that node evaluates or executes rules.
   */
  private var allFuzzyExpressions: List[FuzzyBooleanExpression] = null
  /**
   * Maps a variable name to the rules in which it was not yet defined at setup; used to find the
   * rules that may become ready after a rule sets that variable.
   */
  private val requiredVariableNameToRulesMap = new HashMap[String, ListBuffer[Rule]]

  def getRoot: FCNode = root

  private def initInput(input: InferenceEngineInput) {
    if (env != null) {
      throw new IllegalStateException("Attempt to run engine twice!");
    }

    env = new Environment

    this.input = input
    // A variable that is both given as input and assigned by some rule is removed again, so it is
    // never asked of the user.
    userVariables ++= input.variables.map(v => v.varName);
    userVariables --= input.rules.flatMap(r => r.collectAssignedVariables.map(v => v.varName))

    input.variables.foreach(v => v.env = env)

    allFuzzyExpressions = input.rules.flatMap(r => r.preconditions.flatMap(p => p.filterExpressions(e => e.isInstanceOf[FuzzyBooleanExpression])))
      .asInstanceOf[List[FuzzyBooleanExpression]]

    val rootContext = new Context
    // This root context is what env.currentContext returns when run builds the root node.
    env.contextsStack.push(rootContext)

    input.readRequiredVariables()

    // Each rule's index is its position in input.rules; toString prints rules by this index.
    var i = 0
    for (r <- input.rules) {
      r.index = i
      i = i + 1

      val requiredVariables = r.collectAllNotDefinedVariables
      // A rule is added under every variable it still needs, e.g. a rule needing a and b is listed
      // under both "a" and "b".
      for (v <- requiredVariables) {
        val name = v.varName
        var rules = requiredVariableNameToRulesMap.getOrElse(name, null)
        if (rules == null) {
          rules = new ListBuffer[Rule]
          requiredVariableNameToRulesMap(name) = rules
        }

        rules += r
      }
    }
  }

  override def run(input: InferenceEngineInput): List[InferenceResult[Any]] = {

    val goal = input.goalVariableName

    if (goal == null) {
      throw new IllegalArgumentException("gaol variable name is null")
    }

    initInput(input)

    // The goal must be concluded by at least one rule, otherwise no leaf could ever hold it.
    val goalRules = input.rules.filter(r => getRuleAssignedVariables(r).contains(goal))
    if (goalRules.size == 0) {
      throw new IllegalArgumentException("gaol variable name is not assigned in rules")
    }

    // populate builds the whole tree before findSolutions starts with the full probability of 1.0.
    root = new FCNode(null, env.currentContext, probabilityContext, input.rules);
    root.populate()

    // Keyed by goal value, so equal values from different leaves have their weights added.
    val solutions = new HashMap[Any, Double]
    root.findSolutions(1.0, solutions)
    solutions.map(p => new InferenceResult[Any](p._1, p._2)).toList
  }

  private def getRuleAssignedVariables(r: Rule): List[String] = {
    r.collectAssignedVariables.map(v => v.varName)
  }

  /**
   * Node of the inference tree
   */
  class FCNode {

    private var context: Context = null
    private var probabilityContext: Context = null
    private var actualRules = new HashSet[Rule]()
    private var successRules = new HashSet[Rule]()
    /**
     * Rules whose preconditions were false; kept only for toString.
     */
    private var failedRules = new ListBuffer[Rule]()
    private var cantBeExecutedRules = new ListBuffer[Rule]()
    private var parent: FCNode = null
    private var children = new ListBuffer[FCNode]()

    /**
     * Registers the context in allContexts so later user answers also reach this node.
     */
    def this(parent: FCNode, context: Context, probabilityContext: Context, actualRules: List[Rule]) = {
      this ()
      this.parent = parent
      this.context = context
      this.probabilityContext = probabilityContext

      allContexts += context
      this.actualRules ++= actualRules
    }

    def populate() {
      // Pushing the node's context makes rule evaluation read and write it; it is popped after the
      // subtree under this node is built.
      env.pushContext(context)
      populateInternal()
      env.popContext()
    }

    private def populateInternal() {

      //write probability context to all uncertain expressions
      allFuzzyExpressions.foreach(e => e.probabilityContext = probabilityContext)

      var repeat = true
      // Rules that share a conclusion variable with another actual rule, computed once on entry;
      // they are kept out of forward chaining and handled by branching instead.
      val exceptRules = getRulesInGroups(getRulesGroups)
      while (repeat) {
        var repeatExecuteSimpleRules = true;
        var simpleReadyRules: List[Rule] = null;

        //Here we execute all rules that are ready for execution by forward chaining and are not in exceptRules set,
        //i.e. we exclude rules that assign conflicting rules to some variables.
        //In addition we rebuild list of simple rules on each while iteration only for rules that are connected with rules 
        //we executed on previous iteration
        while (repeatExecuteSimpleRules) {

          //Possible performance improvement: rules groups may be rebuild only on subsequent cycles over while loop
          if (simpleReadyRules == null) {
            // The first pass checks every actual rule; later passes look only at rules that need a
            // variable concluded by the previous batch, e.g. if the batch set x and the map lists
            // rules 5 and 7 under "x", only those two are checked.
            simpleReadyRules = actualRules.filter(r => r.isReadyForExecution && !exceptRules.contains(r)).toList;
          } else {
            val candidates: List[Rule] = simpleReadyRules.flatMap(
              r => r.conclusions.map(_.variable.varName)).distinct.flatMap(
                name => requiredVariableNameToRulesMap.getOrElse(name,
                  new ListBuffer[Rule]())).distinct

            simpleReadyRules = candidates.filter(r => actualRules.contains(r)
              && r.isReadyForExecution
              && !exceptRules.contains(r));
          }

          // executeRule removes each rule from actualRules, so no rule runs twice in this node and
          // the loop ends once a batch is empty.
          simpleReadyRules.foreach(executeRule(_));
          if (simpleReadyRules.isEmpty) {
            repeatExecuteSimpleRules = false;
          }
        }

        //if goal variable is already in context there is no need to continue inference
        if (env.contains(input.goalVariableName)) {
          return ;
        }

        // Only groups whose every rule is ready are branched on; of those rules, only the ones
        // with true preconditions are applied in children.
        val readyGroups = getRulesGroups.filter(e => e._2.forall(r => r.isReadyForExecution))
        val rulesInGroups = getRulesInGroups(readyGroups).toList
        val successRulesInGroups = rulesInGroups.filter(_.allPreconditionsAreTrue)

        //if there are ready rules in rule groups that are true
        if (!successRulesInGroups.isEmpty) {

          // Children inherit the remaining rules minus all rules of the ready groups, true or
          // false, so the groups are not evaluated again below.
          val actualRulesForChildren = new ListBuffer[Rule]()
          actualRulesForChildren ++= actualRules
          actualRulesForChildren --= rulesInGroups

          //then create child node for each such rule

          //targetVariables in this group
          val targetVariablesInGroup = readyGroups.map(_._1).filter(v =>
            successRulesInGroups.exists(r => r.collectAssignedVariables.exists(
              v2 => v2.varName.equals(v)))).toSet

          val childRulesCombination = generateNonIntersectingCombinations(successRulesInGroups, targetVariablesInGroup);
          for (c <- childRulesCombination) {
            // The copied context starts the child with this node's values and becomes
            // env.currentContext for the child's constructor.
            env.pushContext(context.copy);

            val canBeExecutedChildRules = findCanBeExecutedChildRules(actualRulesForChildren.toList, c)
            var cantBeExecuted = new HashSet[Rule]()
            cantBeExecuted ++= actualRulesForChildren;
            cantBeExecuted --= canBeExecutedChildRules
            val child = new FCNode(this, env.currentContext, probabilityContext.copy, canBeExecutedChildRules);
            // Rules that the child cannot satisfy are recorded only so toString can show them.
            child.cantBeExecutedRules ++= cantBeExecuted

            children += child
            // The combination's conclusions and fuzzy conditions go to the child's probability
            // context, so neither this node nor the other children see them.
            allFuzzyExpressions.foreach(e => e.probabilityContext = child.probabilityContext)
            for (r <- c) {
              child.executeConclusions(r)
              child.successRules += r
            }
            env.popContext()

          }
          // Once children exist, this node stops its own inference and the work continues in each
          // child's subtree.
          if (!children.isEmpty) {
            for (n <- children) {
              n.populate();
            }
            return ;

          }
        }

        //perform user interaction on backward step
        val rulesRequiredUserInput = actualRules.filter(r => {
          val notDefined = r.collectAllNotDefinedVariables;
          !notDefined.isEmpty && notDefined.forall(v => userVariables.contains(v.varName))
        })
        if (rulesRequiredUserInput.isEmpty) {
          //we were unable to found any rule to continue inference - so we stop
          repeat = false;
        } else {

          //we try to narrow number of rules for which user input is required
          val targetRule = rulesRequiredUserInput.minBy(_.collectAllNotDefinedVariables.map(v =>
            input.getIndexInDefined(v.varName)).min)

          //Read all variable that we need from user
          for (v <- targetRule.collectAllNotDefinedVariables if !v.isDefined) {
            val value = input.getVariableValue(v.varName)
            //save retrieved value into all contexts to avoid asking of user again on other branches
            allContexts.foreach(_.set(v.varName, new ProbableValue(value, null)))
          }
        }
      }
    }

    /**
     * Repeatedly drops rules with a missing variable that no user input, no rule of the
     * combination and no other remaining rule can assign, until the count stops changing; e.g. if
     * rule 4 needs y and only rule 6 assigns y, dropping 6 leads to dropping 4 on the next pass.
     */
    private def findCanBeExecutedChildRules(actualRulesForChildren: List[Rule], childCombination: List[Rule]): List[Rule] = {
      var canBeExecutedChildRules = actualRulesForChildren;
      var oldCount = 0;
      //we are using cycle to find all rules that will not be executed because some preconditions for them will not be satisfied
      while (canBeExecutedChildRules.size != oldCount) {
        oldCount = canBeExecutedChildRules.size

        canBeExecutedChildRules = canBeExecutedChildRules.filter(r => r.collectAllNotDefinedVariables.map(v => v.varName).forall(
          vn => userVariables.contains(vn) || childCombination.exists(cr => cr.collectAssignedVariables.exists(v => v.varName.equals(vn))) ||
            canBeExecutedChildRules.exists(r2 => r != r2 && r2.collectAssignedVariables.exists(v => v.varName.equals(vn)))))

      }
      canBeExecutedChildRules
    }

    /**
     * Backtracks over each rule by first including it, when none of its assigned variables is
     * already taken, and then excluding it; a finished combination is kept only if non-empty and
     * covering every target variable. For rules A and B assigning x, C assigning y and targets x
     * and y, the results are the sets {A, C} and {B, C}.
     */
    private def generateNonIntersectingCombinations(aRules: List[Rule], targetVariablesInGroups: Set[String]): List[List[Rule]] = {
      val res = new ListBuffer[List[Rule]]
      val currCombination = new Stack[Rule]
      val assignmentVariablesSet = new HashSet[String]()

      def generateCombinationsInternal(rules: List[Rule]) {
        if (rules.isEmpty) {
          if (!currCombination.isEmpty && targetVariablesInGroups.forall(assignmentVariablesSet.contains(_))) {
            val newCombination = currCombination.toList
            res += newCombination
          }
        } else {
          val r = rules.head
          var variables = getRuleAssignedVariables(r)
          if (variables.forall(!assignmentVariablesSet.contains(_))) {
            currCombination.push(r)
            assignmentVariablesSet ++= variables
            generateCombinationsInternal(rules.tail)
            assignmentVariablesSet --= variables
            currCombination.pop
          }

          generateCombinationsInternal(rules.tail)
        }
      }

      generateCombinationsInternal(aRules)
      res.toList
    }

    /**
     * Maps each conclusion variable to the rules concluding it, keeping only variables concluded
     * by more than one rule.
     */
    private def getRulesGroups: Map[String, List[Rule]] = {
      actualRules.flatMap(r => r.conclusions.map(c => (c.variable.varName, r)))
        .groupBy(_._1).filter(e => e._2.size > 1).map(e => (e._1, e._2.map(_._2).toList))
    }

    private def getRulesInGroups(groups: Map[String, List[Rule]]): Set[Rule] = {
      groups.flatMap(e => e._2).toSet
    }

    /**
     * The ready check is required: calling it on a rule that is not ready throws.
     */
    private def executeRule(r: Rule): Boolean = {
      if (r.isReadyForExecution) {
        var res = false
        if (r.allPreconditionsAreTrue) {
          executeConclusions(r)
          this.successRules += r
          res = true
        } else {
          this.failedRules += r
        }

        this.actualRules -= r
        res
      } else {
        throw new Exception("Attempt to execute not ready rule.")
      }
    }

    private def executeConclusions(r: Rule) {
      r.executeConclusions(probabilityContext)
    }

    /**
     * The probability of a node is split equally among its children; a leaf holding the goal adds
     * p times its value's probability, so under a root with two children, one of which has two
     * children, the leaves get 0.5, 0.25 and 0.25.
     */
    def findSolutions(p: Double, solutions: HashMap[Any, Double]) {
      if (children.isEmpty) {
        if (context.contains(input.goalVariableName)) {
          val probableValue = context.get(input.goalVariableName)
          val value = probableValue.value
          if (solutions.contains(value)) {
            solutions(value) = solutions(value) + p * probableValue.calcProbabilityValue
          } else {
            solutions(value) = p * probableValue.calcProbabilityValue
          }
        }
      } else {
        for (n <- children) {
          n.findSolutions(p / children.size, solutions)
        }
      }
    }

    /**
     * Prints this node and, three spaces deeper per level, its whole subtree.
     */
    private def toStringInternal(indentSize: Int): String = {
      val indent = " " * indentSize
      val LINE_BR = "\n";

      def rulesToString(rules: List[Rule]): String = {
        if (rules.isEmpty) {
          "-"
        } else {
          val rulesStrings = rules.map(r => r.index.toString)
          // Joins the rule indices with ", "; an empty list prints as "-".
          rulesStrings.tail.foldLeft(rulesStrings.head)(_ + ", " + _)
        }
      }

      val sb = new StringBuilder

      sb.append(indent).append("-- Node --").append(LINE_BR)
      if (!actualRules.isEmpty) {
        sb.append(indent).append("Actual rules: " + rulesToString(actualRules.toList.sortBy(_.index))).append(LINE_BR)
      }

      if (!successRules.isEmpty) {
        sb.append(indent).append("Success: " + rulesToString(successRules.toList.sortBy(_.index))).append(LINE_BR)
      }

      if (!failedRules.isEmpty) {
        sb.append(indent).append("Failed: " + rulesToString(failedRules.toList)).append(LINE_BR)
      }
      if (!cantBeExecutedRules.isEmpty) {
        sb.append(indent).append("Can't be executed: " + rulesToString(cantBeExecutedRules.toList)).append(LINE_BR)
      }

      sb.append(indent).append("Context: ").append(context.variableValues).append(LINE_BR)

      if (!children.isEmpty) {
        sb.append(indent).append("Children: ")
        sb.append(LINE_BR)
        val childIndentSize = indentSize + 3
        for (n <- children) {
          sb.append(n.toStringInternal(childIndentSize))
        }
      }

      sb.toString

    }

    override def toString(): String = toStringInternal(0)

  }
}
