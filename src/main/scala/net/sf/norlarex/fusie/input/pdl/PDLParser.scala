package net.sf.norlarex.fusie.input.pdl

import net.sf.norlarex.fusie.input.pdl.exceptions.{FunctionNotProvidedException, FunctionCallParsingException}
import scala.util.parsing.combinator._
import net.sf.norlarex.fusie.input.exceptions._
import net.sf.norlarex.fusie.input.{ProblemDefinition, StandardValidatedValuesSource}
import net.sf.norlarex.fusie.input.ast.operations.TypeUnsafeOp
import net.sf.norlarex.fusie.core.expressions._
import net.sf.norlarex.fusie.input.functions.{FunctionsSource, Function, DefaultFunctionsSource}
import net.sf.norlarex.fusie.core._
import net.sf.norlarex.fusie.core.statements.AssignmentStatement
import net.sf.norlarex.fusie.ui.UserInteraction
import net.sf.norlarex.fusie.engine.InferenceEngineInput
import net.sf.norlarex.fusie.core.expressions.fuzzy.{FuzzyBooleanExpression, LinearMembershipFunction, MembershipFunctionProbabilitySource, MembershipFunctionShapePartType, PolynomialMembershipFunction}
import net.sf.norlarex.fusie.input.ast.functions.TypeUnsafeFunc
import net.sf.norlarex.fusie.input.ast.functions.TypeUnsafeFuzzyBooleanFunc

class PDLParser extends JavaTokenParsers {

  import collection.mutable._
  import net.sf.norlarex.fusie.core.expressions.F1ExpressionFactory._

  val positions = new HashMap[AnyRef, scala.util.parsing.input.Position]
  val textRepresentation = new HashMap[AnyRef, String]

  /**
   * Set by createProblemDefinition, which must run before validateProblemDefinitionAndMakeInput.
   */
  var pd: ProblemDefinition = null

  var functionsSource: net.sf.norlarex.fusie.input.functions.FunctionsSource = null

  //string literal without surrounding quotes
  val stringConstant: Parser[String] = stringLiteral ^^ { case s => s.substring(1, s.length - 1) }

  /**
   * toInt throws NumberFormatException for values outside the Int range.
   */
  var intNumber: Parser[Int] = wholeNumber ^^ { case s => s.toInt }

  /**
   * Requires digits then a dot: "1." parses, ".5" does not, and "1" is left to intNumber.
   */
  val doubleNumber: Parser[Double] = """\d+\.\d*""".r ^^ { case s => s.toDouble }

  /**
   * Keywords end in \b, so "integer" is still an identifier but "int.x" is rejected, because the
   * dot ends the word. min:, max: and fact are not reserved.
   */
  var identifier: Parser[String] = not(reserved) ~> identWithDots

  var identWithDots: Parser[String] = """[a-zA-Z_][\w.]*""".r

  val kwMin: Parser[String] = "min:".r
  val kwMax: Parser[String] = "max:".r
  val kwFind: Parser[String] = """find\b""".r
  val kwRequired: Parser[String] = """required\b""".r
  val kwEnum: Parser[String] = """enum\b""".r
  val kwBool: Parser[String] = """bool\b""".r
  val kwInt: Parser[String] = """int\b""".r
  val kwDouble: Parser[String] = """double\b""".r
  val kwTrue: Parser[String] = """true\b""".r
  val kwFalse: Parser[String] = """false\b""".r
  val kwFact: Parser[String] = """fact\b""".r
  val kwRule: Parser[String] = """rule\b""".r
  val kwWhen: Parser[String] = """when\b""".r
  val kwThen: Parser[String] = """then\b""".r
  val kwProb: Parser[String] = """prob\b""".r

  val reserved: Parser[String] = kwFind | kwRequired | kwEnum | kwBool | kwInt | kwDouble | kwTrue | kwFalse | kwRule | kwWhen | kwThen | kwProb

  val eol: Parser[String] = """(\r?\n)""".r

  //spaces, tabs and /* */ comments; line breaks are significant
  override val whiteSpace = """([ \t]|(?m)/\*(\*(?!/)|[^*])*\*/)+""".r

  def createProblemDefinition(input: String) : ProblemDefinition = {
    val parseResult = parseAll(problemDefinition, input)
    // parseAll fails unless the whole input is consumed; the failure text includes the position.
    if (!parseResult.isEmpty)
      pd = parseResult.get
    else
      throw new ParsingException(parseResult.toString())

    pd
  }

  /**
   * A null functions source falls back to DefaultFunctionsSource. The checks run before inference,
   * which relies on every variable being defined and consistently typed.
   */
  def validateProblemDefinitionAndMakeInput(functionsSource: FunctionsSource = null, ui : UserInteraction = null): InferenceEngineInput = {
    if (functionsSource != null)
      this.functionsSource = functionsSource
    else
      this.functionsSource = new DefaultFunctionsSource()

    validateUndefinedVariables(pd)
    validateNoConflictedVariableDefinitions(pd)
    validateNoTypeConflictWithDefinedVariables(pd)
    validateNoTypeConflictsForVariables(pd)
    validateNoDefinedVariablesInConclusions(pd)
    inferTypesOfConclusions
    // Must follow conclusion inference, since preconditions read variable types set by it.
    inferTypesOfPreconditionsAndProbability
    new InferenceEngineInput(pd.variableDefinitions.map(v => v.name), pd.getAllVariablesWithAssigned, pd.rules, pd.target, new StandardValidatedValuesSource(pd.variableDefinitions, ui))
  }

  def parseProblem(input: String, functionsSource: FunctionsSource = null, ui : UserInteraction = null): InferenceEngineInput = {
    createProblemDefinition(input)
    validateProblemDefinitionAndMakeInput(functionsSource, ui)
  }

  def inferTypesOfConclusions: Unit = {
    val definitionsMap = pd.getDefinitionsMap

    //First, specify types of conclusions that already have variable definition
    pd.getVariablesWithUndefinedTypes.foreach({ v =>
      // Conclusions on declared variables take the declared type before any inference.
      if (definitionsMap.contains(v.varName))
        v.clazz = definitionsMap(v.varName).varType
    })

    var undefinedTypedConclusions = pd.getConclusionsWithUndefinedTypes
    // Fixed-point loop. Each pass types every conclusion whose expression uses only typed
    // variables; with "b = a + 1" listed before "a = 1", pass one types a and pass two types b. A
    // pass with no progress means the rest can never be typed, so it throws rather than looping
    // forever.
    while (!undefinedTypedConclusions.isEmpty) {
      var inferedTypeForAtLeastOne = false
      //Try to infer type of all assignments with undefined types.
      //If it is possible, define type of corresponding conclusion
      //This process is repeated as long as there are changes
      undefinedTypedConclusions.foreach({ (as : AssignmentStatement[Any]) =>
        if (as.expr.getAllVariables.forall(pd.variableWithDefinedTypeP)) {
          inferTypes(as)
          setType(as.variable.varName, as.variable.clazz)
          // Checked after every new type, so a conflict is reported at the assignment that caused
          // it.
          validateNoTypeConflictsForVariables(pd)
          inferedTypeForAtLeastOne = true
        }
      })

      if (!inferedTypeForAtLeastOne) {
        val v: scala.collection.immutable.Set[String] = undefinedTypedConclusions.map(as => as.variable.varName).toSet
        throw new UnableToInferTypesForAssignementsException(v,
          "Unable to infer types for assignments:\n" + objectsToString(undefinedTypedConclusions))
      }

      undefinedTypedConclusions = pd.getConclusionsWithUndefinedTypes
    }

    // Conclusions whose types were already known still need their expressions rewritten into typed
    // form.
    pd.getConclusionsWithUndefinedExpressions.foreach(inferTypes(_))
  }

  def inferTypesOfPreconditionsAndProbability: Unit = {
    pd.rules = pd.rules.map(inferTypesOfPreconditionsAndProbability(_))
  }

  def inferTypesOfPreconditionsAndProbability(r: Rule) : Rule = {

    val processedPreconditions = r.preconditions.map({ e =>
      val p = inferTypes(e)
      if (p._1 != classOf[Boolean]) {
        throw new TypeMismatchException("Expected type of " + objMetaToString(e) + " is boolean, but actually is " + p._1)
      }
      p._2.asInstanceOf[Expression[Boolean]]
    })

    val p = inferTypes(r.probability)
    // Exact match with no Int to Double widening, so an integer probability such as 1 is rejected.
    if (p._1 != classOf[Double]) {
      throw new TypeMismatchException("Expected type of " + objMetaToString(r.probability) + " is double, but actually is " + p._1)
    }
    val processedProbability = p._2.asInstanceOf[Expression[Double]]
    new Rule(processedPreconditions, r.conclusions, processedProbability)
  }

  def setType(varName: String, clazz: Class[Any]): Unit = {
    pd.getAllVariablesWithAssigned.filter(pd.variableWithUndefinedTypeP).filter(_.varName == varName).foreach({ v =>
      v.clazz = clazz
    })
  }

  def inferTypes(as: AssignmentStatement[Any]): Unit = {
    val v = as.variable
    val p = inferTypes(as.expr)
    var inferredExpr = p._2.asInstanceOf[Expression[Any]]
    if (pd.variableWithDefinedTypeP(v)  && v.clazz != p._1) {
      val castedExpression = tryCast(inferredExpr, p._1, v.clazz)
      if (castedExpression != null)
        inferredExpr = castedExpression.asInstanceOf[Expression[Any]]
      else {
        throw new AssignmentTypeCastException(v.varName, "Unable to assign expression " + objMetaToString(as.expr) + " of type " + p._1 + " to " + objMetaToString(v) + " of type " + v.clazz)
      }
    }

    v.clazz = p._1.asInstanceOf[Class[Any]]
    as.expr = inferredExpr
  }

  /**
   * Infer types of expression, return type and expression with possibly promoted or casted expression operations
   */
  def inferTypes(e: Expression[Any]): (Class[_], Expression[_]) = {
    //maps boxed classes of literal values to their primitive counterparts
    def toPrimitive(c : Class[_]) = {
      // Literal values report boxed classes, while variable types and method parameter types use
      // primitive classes; without this, the literal 1 would be java.lang.Integer and never equal
      // classOf[Int].
      if (c == classOf[java.lang.Boolean])
        classOf[Boolean]
      else
      if (c == classOf[Integer])
        classOf[Int]
      else
      if (c == classOf[java.lang.Double])
        classOf[Double]
      else
        c
    }

    val childExpressions = e.getChildExpressions
    var res: (Class[_], Expression[_]) = null
    if (childExpressions.isEmpty)
    //for value expressions and for var expressions
      e match {
        case v: ValueExpression[Any] => res = (toPrimitive(v.value.getClass), e)
        case v: VariableExpression[Any] => res = (v.variable.clazz, e)
        case _ => {
          throw new InternalParsingError("Unknown type of expression " + objMetaToString(e))
        }
      }
    else {
      // Lazy, so children are inferred only for the handled expression kinds; an unknown kind
      // fails before recursing.
      lazy val childTypes = childExpressions.map(inferTypes(_)).toArray
      res = e match {
        case o: TypeUnsafeOp => {
          convertToTypeInferredExpression(o, childTypes)
        }
        case o: TypeUnsafeFunc[Any] => {
          //we have deal with function call
          if (functionsSource == null)
            throw new ParsingException("Can't infer types of " + objMetaToString(e) + " because functions source is not specified ")
          convertFuncToTypeInferredExpression(o, childTypes)
        }
        case o: TypeUnsafeFuzzyBooleanFunc => {
          //we have deal with fuzzy boolean expression
          convertFuzzyFuncToTypeInferredExpression(o, childTypes)
        }
        case _ => throw new InternalParsingError("Can't define type of expression " + objMetaToString(e))
      }
      // The rewritten expression inherits the source position and text so later error messages can
      // point at it. Map apply throws if e was never recorded.
      positions(res._2) = positions(e)
      textRepresentation(res._2) = textRepresentation(e)
    }
    res
  }

  def cast(expr: Expression[_], fromClass: Class[_], toClass: Class[_]): Expression[_] = {
    val res: Expression[_] = tryCast(expr, fromClass, toClass)
    if (res != null) {
      res
    } else {
      throw new TypeMismatchException("Unable to cast expression " + objMetaToString(expr) + " from " + fromClass + " to " + toClass)
    }
  }

  def tryCast(expr: Expression[_], fromClass: Class[_], toClass: Class[_]): Expression[_] = {
    // Int to Double is the only widening; otherwise the classes must match exactly. Double to Int
    // yields null, which callers treat as impossible.
    if (fromClass == classOf[Int] && toClass == classOf[Double]) {
      castToDouble(expr.asInstanceOf[Expression[Int]])
    } else
    if (fromClass == toClass)
      expr
    else
      null
  }

  def convertFuncToTypeInferredExpression(func: TypeUnsafeFunc[_], childSignatures: Array[(Class[_], Expression[_])]): (Class[_], Expression[_]) = {
    val functions = functionsSource.getFunctions(func.name);
    if (functions.isEmpty) {
      throw new FunctionNotProvidedException(func.name)
    }

    // Stays true only if no overload has the same number of parameters as the call, so an arity
    // error takes precedence over a type error.
    var incorrectNumberOfArgumentsDetected = true
    var maxTypeMismatchExceptionParamNum = -1
    var typeMismatchException: TypeMismatchException = null
    var matchedFunction: Function = null
    val castedExpressions = new ListBuffer[Expression[_]]()

    functions.find((f: Function) => {
        val parameterTypes: Array[Class[_]] = f.method.getParameterTypes
        if (parameterTypes.size == childSignatures.size) {
          incorrectNumberOfArgumentsDetected = false;
          var argsSize = parameterTypes.size
          //check types of passed arguments
          var i: Int = 0
          try {
            // Cleared for each candidate, so after find stops it holds only the matched overload's
            // casted arguments.
            castedExpressions.clear()
            while (i < argsSize) {
              val expectedType = parameterTypes.apply(i).asInstanceOf[Class[AnyRef]]
              val expr = childSignatures(i).asInstanceOf[(Class[AnyRef], Expression[AnyRef])]
              castedExpressions += cast(expr._2, expr._1, expectedType)
              i += 1
            }
            
            matchedFunction = f;
          } catch {
            case e: TypeMismatchException => {
              //keep the error of the function that matched the most leading arguments
              if(i > maxTypeMismatchExceptionParamNum) {
                typeMismatchException = e;
                maxTypeMismatchExceptionParamNum = i
              }
            }
          }
        }
      matchedFunction != null
      }

    )

    if (incorrectNumberOfArgumentsDetected) {
      throw new FunctionCallParsingException(func.name, "Invalid number of arguments to function call " + objMetaToString(func))
    }

    if (matchedFunction == null) {
      // Reached only when some overload had the right arity but a cast failed for each, so the
      // kept exception is the one from the closest candidate.
      throw typeMismatchException
    }

    (matchedFunction.method.getReturnType(), new FnReflectionExpression[Any](func.name, castedExpressions.toList, matchedFunction.obj, matchedFunction.method))
  }

  def convertFuzzyFuncToTypeInferredExpression(func: TypeUnsafeFuzzyBooleanFunc, childSignatures: Array[(Class[_], Expression[_])]) : (Class[_], Expression[_]) = {
    // The first child is the tested value and the rest are shape points; all are cast to Double,
    // so integer points are accepted. head throws on a call with no children.
    val target: (Class[AnyRef], Expression[AnyRef]) = childSignatures.head.asInstanceOf[(Class[AnyRef], Expression[AnyRef])]
    val doubleTarget = cast(target._2, target._1, classOf[Double]).asInstanceOf[Expression[Double]]
    val doubleArguments = childSignatures.tail.map(p => cast(p._2, p._1, classOf[Double]).asInstanceOf[Expression[Double]]).toList

    import MembershipFunctionShapePartType._
    val shape = new ListBuffer[MembershipFunctionShapePartType.Value]()

    for (ch <- func.fuzzyFuncShape) {
      // Any character other than '/' or '\\' fails with a MatchError.
      shape += ( ch match {
        case '/' => GROWTH
        case '\\' => DECREASE
      })
    }

    // A shape of "/\\" has two parts and so needs three points.
    if (doubleArguments.size != shape.size + 1)
      throw new ParsingException("In fuzzy function " + objMetaToString(func) + " count of points (actual " +
              doubleArguments.size + ") should be 1 more then count of shape parts (actual " + shape.size + ")")

    val membershipProbabilitySource = new MembershipFunctionProbabilitySource(shape.toList)

    func.name match {
      case "linear" => {
        (classOf[Boolean], new FuzzyBooleanExpression(
          new LinearMembershipFunction(doubleTarget, membershipProbabilitySource, doubleArguments)))
      }
      case "poly" => {
        (classOf[Boolean], new FuzzyBooleanExpression(
          new PolynomialMembershipFunction(doubleTarget, membershipProbabilitySource, doubleArguments)))
      }
      case _ => throw new ParsingException("Fuzzy membership function '" + func.name + "' not supported")
    }
  }
}
