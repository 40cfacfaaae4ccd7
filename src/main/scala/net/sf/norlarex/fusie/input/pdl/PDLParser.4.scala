package net.sf.norlarex.fusie.input.pdl

import scala.util.parsing.combinator.JavaTokenParsers
import net.sf.norlarex.fusie.core.expressions._
import net.sf.norlarex.fusie.input.variables.PossibleValue
import net.sf.norlarex.fusie.core.Rule
import net.sf.norlarex.fusie.input.variables.EnumPossibleValues
import net.sf.norlarex.fusie.input.variables.DoubleRangePossibleValues
import net.sf.norlarex.fusie.input.variables.PossibleValuesDefinition

/**
 * Parser for PDL language.
 */
class PDLParser extends JavaTokenParsers {

    protected def intPossibleValue =
        saveMeta(intNumber ~ opt("(" ~> stringConstant <~ ")") ^^ {
            case i ~ labelOpt =>
                // A missing label falls back to the number's text, so 3 is labelled "3".
                new PossibleValue[Int](i, labelOpt.getOrElse(i.toString))
        })

    protected def doubleVariable = {
        // Without "=", the possible-values definition is null.
        kwDouble ~> identifier ~ opt("=" ~> (doubleRange | doubleEnum)) ^^ {
            case i ~ pvOpt =>
                (classOf[Double], i, pvOpt.getOrElse(null))
        }
    }

    /**
     * Full min-max form must be tried first; otherwise the min-only branch would match and leave
     * "max ..." unparsed. A missing bound is null.
     */
    protected def doubleRange: Parser[PossibleValuesDefinition[Double]] =
        saveMeta(kwMin ~> doubleNumber ~ (kwMax ~> doubleNumber) ^^ {
            case min ~ max => new DoubleRangePossibleValues(min, max)
        } | kwMin ~> doubleNumber ^^ new DoubleRangePossibleValues(_, null)
            | kwMax ~> doubleNumber ^^ new DoubleRangePossibleValues(null, _))

    protected def doubleEnum: Parser[PossibleValuesDefinition[Double]] =
        // At least one value is required, separated by "|".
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
                // A fact is a rule whose condition is always true. Its name is null when omitted,
                // and its probability defaults to 1.0.
                new Rule(optRule.getOrElse(null),
                    List(new ValueExpression(true)),
                    a,
                    optProb.getOrElse(new ValueExpression(1.0)))
        })

}
