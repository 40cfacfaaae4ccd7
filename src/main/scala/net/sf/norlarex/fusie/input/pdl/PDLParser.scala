/*
 * Turns PDL text into an InferenceEngineInput in two phases that must run in order.
 * createProblemDefinition parses the whole text into a ProblemDefinition held in pd.
 * validateProblemDefinitionAndMakeInput then checks definitions and usage and infers types.
 * Inference rebuilds the untyped operation, function-call and fuzzy nodes the grammar produced
 * into typed expressions, inserting int-to-double casts where needed. parseProblem chains both
 * phases. During parsing, saveMeta records each node's start position and source text in two
 * shared maps, and inference copies those entries onto replacement nodes so every error can quote
 * line, column and text.
 */
package net.sf.norlarex.fusie.input.pdl

import net.sf.norlarex.fusie.input.pdl.exceptions.{FunctionNotProvidedException, FunctionCallParsingException}
import scala.util.parsing.combinator._
import net.sf.norlarex.fusie.input.exceptions._
import net.sf.norlarex.fusie.input.{ProblemDefinition, StandardValidatedValuesSource}
import net.sf.norlarex.fusie.input.ast.operations._
import net.sf.norlarex.fusie.input.ast.functions._
import net.sf.norlarex.fusie.input.variables._
import net.sf.norlarex.fusie.core.expressions._
import net.sf.norlarex.fusie.input.functions.{FunctionsSource, Function, DefaultFunctionsSource}
import net.sf.norlarex.fusie.core._
import net.sf.norlarex.fusie.core.statements._
import net.sf.norlarex.fusie.ui.UserInteraction
import net.sf.norlarex.fusie.engine.InferenceEngineInput
import net.sf.norlarex.fusie.core.expressions.fuzzy.{FuzzyBooleanExpression, LinearMembershipFunction, MembershipFunctionProbabilitySource, MembershipFunctionShapePartType, PolynomialMembershipFunction}
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * Parser for PDL language.
 */
class PDLParser extends JavaTokenParsers {

  import collection.mutable._
  import net.sf.norlarex.fusie.core.expressions.F1ExpressionFactory._

  /**
   * Keyed by the parsed object itself and filled by saveMeta during parsing. inferTypes copies
   * entries onto the typed nodes it creates. objPositionToString reads the entry directly, so it
   * needs one to exist for the object it is given.
   */
  val positions = new HashMap[AnyRef, scala.util.parsing.input.Position]
  /**
   * Written together with positions. objMetaToString uses the presence of an entry here to decide
   * between a located message and the plain "Provided object" fallback.
   */
  val textRepresentation = new HashMap[AnyRef, String]

  /**
   * Null until createProblemDefinition succeeds. Every validation and inference method reads this
   * field, so parsing must come first. A later parse on the same instance replaces it.
   */
  var pd: ProblemDefinition = null

  /**
   * Assigned in validateProblemDefinitionAndMakeInput. inferTypes refuses to type function calls
   * while it is null, so calling inferTypes directly before that method fails with
   * ParsingException for any expression containing a call.
   */
  var functionsSource: FunctionsSource = null

  //string literal without surrounding quotes
  val stringConstant: Parser[String] = stringLiteral ^^ { case s => s.substring(1, s.length - 1) }

  /**
   * wholeNumber accepts an optional leading minus. A literal beyond the Int range makes toInt
   * throw NumberFormatException instead of producing a parse failure.
   */
  var intNumber: Parser[Int] = wholeNumber ^^ { case s => s.toInt }

  /**
   * Requires digits, a dot, then optional digits, with no sign. "3." and "3.25" match, while ".5"
   * and "3" do not, so double ranges and enums need a dotted literal such as "0.0".
   */
  val doubleNumber: Parser[Double] = """\d+\.\d*""".r ^^ { case s => s.toDouble }

  /**
   * not(reserved) only looks ahead. If any keyword matches at this point, the identifier fails
   * without consuming input. Because each keyword ends in \b, "finder" is still an identifier
   * while "find" is not.
   */
  var identifier: Parser[String] = not(reserved) ~> identWithDots

  /**
   * Dots are allowed after the first character, so "a.b.c" is a single identifier.
   */
  var identWithDots: Parser[String] = """[a-zA-Z_][\w.]*""".r

  /**
   * The \b in the word keywords keeps "integer" from being read as "int" followed by "eger". min:
   * and max: carry their own colon and so need no boundary.
   */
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

  /**
   * The set of words identifier refuses. Anything matching one of these alternatives at the start
   * of an identifier position blocks it.
   */
  val reserved: Parser[String] = kwFind | kwRequired | kwEnum | kwBool | kwInt | kwDouble | kwTrue | kwFalse | kwRule | kwWhen | kwThen | kwProb

  /**
   * Line breaks are real tokens here because whiteSpace below skips only spaces, tabs and block
   * comments. Rules, facts and definitions are therefore laid out line by line.
   */
  val eol: Parser[String] = """(\r?\n)""".r

  //spaces, tabs and /* */ comments; line breaks are significant
  override val whiteSpace = """([ \t]|(?m)/\*(\*(?!/)|[^*])*\*/)+""".r

  /**
   * parseAll fails unless the entire input is consumed. On failure the message is the failure's
   * own string, which includes where parsing stopped. The result is both stored in pd and
   * returned.
   */
  def createProblemDefinition(input: String) : ProblemDefinition = {
    val parseResult = parseAll(problemDefinition, input)
    // isEmpty is true for both Failure and Error results.
    if (!parseResult.isEmpty)
      pd = parseResult.get
    else
      throw new ParsingException(parseResult.toString())

    pd
  }

  /**
   * A null functionsSource selects DefaultFunctionsSource. The checks run in a fixed order: names
   * first, then duplicate definitions, then type agreement with definitions, then type agreement
   * between uses, then no assignment to defined variables. Inference starts only after all of them
   * pass. Conclusions are typed before preconditions because preconditions read the conclusion
   * variables' types. The result receives the defined variable names, all variables including
   * assigned ones, the rewritten rules, the target and a value source built from the definitions.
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
    inferTypesOfPreconditionsAndProbability
    new InferenceEngineInput(pd.variableDefinitions.map(v => v.name), pd.getAllVariablesWithAssigned, pd.rules, pd.target, new StandardValidatedValuesSource(pd.variableDefinitions, ui))
  }

  def parseProblem(input: String, functionsSource: FunctionsSource = null, ui : UserInteraction = null): InferenceEngineInput = {
    createProblemDefinition(input)
    validateProblemDefinitionAndMakeInput(functionsSource, ui)
  }

  /**
   * Gives every assigned variable a type by iterating to a fixed point. Each pass types the
   * assignments whose expressions use only already-typed variables. For rules "b = a + 0.5" and "a
   * = 1" met in that order, pass one skips b and types a as Int, and pass two types b as Double. A
   * pass that types nothing throws; "a = b" with "b = a" does this.
   */
  def inferTypesOfConclusions: Unit = {
    val definitionsMap = pd.getDefinitionsMap

    //First, specify types of conclusions that already have variable definition
    pd.getVariablesWithUndefinedTypes.foreach({ v =>
      // definitionsMap is keyed by name, so every occurrence of a declared variable takes the
      // declared type, whatever rule it sits in.
      if (definitionsMap.contains(v.varName))
        v.clazz = definitionsMap(v.varName).varType
    })

    var undefinedTypedConclusions = pd.getConclusionsWithUndefinedTypes
    while (!undefinedTypedConclusions.isEmpty) {
      var inferedTypeForAtLeastOne = false
      //Try to infer type of all assignments with undefined types.
      //If it is possible, define type of corresponding conclusion
      //This process is repeated as long as there are changes
      undefinedTypedConclusions.foreach({ (as : AssignmentStatement[Any]) =>
        // The predicate is checked against pd's current state, not the snapshot, so an assignment
        // typed earlier in the same pass can unblock a later one.
        if (as.expr.getAllVariables.forall(pd.variableWithDefinedTypeP)) {
          inferTypes(as)
          // Propagates the new type to every still-untyped occurrence of that name, in all rules,
          // so later forall checks see it as typed.
          setType(as.variable.varName, as.variable.clazz)
          // Rechecked after each new type so that a variable which now has two incompatible types
          // is reported at once.
          validateNoTypeConflictsForVariables(pd)
          inferedTypeForAtLeastOne = true
        }
      })

      if (!inferedTypeForAtLeastOne) {
        throw new UnableToInferTypesForAssignementsException(undefinedTypedConclusions.map(as => as.variable.varName).toSet,
          "Unable to infer types for assignments:\n" + objectsToString(undefinedTypedConclusions))
      }

      undefinedTypedConclusions = pd.getConclusionsWithUndefinedTypes
    }

    // Handles conclusions that pd reports as still lacking an inferred expression once all
    // variable types are known. inferTypes casts the expression to the variable's type or throws.
    pd.getConclusionsWithUndefinedExpressions.foreach(inferTypes(_))
  }

  def inferTypesOfPreconditionsAndProbability: Unit = {
    // Rules are rebuilt rather than changed in place, so pd.rules is replaced with the new list.
    pd.rules = pd.rules.map(inferTypesOfPreconditionsAndProbability(_))
  }

  /**
   * Each precondition must infer to primitive Boolean and the probability to primitive Double. No
   * cast is attempted here, so an integer literal written as "prob 1" infers to Int and is
   * rejected. The defaults created by fact and rule are Double 1.0 and pass.
   */
  def inferTypesOfPreconditionsAndProbability(r: Rule) : Rule = {

    val processedPreconditions = r.preconditions.map({ e =>
      val p = inferTypes(e)
      if (p._1 != classOf[Boolean]) {
        throw new TypeMismatchException("Expected type of " + objMetaToString(e) + " is boolean, but actually is " + p._1)
      }
      p._2.asInstanceOf[Expression[Boolean]]
    })

    val p = inferTypes(r.probability)
    if (p._1 != classOf[Double]) {
      throw new TypeMismatchException("Expected type of " + objMetaToString(r.probability) + " is double, but actually is " + p._1)
    }
    val processedProbability = p._2.asInstanceOf[Expression[Double]]
    new Rule(processedPreconditions, r.conclusions, processedProbability)
  }

  /**
   * Only occurrences whose type is still undefined are touched, so an occurrence already typed
   * differently is left for validateNoTypeConflictsForVariables to report.
   */
  def setType(varName: String, clazz: Class[Any]): Unit = {
    pd.getAllVariablesWithAssigned.filter(pd.variableWithUndefinedTypeP).filter(_.varName == varName).foreach({ v =>
      v.clazz = clazz
    })
  }

  /**
   * If the variable already has a type that differs from the expression's, the expression is cast
   * through tryCast. A Double variable assigned "2" gets the Int literal wrapped in castToDouble,
   * while a Double value assigned to an Int variable throws AssignmentTypeCastException. Otherwise
   * the variable adopts the expression's type. Either way as.expr is replaced with the typed
   * expression.
   */
  def inferTypes(as: AssignmentStatement[Any]): Unit = {
    val v = as.variable
    val p = inferTypes(as.expr)
    var inferredExpr: Expression[Any] = p._2
    if (pd.variableWithDefinedTypeP(v)  && v.clazz != p._1) {
      val castedExpression = tryCast(inferredExpr, p._1, v.clazz)
      if (castedExpression != null)
        inferredExpr = castedExpression
      else {
        throw new AssignmentTypeCastException(v.varName, "Unable to assign expression " + objMetaToString(as.expr) + " of type " + p._1 + " to " + objMetaToString(v) + " of type " + v.clazz)
      }
    } else
      v.clazz = p._1.asInstanceOf[Class[Any]]
    as.expr = inferredExpr
  }

  /**
   * Infer types of expression, return type and expression with possibly promoted or casted expression operations
   */
  def inferTypes(e: Expression[Any]): (Class[_], Expression[_]) = {
    //maps boxed classes of literal values to their primitive counterparts
    def toPrimitive(c : Class[_]) = {
      // Literal values are stored boxed, so getClass yields java.lang.Integer and similar types.
      // Mapping them to the primitive classes lets them compare equal to classOf[Int],
      // classOf[Double] and classOf[Boolean], which are the primitive classes. String and other
      // classes pass through unchanged.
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

    // Leaves are typed directly. Nodes with children are typed bottom-up, and each child result
    // may carry a rewritten child expression.
    val childExpressions = e.getChildExpressions
    var res: (Class[_], Expression[_]) = null
    if (childExpressions.isEmpty)
    //for value expressions and for var expressions
      e match {
        // A literal's type comes from the runtime class of its value. For example,
        // ValueExpression(2.5) yields classOf[Double].
        case v: ValueExpression[Any] => res = (toPrimitive(v.value.getClass), e)
        // A variable reports whatever clazz it currently has. This is still the classOf[Any]
        // placeholder from parsing until a definition or setType fills it in.
        case v: VariableExpression[Any] => res = (v.variable.clazz, e)
        case _ => {
          throw new InternalParsingError("Unknown type of expression " + objMetaToString(e))
        }
      }
    else {
      // Each pair holds a child's inferred class and its possibly rewritten expression. Being
      // lazy, children are inferred only by the branches that use them, so the fallback case
      // throws without recursing.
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
      // The typed replacement inherits the untyped node's position and text, so type errors raised
      // higher up still point at the original source. This requires the untyped node to have been
      // recorded by saveMeta.
      positions(res._2) = positions(e)
      textRepresentation(res._2) = textRepresentation(e)
    }
    res
  }

  /**
   * The throwing form of tryCast, used wherever an argument must fit a required type.
   */
  def cast(expr: Expression[_], fromClass: Class[_], toClass: Class[_]): Expression[_] = {
    val res: Expression[_] = tryCast(expr, fromClass, toClass)
    if (res != null) {
      res
    } else {
      throw new TypeMismatchException("Unable to cast expression " + objMetaToString(expr) + " from " + fromClass + " to " + toClass)
    }
  }

  /**
   * The only conversion is widening Int to Double. Equal classes return the same expression, and
   * every other pair, such as Double to Int or Boolean to Double, returns null.
   */
  def tryCast(expr: Expression[_], fromClass: Class[_], toClass: Class[_]): Expression[_] = {
    if (fromClass == classOf[Int] && toClass == classOf[Double]) {
      castToDouble(expr.asInstanceOf[Expression[Int]])
    } else
    if (fromClass == toClass)
      expr
    else
      null
  }

  /**
   * Chooses an overload by name, arity and argument types. The first candidate whose arity matches
   * and whose arguments all cast is used, and its casted arguments are passed on. Suppose the
   * candidates are f(Int, Int) and f(Double, String) and the call is f(1.5, 2). The first fails at
   * argument 0, the second at argument 1, so the second's error is the one thrown. The result type
   * is the reflected method's return type.
   */
  def convertFuncToTypeInferredExpression(func: TypeUnsafeFunc[_], childSignatures: Array[(Class[_], Expression[_])]): (Class[_], Expression[_]) = {
    val functions = functionsSource.getFunctions(func.name);
    if (functions.isEmpty) {
      throw new FunctionNotProvidedException(func.name)
    }

    // Stays true only if no candidate has the call's arity. In that case an arity error is
    // reported instead of a type error.
    var incorrectNumberOfArgumentsDetected = true
    var maxTypeMismatchExceptionParamNum = -1
    var typeMismatchException: TypeMismatchException = null
    var matchedFunction: Function = null
    val castedExpressions = new ListBuffer[Expression[_]]()

    functions.find((f: Function) => {
        // Reflection reports primitive parameters as primitive classes, which are the same values
        // as classOf[Int] and classOf[Double]. They therefore compare directly with the inferred
        // child classes.
        val parameterTypes: Array[Class[_]] = f.method.getParameterTypes
        if (parameterTypes.size == childSignatures.size) {
          incorrectNumberOfArgumentsDetected = false;
          var argsSize = parameterTypes.size
          //check types of passed arguments
          var i: Int = 0
          try {
            // Cleared per candidate so that a partially casted list from a rejected overload does
            // not leak into the next one.
            castedExpressions.clear()
            while (i < argsSize) {
              val expectedType = parameterTypes(i)
              val expr = childSignatures(i)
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
      // find stops at the first candidate for which this becomes true, so candidate order from
      // functionsSource decides between overloads that both fit.
      matchedFunction != null
      }

    )

    if (incorrectNumberOfArgumentsDetected) {
      throw new FunctionCallParsingException(func.name, "Invalid number of arguments to function call " + objMetaToString(func))
    }

    // Reached only when some candidate had the right arity. Each such candidate then threw a cast
    // error, so typeMismatchException is set.
    if (matchedFunction == null) {
      throw typeMismatchException
    }

    (matchedFunction.method.getReturnType(), new FnReflectionExpression[Any](func.name, castedExpressions.toList, matchedFunction.obj, matchedFunction.method))
  }

  /**
   * Builds a Boolean fuzzy membership test. The first child signature is the tested value and the
   * rest are curve points, and all are cast to Double, so Int points are accepted and String
   * points throw. Each shape character adds one curve segment: "/" is growth and "\" is decrease.
   * Segments need one more point than they have, so "x ~= linear(/\, 0, 5, 10)" has two segments
   * and three points. Only the names linear and poly are accepted.
   */
  def convertFuzzyFuncToTypeInferredExpression(func: TypeUnsafeFuzzyBooleanFunc, childSignatures: Array[(Class[_], Expression[_])]) : (Class[_], Expression[_]) = {
    val target = childSignatures.head
    val doubleTarget = cast(target._2, target._1, classOf[Double]).asInstanceOf[Expression[Double]]
    val doubleArguments = childSignatures.tail.map(p => cast(p._2, p._1, classOf[Double]).asInstanceOf[Expression[Double]]).toList

    import MembershipFunctionShapePartType._
    val shape = new ListBuffer[MembershipFunctionShapePartType.Value]()

    for (ch <- func.fuzzyFuncShape) {
      // The grammar's fuzzyCurveShape admits only these two characters, so the match covers every
      // shape that can reach it.
      shape += ( ch match {
        case '/' => GROWTH
        case '\\' => DECREASE
      })
    }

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


  /**
   * Finds correct signature of operation (types of result and child expressions)
   * and convert operation to the expression. Signature includes information about types of child expressions
   * and child expressions itself. Child expressions in the signature can differ from expressions in argument
   * because of appending casting operations, for example, int to double.
   * @param childSignatures - signature of child expressions
   * @return signature of this expression. It can contain cast operations on the arguments of this operation
   *         if they are needed.
   */
  private def convertToTypeInferredExpression(op: TypeUnsafeOp, childSignatures: Array[(Class[_], Expression[_])]): (Class[_], Expression[_]) = {
    // An unchecked cast used to satisfy the factory method signatures. Element types have already
    // been checked by the signature helpers.
    def toExpression[T](e: Expression[_]): Expression[T] = e.asInstanceOf[Expression[T]]
    try {
      // Dispatch is on the operator text the grammar stored. Each numeric case yields Int when
      // both sides are Int and Double otherwise. For example, 1 + 2.5 becomes
      // plus(castToDouble(1), 2.5) with type Double.
      op.getOperation match {
        case "+" => {
          val s = twoIntOrTwoDouble(childSignatures)
          s._1 match {
            case c if c == classOf[Int] => (classOf[Int], F2ExpressionFactory.plus(toExpression[Int](s._2), toExpression[Int](s._3)))
            case _ => (classOf[Double], F2ExpressionFactory.plus(toExpression[Double](s._2), toExpression[Double](s._3)))
          }
        }
        // Unary and binary minus share the operator text, so the node class decides. negFactor
        // creates TypeUnsafeUnaryOp, and fold creates binary nodes.
        case "-" => op match {
          case _: TypeUnsafeUnaryOp[_, _] => {
            validateSignatureSize(childSignatures, 1)
            val c = childSignatures.head
            c._1 match {
              case t if t == classOf[Int] => (classOf[Int], F1ExpressionFactory.negate(c._2.asInstanceOf[Expression[Int]]))
              case t if t == classOf[Double] => (classOf[Double], F1ExpressionFactory.negate(c._2.asInstanceOf[Expression[Double]]))
              case _ => throw new TypeMismatchException("Expected type of " + objMetaToString(c._2) + " should be numeric")
            }
          }
          case _ => {
            val s = twoIntOrTwoDouble(childSignatures)
            s._1 match {
              case c if c == classOf[Int] => (classOf[Int], F2ExpressionFactory.minus(toExpression[Int](s._2), toExpression[Int](s._3)))
              case _ => (classOf[Double], F2ExpressionFactory.minus(toExpression[Double](s._2), toExpression[Double](s._3)))
            }
          }

        }
        case "*" => {
          val s = twoIntOrTwoDouble(childSignatures)
          s._1 match {
            case c if c == classOf[Int] => (classOf[Int], F2ExpressionFactory.multiply(toExpression[Int](s._2), toExpression[Int](s._3)))
            case _ => (classOf[Double], F2ExpressionFactory.multiply(toExpression[Double](s._2), toExpression[Double](s._3)))
          }
        }
        case "/" => {
          val s = twoIntOrTwoDouble(childSignatures)
          s._1 match {
            // Int operands use integralDiv and Double operands use div. 7 / 2 builds integralDiv,
            // while 7.0 / 2 casts the 2 and builds div.
            case c if c == classOf[Int] => (classOf[Int], F2ExpressionFactory.integralDiv(toExpression[Int](s._2), toExpression[Int](s._3)))
            case _ => (classOf[Double], F2ExpressionFactory.div(toExpression[Double](s._2), toExpression[Double](s._3)))
          }
        }
        case "^" => {
          val s = twoIntOrTwoDouble(childSignatures)
          s._1 match {
            case c if c == classOf[Int] => (classOf[Int], F2ExpressionFactory.pow(toExpression[Int](s._2), toExpression[Int](s._3)))
            case _ => (classOf[Double], F2ExpressionFactory.pow(toExpression[Double](s._2), toExpression[Double](s._3)))
          }
        }
        // Operands may be any one of Int, Double, Boolean or String. Double pairs, including a
        // cast Int, use eqDouble and all others use plain eq. Mixing String with a number fails
        // the cast and throws.
        case "==" => {
          val s = twoSameClass(childSignatures)
          s._1 match {
            case c if c == classOf[Double] => (classOf[Boolean], F2ExpressionFactory.eqDouble(s._2.asInstanceOf[Expression[Double]], s._3.asInstanceOf[Expression[Double]]))
            case _ =>  (classOf[Boolean], F2ExpressionFactory.eq(toExpression[Any](s._2), toExpression[Any](s._3)))
          }
        }
        case "!=" => {
          val s = twoSameClass(childSignatures)
          s._1 match {
            case c if c == classOf[Double] => (classOf[Boolean], F2ExpressionFactory.notEqDouble(s._2.asInstanceOf[Expression[Double]], s._3.asInstanceOf[Expression[Double]]))
            case _ =>  (classOf[Boolean], F2ExpressionFactory.notEq(toExpression[Any](s._2), toExpression[Any](s._3)))
          }
        }
        case "<" => {
          val s = twoIntOrTwoDouble(childSignatures)
          s._1 match {
            case c if c == classOf[Int] => (classOf[Boolean], F2ExpressionFactory.lt(toExpression[Int](s._2), toExpression[Int](s._3)))
            case _ => (classOf[Boolean], F2ExpressionFactory.lt(toExpression[Double](s._2), toExpression[Double](s._3)))
          }
        }
        case ">" => {
          val s = twoIntOrTwoDouble(childSignatures)
          s._1 match {
            case c if c == classOf[Int] => (classOf[Boolean], F2ExpressionFactory.gt(toExpression[Int](s._2), toExpression[Int](s._3)))
            case _ => (classOf[Boolean], F2ExpressionFactory.gt(toExpression[Double](s._2), toExpression[Double](s._3)))
          }
        }
        case "<=" => {
          val s = twoIntOrTwoDouble(childSignatures)
          s._1 match {
            case c if c == classOf[Int] => (classOf[Boolean], F2ExpressionFactory.lteq(toExpression[Int](s._2), toExpression[Int](s._3)))
            case _ => (classOf[Boolean], F2ExpressionFactory.lteq(toExpression[Double](s._2), toExpression[Double](s._3)))
          }
        }
        case ">=" => {
          val s = twoIntOrTwoDouble(childSignatures)
          s._1 match {
            case c if c == classOf[Int] => (classOf[Boolean], F2ExpressionFactory.gteq(toExpression[Int](s._2), toExpression[Int](s._3)))
            case _ => (classOf[Boolean], F2ExpressionFactory.gteq(toExpression[Double](s._2), toExpression[Double](s._3)))
          }
        }
        // The allowed set here lacks Double, so twoSameClass throws at once for any operand that
        // is not Boolean, without trying a cast.
        case "&&" => {
          val s = twoSameClass(childSignatures, collection.Set(classOf[Boolean]))
          (s._1, F2ExpressionFactory.and(toExpression[Boolean](s._2), toExpression[Boolean](s._3)))
        }
        case "||" => {
          val s = twoSameClass(childSignatures, collection.Set(classOf[Boolean]))
          (s._1, F2ExpressionFactory.or(toExpression[Boolean](s._2), toExpression[Boolean](s._3)))
        }
        // The result takes the operand's inferred class.
        case "!" => {
          validateSignatureSize(childSignatures, 1)
          val s = childSignatures(0)
          (s._1, F1ExpressionFactory.not(toExpression[Boolean](s._2)))
        }
        case _ =>  throw new InternalParsingError("Unknown operation " + op)
      }
    } catch {
      // Adds the operation's position and text to the message. Children are inferred before this
      // method is entered, so a failure inside a child is not wrapped a second time here.
      case tme: TypeMismatchException => throw new TypeMismatchException("Type error while processing operation " +
        objMetaToString(op) + ": " + tme.getMessage)
    }

  }

  /**
   * Validates that both of signatures have type Int or Double. If one of it have type Int and another
   * have type double, then appends cast operation to expression with Int type.
   */
  def twoIntOrTwoDouble(signatures: Array[(Class[_], Expression[_])]): (Class[_], Expression[_], Expression[_]) = {
    // Limits twoSameClass to numbers. A String or Boolean operand reaches the Double cast and
    // throws TypeMismatchException.
    twoSameClass(signatures, collection.Set(classOf[Int],classOf[Double]))
  }

  /**
  * Validates that both of signatures have same class type and class is belonged to classes set.
  * If this classes are different, then try cast to double type.
  */
  def twoSameClass(signatures: Array[(Class[_], Expression[_])],
                   classes: collection.Set[Class[_]] = collection.Set(classOf[Int], classOf[Double], classOf[Boolean], classOf[String]))
  : (Class[_], Expression[_], Expression[_]) = {
    // Two operands of the same allowed class are returned untouched. In any other case both are
    // cast to Double when Double is allowed, so Int with Double yields two Double expressions. Two
    // Strings with a numeric-only set also reach the cast and fail there.
    validateSignatureSize(signatures, 2)

    val c1 = signatures(0)._1
    val e1 = signatures(0)._2
    val c2 = signatures(1)._1
    val e2 = signatures(1)._2

    val doubleClass = classOf[Double]
    if (c1 == c2) {
      if(classes.contains(c1)) {
        return (c1, e1, e2)
      }
    }

    if (!classes.contains(doubleClass)) {
      throw new TypeMismatchException("Both types of expressions " +
        objectsToString(signatures.map(s => s._2).toList, ", ") +
        " should be one of " + classes)
    }

    val castedExpr1 = cast(e1, c1, doubleClass)
    val castedExpr2 = cast(e2, c2, doubleClass)
    (doubleClass, castedExpr1, castedExpr2)
  }

  /**
   * Arity is fixed by the grammar, so a mismatch is treated as an internal error, not a user
   * error.
   */
  def validateSignatureSize(signatures: Array[(Class[_], Expression[_])], expectedSize: Int): Unit = {
    if (signatures.size != expectedSize) {
      throw new InternalParsingError("Expected signatures size is " +
        expectedSize + " but was " + signatures.size)
    }
  }

  /**
   * A name counts as defined if it is declared or assigned by any rule's conclusions. The error
   * names every offending name and lists each occurrence found in the rules.
   */
  def validateUndefinedVariables(pd: ProblemDefinition) {
    val allVariables = pd.getAllVariables.map(v => v.varName)
    val definedVarNames = new mutable.HashSet[String]()

    pd.variableDefinitions.foreach(vd => definedVarNames += vd.name)

    pd.rules.foreach(r => definedVarNames ++= r.collectAssignedVariables.map(v => v.varName))

    val notDefinedVarNames = allVariables.filter(v => !definedVarNames.contains(v))
    if (!notDefinedVarNames.isEmpty) {
      val notDefinedVariables = new ListBuffer[Variable[_]]()
      pd.rules.foreach(r => notDefinedVariables ++=
        r.collectAllVariables.filter(v => notDefinedVarNames.contains(v.varName)))

      throw new NotDefinedVariablesException(notDefinedVarNames.toSet, "Variables not defined: \n" +
        objectsToString(notDefinedVariables.toList))
    }
  }

  /**
   * The first definition of a name is accepted and each later one is collected. Three definitions
   * of x report two of them.
   */
  def validateNoConflictedVariableDefinitions(pd: ProblemDefinition) {
    val varNames = new mutable.HashSet[String]
    val conflictedDefinitions = new ListBuffer[VariableDefinition[_]]
    pd.variableDefinitions.foreach(vd => {
      if (varNames.contains(vd.name)) {
        conflictedDefinitions += vd
      } else {
        varNames += vd.name
      }
    })

    if (!conflictedDefinitions.isEmpty) {
      throw new AlreadyDefinedVariablesException(conflictedDefinitions.map(vd => vd.name).toSet,
        "Variables already defined: \n" + objectsToString(conflictedDefinitions.toList))
    }
  }

  /**
   * Only occurrences that already have a type are compared with their declaration. A conflict
   * means the occurrence's type cannot accept the declared type.
   */
  def validateNoTypeConflictWithDefinedVariables(pd: ProblemDefinition) {
    val varDefinitionsMap = pd.getDefinitionsMap

    var conflictedVariables = new ListBuffer[Variable[_]]

    pd.rules.foreach(r => conflictedVariables ++= r.collectAllVariables.filter(v =>
      varDefinitionsMap.contains(v.varName) && pd.variableWithDefinedTypeP(v)
        && !v.clazz.isAssignableFrom(varDefinitionsMap(v.varName).varType)
    ))

    if (!conflictedVariables.isEmpty) {
      val sb = new mutable.StringBuilder()
      conflictedVariables.foreach(v => sb.append(objMetaToString(v) +
        " expected type is " + v.clazz +
        " but defined type is " + varDefinitionsMap(v.varName).varType + "\n"))

      throw new VariablesTypeConflictWithDefinitionException(conflictedVariables.map(v => v.varName).toSet,
        "Variable type conflicts with definitions:\n" + sb)
    }
  }

  /**
   * Typed occurrences are grouped by name. A group conflicts if any pair is not mutually
   * assignable. Every occurrence of each conflicting name is listed before throwing. This check is
   * also rerun during conclusion inference.
   */
  def validateNoTypeConflictsForVariables(pd: ProblemDefinition) {
    val conflictedVariablesSet = new mutable.HashSet[String]()
    val sb = new mutable.StringBuilder()
    pd.getAllVariablesWithAssigned.filter(pd.variableWithDefinedTypeP).groupBy(v => v.varName).foreach {
      case (varName, variables) =>  {
          val conflicted = variables.exists(v1 => variables.exists(v2 => !v1.clazz.isAssignableFrom(v2.clazz)))
          if (conflicted) {
            conflictedVariablesSet += varName
            sb.append("Variable " + varName + " is used with different types:\n")
            for (v <- variables) {
              sb.append(objMetaToString(v)).append("\n")
            }
          }
      }
    }

    if (!conflictedVariablesSet.isEmpty) {
      throw new VariableTypeConflictsException(conflictedVariablesSet.toSet,
        "Detected conflicts of variable types:\n" + sb.toString())
    }
  }

  /**
   * Declared variables may only be read by rules, so any conclusion that assigns one is reported.
   */
  def validateNoDefinedVariablesInConclusions(pd: ProblemDefinition) {
    val definitionsMap = pd.getDefinitionsMap
    val conclusions = pd.getAllConclusions
    val conclusionsInDefinitions = conclusions.filter(as => definitionsMap.contains(as.variable.varName))
    if (!conclusionsInDefinitions.isEmpty) {
      throw new DefinedVariablesInConclusionsException(conclusionsInDefinitions.map(_.variable.varName).toSet,
        "Detected assignments to defined user variables:\n" + objectsToString(conclusionsInDefinitions))
    }
  }

  /**
   * The list must not be empty because joinStrings takes its head. All callers here pass lists
   * already checked for emptiness.
   */
  protected def objectsToString(objects: List[_ <: AnyRef], separator:String = "\n"): String = {
    joinStrings(objects.map(o => objMetaToString(o)), separator)
  }

  protected def objectsPositionsToString(objects: List[_ <: AnyRef]): String = {
    joinStrings(objects.map(o => objPositionToString(o)), ", ")
  }

  /**
   * Produces text such as "[line: 3, col:5] x + 1" for recorded objects. Unrecorded objects fall
   * back to their toString.
   */
  protected def objMetaToString(obj: AnyRef): String = {
    if (textRepresentation.contains(obj)) {
      val txt = textRepresentation(obj)
      objPositionToString(obj) + " " + txt
    } else {
      return "Provided object: " + obj
    }
  }

  protected def objPositionToString(obj: AnyRef): String = {
    val pos = positions(obj)
    return "[line: " + pos.line + ", col:" + pos.column + "]"
  }

  def joinStrings(strings: List[String], delimiter: String): String = {
    // Taking head of an empty list throws NoSuchElementException, so at least one string is
    // required.
    strings.tail.foldLeft(strings.head)(_ + delimiter + _)
  }

  /**
   * Wraps a parser so that each successful result is recorded under its start position, together
   * with the exact source text it consumed. The text is trimmed because the inner parsers skip
   * leading blanks and comments themselves. The parser is taken by name so that mutually recursive
   * grammar definitions can reference each other. When one object passes through several wrappers,
   * the outermost entry overwrites the others. For example, factor records "(a+b)" over expr's
   * "a+b".
   */
  def saveMeta[T <: AnyRef](p: => Parser[T]): Parser[T] = Parser{ in =>
    p(in) match {
      case Success(t, in1) => {
        positions(t) = in.pos
        textRepresentation(t) = in.source.subSequence(in.offset, in1.offset).toString.trim

        var v: Variable[_] = null
        t match {
          // Variables are recorded too, so that variable-level errors can report where the
          // variable was written.
          case ve:VariableExpression[_] => v = ve.variable
          case as:AssignmentStatement[_] => v = as.variable
          case _ =>
        }

        if (v != null) {
          positions(v) = positions(t)
          textRepresentation(v) = textRepresentation(t)
        }

        Success(t, in1)
      }
      case ns: NoSuccess => ns
    }
  }

  /**
   * Intermediate nodes built by fold have no parser span of their own. They take the left
   * operand's position and join the operand texts without spaces, so "a + b - c" records "a+b" and
   * then "a+b-c". The left operand must already be recorded.
   */
  def saveMeta[T](expr: Expression[T]): Expression[T] = {
    expr match {
      case binaryOp: TypeUnsafeBinOp[_, _, _] => {
        val first = binaryOp.getChildExpressions.head
        val second = binaryOp.getChildExpressions.tail.head
        positions(expr) = positions(first)
        textRepresentation(expr) = textRepresentation(first) +
          binaryOp.getOperation + textRepresentation(second)
      }
      case _ =>
    }
    return expr
  }

  def fold(e: Expression[Any], l: List[~[String, Expression[Any]]]): Expression[Any] = {
    // Builds a left-associative chain, so "a - b - c" becomes ((a - b) - c). Each pair holds the
    // operator and the following operand.
    l.foldLeft(e)((e, p) => saveMeta(new TypeUnsafeBinOp(e, p._2, p._1)))
  }

  def foldBool(e: Expression[Any], l: List[~[String, Expression[Any]]]): Expression[Any] = {
    // && and || get the same precedence and are folded left to right, so "a || b && c" becomes ((a
    // || b) && c).
    l.foldLeft(e)((e,p) => p._1 match {
      case "&&" => saveMeta(new TypeUnsafeBinOp(e, p._2, "&&"))
      case "||" => saveMeta(new TypeUnsafeBinOp(e, p._2, "||"))
    })
  }

  def toAnyVariable[T](p: Parser[(Class[T], String, PossibleValuesDefinition[T])]): Parser[(Class[Any], String, PossibleValuesDefinition[Any])] =
    // An unchecked cast that lets the four typed variable parsers share one alternative in
    // variableDefinition.
    p.asInstanceOf[Parser[(Class[Any], String, PossibleValuesDefinition[Any])]]

  /**
   * A document consists of optional blank lines and optional variable definitions, then one or
   * more rules or facts, then "find" followed by the target identifier. Leaving out the
   * definitions yields an empty list.
   */
  def problemDefinition: Parser[ProblemDefinition] = saveMeta(
    (opt(eols) ~> opt(variableDefinitions) <~ opt(eols)) ~ rules ~ (kwFind ~> identifier) <~ opt(eols) ^^ {
      case vdOpt ~ r ~ i =>
        new ProblemDefinition(vdOpt.getOrElse(List()), r, i)
    }
  )

  /**
   * Each definition ends its line, and blank lines may follow.
   */
  def variableDefinitions: Parser[List[VariableDefinition[Any]]] = saveMeta(
    rep1(variableDefinition <~ eols)
  )

  /**
   * An optional "required" comes first and an optional question text follows as "<- "...". A
   * missing question is stored as null. doubleVariable is tried first, and because each form
   * begins with its own keyword, order does not change which form matches.
   */
  def variableDefinition: Parser[VariableDefinition[Any]] = saveMeta {
    opt(kwRequired) ~ (
      toAnyVariable(doubleVariable) |
      toAnyVariable(intVariable) |
      toAnyVariable(boolVariable) |
      toAnyVariable(enumVariable)) ~ opt("<-" ~> stringConstant) ^^ {
        case rOpt ~ v ~ qOpt => new VariableDefinition(rOpt.isDefined, v._1,
          v._2, v._3, qOpt.getOrElse(null))
      }
  }

  def enumVariable: Parser[(Class[String], String, PossibleValuesDefinition[String])] = saveMeta {
    // Example: enum color = red ("Red") | blue.
    kwEnum ~> identifier ~ ("=" ~> enumEnum) ^^ {
      case b ~ pv => (classOf[String], b, pv)
    }
  }

  def enumEnum: Parser[PossibleValuesDefinition[String]] = saveMeta {
    rep1sep(enumPossibleValue, "|") ^^ {
      case l => new EnumPossibleValues(l)
    }
  }

  def enumPossibleValue: Parser[PossibleValue[String]] = saveMeta {
    identifier ~ opt("(" ~> stringConstant <~ ")") ^^ {
      // Without a parenthesised label, the value's own name is its label.
      case i ~ labelOpt => new PossibleValue(i, labelOpt.getOrElse(i.toString))
    }
  }

  def boolVariable: Parser[(Class[Boolean], String, PossibleValuesDefinition[Boolean])] =
    // Without "=", the labels default to Yes and No. With = "Y" | "N", the first label belongs to
    // true.
    kwBool ~> identifier ~ opt("=" ~> boolEnum) ^^ {
      case b ~ pvOpt => (classOf[Boolean], b, pvOpt.getOrElse(
        new EnumPossibleValues(List(new PossibleValue(true, "Yes"), new PossibleValue(false, "No")))))
    }

  def boolEnum: Parser[PossibleValuesDefinition[Boolean]] = saveMeta {
    (stringConstant <~ "|") ~ stringConstant ^^ {
      case trueLabel ~ falseLabel => new EnumPossibleValues(List(new PossibleValue(true, trueLabel), new PossibleValue(false, falseLabel)))
    }
  }

  def intVariable: Parser[(Class[Int], String, PossibleValuesDefinition[Int])] = saveMeta {
    // Without "=", the possible values are null. A range such as "min: 0 max: 10" is tried before
    // an enumeration.
    kwInt ~> identifier ~ opt("=" ~> (intRange | intEnum)) ^^ {
      case i ~ pvOpt => (classOf[Int], i, pvOpt.getOrElse(null))
    }
  }

  def intRange: Parser[PossibleValuesDefinition[Int]] = saveMeta {
    // Both bounds are tried first, then min alone, then max alone. A missing bound is stored as
    // null, so "max: 5" yields an upper bound only.
    kwMin ~> intNumber ~ (kwMax ~> intNumber) ^^ {
      case min ~ max => new IntRangePossibleValues(min, max)
    } | (kwMin ~> intNumber ^^ {
      case min => new IntRangePossibleValues(min, null)
    }) | (kwMax ~> intNumber ^^ {
      case max => new IntRangePossibleValues(null, max)
    })
  }

  def intEnum: Parser[PossibleValuesDefinition[Int]] = saveMeta {
    rep1sep(intPossibleValue, "|") ^^ {
      case l => new EnumPossibleValues(l)
    }
  }


    protected def intPossibleValue =
        // Example: 1 ("low"). An unlabelled value uses its number as text.
        saveMeta(intNumber ~ opt("(" ~> stringConstant <~ ")") ^^ {
            case i ~ labelOpt =>
                new PossibleValue[Int](i, labelOpt.getOrElse(i.toString))
        })

    protected def doubleVariable = {
        // doubleNumber needs a dot, so bounds and values must be written like "0.0" or "2.".
        kwDouble ~> identifier ~ opt("=" ~> (doubleRange | doubleEnum)) ^^ {
            case i ~ pvOpt =>
                (classOf[Double], i, pvOpt.getOrElse(null))
        }
    }

    protected def doubleRange: Parser[PossibleValuesDefinition[Double]] =
        saveMeta(kwMin ~> doubleNumber ~ (kwMax ~> doubleNumber) ^^ {
            case min ~ max => new DoubleRangePossibleValues(min, max)
        } | kwMin ~> doubleNumber ^^ (new DoubleRangePossibleValues(_, null))
            | kwMax ~> doubleNumber ^^ (new DoubleRangePossibleValues(null, _)))

    protected def doubleEnum: Parser[PossibleValuesDefinition[Double]] =
        saveMeta(rep1sep(doublePossibleValue, "|") ^^ { pvs => new EnumPossibleValues(pvs) })

    protected def doublePossibleValue: Parser[PossibleValue[Double]] =
        saveMeta(doubleNumber ~ opt("(" ~> stringConstant <~ ")") ^^ {
            case d ~ labelOpt => new PossibleValue[Double](d, labelOpt.getOrElse(d.toString))
        })

    /**
     * Top-level PDL rule
     */
    protected def rules: Parser[List[Rule]] = saveMeta(rep1((fact | rule) <~ eols))

    /**
     * Fact in PDL format.
     */
    protected def fact = saveMeta(
        (kwFact ~> opt(identifier) <~ eol) ~ (assignments <~ eol) ~ opt(kwProb ~ eol ~> expr <~ eol) ^^ {
            case optRule ~ a ~ optProb =>
                // A fact's only precondition is the literal true, so its assignments hold
                // unconditionally. Its probability defaults to Double 1.0. The fact keyword stands
                // on its own line, optionally with a name.
                new Rule(optRule.getOrElse(null),
                    List(new ValueExpression(true)),
                    a,
                    optProb.getOrElse(new ValueExpression(1.0)).asInstanceOf[Expression[Double]])
        })

  
  /**
   * "when" and "then" each stand alone on a line, followed by one condition or assignment per
   * line. After the last line's break, rules requires at least one further break, so consecutive
   * rules are separated by a blank line. The default probability is a Double 1 and so passes the
   * Double check on probabilities.
   */
  def rule: Parser[Rule] = 
    saveMeta( opt(kwRule ~> identifier <~ eol) ~ (kwWhen ~eol ~> boolExpressions <~ eol) ~ (kwThen ~eol ~> assignments <~ eol) ~ opt(kwProb ~eol ~> expr  <~ eol) ^^ 
    { case optRule ~ be ~ a ~ optProb => 
      new Rule(optRule.getOrElse(null), be, a, optProb.getOrElse(new ValueExpression[Double](1)).asInstanceOf[Expression[Double]])
    })
  /**
   * rep1sep gives back the final line break when no assignment follows it, leaving that break for
   * the enclosing rule.
   */
  def assignments : Parser[List[AssignmentStatement[Any]]] = saveMeta( rep1sep(assignment, eol))
  
  def boolExpressions : Parser[List[Expression[Boolean]]] = saveMeta( rep1sep(boolExpr, eol))  
    
  // the longer match of the boolean and the plain expression wins
  def assignment : Parser[AssignmentStatement[Any]] =  saveMeta(
        identifier ~ ("=" ~> boolExpr) ^^
    { case i ~ e =>  new AssignmentStatement(new Variable(i, classOf[Any]), e) }
  |||   identifier ~ ("=" ~> expr) ^^
    { case i ~ e =>  new AssignmentStatement(new Variable(i, classOf[Any]), e) })
    
  
  /**
   * Conditions joined by && and || on one line form a single precondition.
   */
  def boolExpr : Parser[Expression[Boolean]] = saveMeta(
    boolTerm ~ rep(("&&" | "||") ~ boolTerm) ^^ 
    { case e ~ l => foldBool(e, l).asInstanceOf[Expression[Boolean]] } )
      
  /**
   * Comparisons are tried first and do not chain, since each side is a plain expr. Parenthesised
   * conditions, fuzzy tests and bare Boolean values follow in that order.
   */
  def boolTerm : Parser[Expression[Boolean]] = saveMeta( 
        expr ~ (">=" | "<=" | ">" | "<" | "==" | "!=") ~ expr ^^ 
    { case e1 ~ op ~ e2 => new TypeUnsafeBinOp(e1, e2, op) }
    | "("~>boolExpr<~")"
    | fuzzyBoolTerm
    | boolValue.asInstanceOf[Parser[Expression[Boolean]]]) 
    
  /**
   * Example: temp ~= linear(/\, 10, 20, 30). The point list may be empty here, and the point count
   * is checked only during type inference.
   */
  def fuzzyBoolTerm : Parser[Expression[Boolean]] =
      (expr <~ "~=") ~ (identifier <~ "(") ~ (fuzzyCurveShape <~ ",") ~ (repsep(expr, ",") <~ ")") ^^
    { case e1 ~ name ~ fcs ~ args => 
      new TypeUnsafeFuzzyBooleanFunc(name, fcs, e1, args) }


  /**
   * One or more forward or back slashes, one per curve segment.
   */
  def fuzzyCurveShape: Parser[String] = "[\\\\/]+".r

  /**
   * kwTrue and kwFalse come before functionCall and identifier. functionCall precedes identifier
   * so that "f(x)" is not read as the variable f. A bare identifier becomes a variable whose type
   * is inferred later.
   */
  def boolValue: Parser[Expression[Any]] = saveMeta(
    kwTrue ^^ { _ => new ValueExpression(true) }
    | kwFalse ^^ { _ => new ValueExpression(false) }
    | functionCall
    | identifier ^^ { x => new VariableExpression(new Variable(x, classOf[Any])) }
    | "!" ~> "(" ~> boolExpr <~ ")" ^^ { b => new TypeUnsafeUnaryOp(b, "!") }
    | "("~>boolExpr<~")"
    | "!"~>boolValue ^^ { b => new TypeUnsafeUnaryOp(b, "!") })

  /**
   * Addition and subtraction at one level, folded left to right.
   */
  def expr: Parser[Expression[Any]] = saveMeta(
    term ~ rep(("+" | "-") ~ term) ^^ { case t ~ l => fold(t, l) })

  /**
   * Multiplication-level operators bind tighter than + and - because term sits beneath expr.
   */
  def term: Parser[Expression[Any]] = saveMeta(
    negFactor ~ rep(("*" | "/" | "%") ~ negFactor) ^^ { case f ~ l => fold(f, l) })

  /**
   * The optional "-" is consumed before factor, so "-3" becomes a negation of 3 rather than the
   * literal -3.
   */
  def negFactor: Parser[Expression[Any]] = saveMeta(
    opt("-") ~ factor ^^ {
      case optNeg ~ f => {
        if (optNeg.isDefined)
          new TypeUnsafeUnaryOp(f, "-")
        else
          f
      }
    })

  /**
   * doubleNumber is tried before intNumber so that "2.5" is not read as 2 followed by ".5".
   */
  def factor: Parser[Expression[Any]] = saveMeta(
    doubleNumber ^^ { d => new ValueExpression(d) }
      | intNumber ^^ { i => new ValueExpression(i) }
      | functionCall
      | identifier ^^ { v => new VariableExpression(new Variable(v, classOf[Any])) }
      | stringConstant ^^ { s => new ValueExpression(s) }
      | "(" ~> expr <~ ")")

  /**
   * Each argument keeps whichever of the Boolean or plain form matches more input, so f(a > 1, b +
   * 2) reads a comparison and a sum.
   */
  def functionCall: Parser[Expression[Any]] = saveMeta(
    identifier ~ ("(" ~> repsep(boolExpr ||| expr, ",") <~ ")") ^^ {
      case name ~ args => new TypeUnsafeFunc(name, args)
    })

  /**
   * A single line break followed by any number of further breaks, spaces or comments. Blank lines
   * are therefore allowed wherever this is used.
   */
  def eols: Parser[String] = {
    eol <~ rep(eol | whiteSpace)
  }
}
