package net.sf.norlarex.fusie.input.pdl

import scala.util.parsing.combinator._
import net.sf.norlarex.fusie.input.variables._

class PDLParser extends JavaTokenParsers {
  def variableDefinition: Parser[VariableDefinition[Any]] = saveMeta {
    opt(kwRequired) ~ (
      toAnyVariable(doubleVariable) |
      toAnyVariable(intVariable) |
      toAnyVariable(boolVariable) |
      toAnyVariable(enumVariable)) ~ opt("<-" ~> stringConstant) ^^ {
        // Absence of the "<-" string yields null, not an empty string.
        case rOpt ~ v ~ qOpt => new VariableDefinition(rOpt.isDefined, v._1,
          v._2, v._3, qOpt.getOrElse(null))
      }
  }

  def enumVariable: Parser[(Class[String], String, PossibleValuesDefinition[String])] = saveMeta {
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
      // Without a parenthesised label, the identifier doubles as its label.
      case i ~ labelOpt => new PossibleValue(i, labelOpt.getOrElse(i.toString))
    }
  }

  def boolVariable: Parser[(Class[Boolean], String, PossibleValuesDefinition[Boolean])] =
    kwBool ~> identifier ~ opt("=" ~> boolEnum) ^^ {
      // Without "=", the labels default to "Yes" for true and "No" for false.
      case b ~ pvOpt => (classOf[Boolean], b, pvOpt.getOrElse(
        new EnumPossibleValues(List(new PossibleValue(true, "Yes"), new PossibleValue(false, "No")))))
    }

  def boolEnum: Parser[PossibleValuesDefinition[Boolean]] = saveMeta {
    (stringConstant <~ "|") ~ stringConstant ^^ {
      case trueLabel ~ falseLabel => new EnumPossibleValues(List(new PossibleValue(true, trueLabel), new PossibleValue(false, falseLabel)))
    }
  }

  def intVariable: Parser[(Class[Int], String, PossibleValuesDefinition[Int])] = saveMeta {
    kwInt ~> identifier ~ opt("=" ~> (intRange | intEnum)) ^^ {
      // No "=" clause leaves the possible values null.
      case i ~ pvOpt => (classOf[Int], i, pvOpt.getOrElse(null))
    }
  }

  def intRange: Parser[PossibleValuesDefinition[Int]] = saveMeta {
    // Min-and-max must be tried before min alone: otherwise "min 1 max 5" matches just "min 1" and
    // leaves "max 5" unparsed. A missing bound becomes null.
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
}
