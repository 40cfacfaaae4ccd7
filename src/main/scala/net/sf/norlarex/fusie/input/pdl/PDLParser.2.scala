package net.sf.norlarex.fusie.input.pdl

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.parsing.combinator.JavaTokenParsers
import net.sf.norlarex.fusie.input.variables.{PossibleValuesDefinition, VariableDefinition}
import net.sf.norlarex.fusie.input.ast.operations._
import net.sf.norlarex.fusie.core.expressions.{F1ExpressionFactory, Expression, VariableExpression, F2ExpressionFactory}
import net.sf.norlarex.fusie.core._
import net.sf.norlarex.fusie.core.statements.AssignmentStatement
import net.sf.norlarex.fusie.input.exceptions._
import net.sf.norlarex.fusie.input.ProblemDefinition

class PDLParser extends JavaTokenParsers {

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
    // This is an unchecked cast. It relies on the class returned by twoSameClass or the signature
    // having been matched first.
    def toExpression[T](e: Expression[_]): Expression[T] = e.asInstanceOf[Expression[T]]
    try {
      op.getOperation match {
        case "+" => {
          val s = twoIntOrTwoDouble(childSignatures)
          s._1 match {
            case c if c == classOf[Int] => (classOf[Int], F2ExpressionFactory.plus(toExpression[Int](s._2), toExpression[Int](s._3)))
            case _ => (classOf[Double], F2ExpressionFactory.plus(toExpression[Double](s._2), toExpression[Double](s._3)))
          }
        }
        // Unary and binary minus share the "-" token, so they are told apart by the node type
        // rather than by the operator string.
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
            // Int operands use integralDiv, while mixed or Double operands are cast to Double and
            // use div.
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
        case "==" => {
          val s = twoSameClass(childSignatures)
          s._1 match {
            // With the default class set, Int == Double casts both sides to Double and compares
            // with eqDouble. All other equal-class pairs use generic eq.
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
        case "&&" => {
          val s = twoSameClass(childSignatures, collection.Set(classOf[Boolean]))
          (s._1, F2ExpressionFactory.and(toExpression[Boolean](s._2), toExpression[Boolean](s._3)))
        }
        case "||" => {
          val s = twoSameClass(childSignatures, collection.Set(classOf[Boolean]))
          (s._1, F2ExpressionFactory.or(toExpression[Boolean](s._2), toExpression[Boolean](s._3)))
        }
        case "!" => {
          validateSignatureSize(childSignatures, 1)
          val s = childSignatures(0)
          (s._1, F1ExpressionFactory.not(toExpression[Boolean](s._2)))
        }
        case _ =>  throw new InternalParsingError("Unknown operation " + op)
      }
    } catch {
      // Rewraps the type error with this operation's position and text. Only TypeMismatchException
      // is wrapped; InternalParsingError passes through unchanged.
      case tme: TypeMismatchException => throw new TypeMismatchException("Type error while processing operation " +
        objMetaToString(op) + ": " + tme.getMessage)
    }

  }

  /**
   * Validates that both of signatures have type Int or Double. If one of it have type Int and another
   * have type double, then appends cast operation to expression with Int type.
   */
  def twoIntOrTwoDouble(signatures: Array[(Class[_], Expression[_])]): (Class[_], Expression[_], Expression[_]) = {
    twoSameClass(signatures, collection.Set(classOf[Int],classOf[Double]))
  }

  /**
  * Validates that both of signatures have same class type and class is belonged to classes set.
  * If this classes are different, then try cast to double type.
  */
  def twoSameClass(signatures: Array[(Class[_], Expression[_])],
                   classes: collection.Set[Class[_]] = collection.Set(classOf[Int], classOf[Double], classOf[Boolean], classOf[String]))
  : (Class[_], Expression[_], Expression[_]) = {
    validateSignatureSize(signatures, 2)

    val c1 = signatures(0)._1
    val e1 = signatures(0)._2
    val c2 = signatures(1)._1
    val e2 = signatures(1)._2

    val doubleClass = classOf[Double]
    // Identical classes that are in the allowed set pass through unchanged. Any other combination
    // falls through to the Double cast below, and cast decides whether that cast is possible.
    if (c1 == c2) {
      if(classes.contains(c1)) {
        return (c1, e1, e2)
      }
    }

    // When Double is not allowed, as for && and ||, a mismatch is reported here instead of being
    // cast.
    if (!classes.contains(doubleClass)) {
      throw new TypeMismatchException("Both types of expressions " +
        objectsToString(signatures.map(s => s._2).toList, ", ") +
        " should be one of " + classes)
    }

    // Both sides are cast to Double, not just the Int one. For example, Int 2 with Double 0.5
    // yields (Double, cast(2), cast(0.5)).
    val castedExpr1 = cast(e1, c1, doubleClass)
    val castedExpr2 = cast(e2, c2, doubleClass)
    (doubleClass, castedExpr1, castedExpr2)
  }

  def validateSignatureSize(signatures: Array[(Class[_], Expression[_])], expectedSize: Int): Unit = {
    if (signatures.size != expectedSize) {
      throw new InternalParsingError("Expected signatures size is " +
        expectedSize + " but was " + signatures.size)
    }
  }

  def validateUndefinedVariables(pd: ProblemDefinition) {
    val allVariables = pd.getAllVariables.map(v => v.varName)
    val definedVarNames = new mutable.HashSet[String]()

    pd.variableDefinitions.foreach(vd => definedVarNames += vd.name)

    // A name counts as defined if it has a definition or if any rule assigns to it.
    pd.rules.foreach(r => definedVarNames ++= r.collectAssignedVariables.map(v => v.varName))

    val notDefinedVarNames = allVariables.filter(v => !definedVarNames.contains(v))
    if (!notDefinedVarNames.isEmpty) {
      val notDefinedVariables = new ListBuffer[Variable[_]]()
      // Every occurrence of an undefined name in the rules is listed, not just one per name.
      pd.rules.foreach(r => notDefinedVariables ++=
        r.collectAllVariables.filter(v => notDefinedVarNames.contains(v.varName)))

      throw new NotDefinedVariablesException(notDefinedVarNames.toSet, "Variables not defined: \n" +
        objectsToString(notDefinedVariables.toList))
    }
  }

  def validateNoConflictedVariableDefinitions(pd: ProblemDefinition) {
    val varNames = new mutable.HashSet[String]
    val conflictedDefinitions = new ListBuffer[VariableDefinition[_]]
    pd.variableDefinitions.foreach(vd => {
      // The first definition of a name is kept, and every later one with the same name is reported
      // as a conflict.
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

  def validateNoTypeConflictWithDefinedVariables(pd: ProblemDefinition) {
    val varDefinitionsMap = pd.getDefinitionsMap

    var conflictedVariables = new ListBuffer[Variable[_]]

    // A use conflicts only when its declared class cannot hold the defined type. Uses whose type
    // is not defined are skipped.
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

  def validateNoTypeConflictsForVariables(pd: ProblemDefinition) {
    val conflictedVariablesSet = new mutable.HashSet[String]()
    val sb = new mutable.StringBuilder()
    pd.getAllVariablesWithAssigned.filter(pd.variableWithDefinedTypeP).groupBy(v => v.varName).foreach {
      case (varName, variables) =>  {
          // Each variable use is checked against every other use of the same name in both
          // directions, so any two uses whose classes are not mutually assignable count as a
          // conflict. In practice this means all uses must share one class.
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

  def validateNoDefinedVariablesInConclusions(pd: ProblemDefinition) {
    val definitionsMap = pd.getDefinitionsMap
    val conclusions = pd.getAllConclusions
    // Variables that have user definitions must not be assigned in conclusions.
    val conclusionsInDefinitions = conclusions.filter(as => definitionsMap.contains(as.variable.varName))
    if (!conclusionsInDefinitions.isEmpty) {
      throw new DefinedVariablesInConclusionsException(conclusionsInDefinitions.map(_.variable.varName).toSet,
        "Detected assignments to defined user variables:\n" + objectsToString(conclusionsInDefinitions))
    }
  }

  protected def objectsToString(objects: List[_ <: AnyRef], separator:String = "\n"): String = {
    joinStrings(objects.map(o => objMetaToString(o)), separator)
  }

  protected def objectsPositionsToString(objects: List[_ <: AnyRef]): String = {
    joinStrings(objects.map(o => objPositionToString(o)), ", ")
  }

  protected def objMetaToString(obj: AnyRef): String = {
    if (textRepresentation.contains(obj)) {
      val txt = textRepresentation(obj)
      objPositionToString(obj) + " " + txt
    } else {
      // This fallback covers objects that never passed through saveMeta, for example expressions
      // built during type inference.
      return "Provided object: " + obj
    }
  }

  protected def objPositionToString(obj: AnyRef): String = {
    val pos = positions(obj)
    return "[line: " + pos.line + ", col:" + pos.column + "]"
  }

  def joinStrings(strings: List[String], delimiter: String): String = {
    // The list must be non-empty, because head throws on an empty List. The callers only join
    // after checking that their lists are non-empty.
    strings.tail.foldLeft(strings.head)(_ + delimiter + _)
  }

  /**
   * Records where and what text each parsed node came from, so that error messages can point to
   * the source. The position is the start of the input before parsing, and the text is the
   * consumed span, trimmed.
   */
  def saveMeta[T <: AnyRef](p: => Parser[T]): Parser[T] = Parser{ in =>
    p(in) match {
      case Success(t, in1) => {
        positions(t) = in.pos
        textRepresentation(t) = in.source.subSequence(in.offset, in1.offset).toString.trim

        var v: Variable[_] = null
        t match {
          case ve:VariableExpression[_] => v = ve.variable
          case as:AssignmentStatement[_] => v = as.variable
          case _ =>
        }

        // The text and position are copied onto the Variable itself, because the validators report
        // Variables collected from rules, not the surrounding expressions.
        if (v != null) {
          positions(v) = positions(t)
          textRepresentation(v) = textRepresentation(t)
        }

        Success(t, in1)
      }
      case ns: NoSuccess => ns
    }
  }

  def saveMeta[T](expr: Expression[T]): Expression[T] = {
    expr match {
      // A binary node takes its position from its first operand. Its text is the operands joined
      // by the operator without spaces, so "a + b" becomes "a+b". Both operands must already have
      // metadata.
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
    // This is a left fold, so a - b - c becomes ((a-b)-c). Each intermediate node gets metadata
    // before it becomes the left operand of the next step.
    l.foldLeft(e)((e, p) => saveMeta(new TypeUnsafeBinOp(e, p._2, p._1)))
  }

  def foldBool(e: Expression[Any], l: List[~[String, Expression[Any]]]): Expression[Any] = {
    // Only && and || are accepted here; any other operator string raises MatchError.
    l.foldLeft(e)((e,p) => p._1 match {
      case "&&" => saveMeta(new TypeUnsafeBinOp(e, p._2, "&&"))
      case "||" => saveMeta(new TypeUnsafeBinOp(e, p._2, "||"))
    })
  }

  /**
   * Because of erasure, this cast does nothing at runtime; it only widens the static type.
   */
  def toAnyVariable[T](p: Parser[(Class[T], String, PossibleValuesDefinition[T])]): Parser[(Class[Any], String, PossibleValuesDefinition[Any])] =
    p.asInstanceOf[Parser[(Class[Any], String, PossibleValuesDefinition[Any])]]

  def problemDefinition: Parser[ProblemDefinition] = saveMeta(
    (opt(eols) ~> opt(variableDefinitions) <~ opt(eols)) ~ rules ~ (kwFind ~> identifier) <~ opt(eols) ^^ {
      case vdOpt ~ r ~ i =>
        // When there is no definitions block, an empty list is used.
        new ProblemDefinition(vdOpt.getOrElse(List()), r, i)
    }
  )

  /**
   * rep1 requires at least one definition, and each one must end with line breaks. An empty block
   * is handled by opt in problemDefinition.
   */
  def variableDefinitions: Parser[List[VariableDefinition[Any]]] = saveMeta(
    rep1(variableDefinition <~ eols)
  )

}
