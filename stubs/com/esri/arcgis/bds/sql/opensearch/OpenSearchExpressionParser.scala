// Stand-in for the store client library's where-clause parser (com.esri.arcgis.bds.sql.opensearch), written from the
// project's callers: JSqlParser reads the clause and the tree is turned into OpenSearch queries.
package com.esri.arcgis.bds.sql.opensearch

import net.sf.jsqlparser.expression._
import net.sf.jsqlparser.expression.operators.conditional.{AndExpression, OrExpression}
import net.sf.jsqlparser.expression.operators.relational._
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.schema.Column
import org.opensearch.index.query.{MatchNoneQueryBuilder, QueryBuilder, QueryBuilders}

import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.time.{LocalDateTime, ZoneOffset}
import scala.collection.JavaConverters._

class OpenSearchExpressionParser {

  // A field operand: the field name, and whether LOWER()/UPPER() asks for a case-insensitive match
  private case class Field(name: String, caseInsensitive: Boolean)

  /**
   * Parses a where clause into a query. A blank clause gives null (no filter); a constant clause gives
   * match_all when true and match_none when false; a clause that cannot be read throws.
   */
  def parse(where: String): QueryBuilder = {
    if (where == null || where.trim.isEmpty) null
    else toQuery(CCJSqlParserUtil.parseCondExpression(where, false)) // the whole clause must parse
  }

  private def toQuery(expr: Expression): QueryBuilder = expr match {
    case e: AndExpression => QueryBuilders.boolQuery().must(toQuery(e.getLeftExpression)).must(toQuery(e.getRightExpression))
    case e: OrExpression =>
      QueryBuilders.boolQuery().should(toQuery(e.getLeftExpression)).should(toQuery(e.getRightExpression)).minimumShouldMatch(1)
    case e: NotExpression => QueryBuilders.boolQuery().mustNot(toQuery(e.getExpression))
    case e: Parenthesis => toQuery(e.getExpression)
    case e: ParenthesedExpressionList[_] if e.size == 1 => toQuery(e.get(0))
    case e: ComparisonOperator => comparison(e)
    case e: InExpression =>
      val field = toField(e.getLeftExpression)
      val values = e.getRightExpression match {
        case list: ExpressionList[_] => list.asScala.map(v => literal(v)).toList
        case other => unsupported(other)
      }
      val query =
        if (field.caseInsensitive) {
          val bool = QueryBuilders.boolQuery().minimumShouldMatch(1)
          values.foreach(v => bool.should(QueryBuilders.termQuery(field.name, v).caseInsensitive(true)))
          bool
        } else QueryBuilders.termsQuery(field.name, values.asJava)
      negateIf(e.isNot, field, query)
    case e: Between =>
      val field = toField(e.getLeftExpression, ranged = true)
      val query = QueryBuilders.rangeQuery(field.name)
        .gte(literal(e.getBetweenExpressionStart)).lte(literal(e.getBetweenExpressionEnd))
      negateIf(e.isNot, field, query)
    case e: IsNullExpression =>
      val exists = QueryBuilders.existsQuery(toField(e.getLeftExpression).name)
      if (e.isNot) exists else QueryBuilders.boolQuery().mustNot(exists)
    case e: LikeExpression =>
      val field = toField(e.getLeftExpression)
      val pattern = literal(e.getRightExpression) match {
        case s: String => s
        case other => throw new IllegalArgumentException(s"LIKE needs a string pattern: $other")
      }
      val escape = Option(e.getEscape).map(literal(_).toString.head)
      val insensitive = field.caseInsensitive || e.getLikeKeyWord == LikeExpression.KeyWord.ILIKE
      val query = QueryBuilders.wildcardQuery(field.name, wildcard(pattern, escape)).caseInsensitive(insensitive)
      negateIf(e.isNot, field, query)
    case other => unsupported(other)
  }

  private def comparison(e: ComparisonOperator): QueryBuilder = {
    val (left, right) = (e.getLeftExpression, e.getRightExpression)
    if (isLiteral(left) && isLiteral(right)) {
      // constant clause such as 1=1 or 1=0
      if (holds(e.getStringExpression, compare(literal(left), literal(right)))) QueryBuilders.matchAllQuery()
      else new MatchNoneQueryBuilder()
    } else {
      // 5 < field reads as field > 5
      val (fieldExpr, value, op) =
        if (isLiteral(left)) (right, left, flip.getOrElse(e.getStringExpression, e.getStringExpression))
        else (left, right, e.getStringExpression)
      fieldComparison(toField(fieldExpr, ranged = flip.contains(op)), op, literal(value))
    }
  }

  private val flip = Map("<" -> ">", "<=" -> ">=", ">" -> "<", ">=" -> "<=")

  private def fieldComparison(field: Field, op: String, value: AnyRef): QueryBuilder = {
    val name = field.name
    op match {
      case "=" => QueryBuilders.termQuery(name, value).caseInsensitive(field.caseInsensitive)
      case "<>" | "!=" | "^=" => negateIf(true, field, QueryBuilders.termQuery(name, value).caseInsensitive(field.caseInsensitive))
      case "<" => QueryBuilders.rangeQuery(name).lt(value)
      case "<=" => QueryBuilders.rangeQuery(name).lte(value)
      case ">" => QueryBuilders.rangeQuery(name).gt(value)
      case ">=" => QueryBuilders.rangeQuery(name).gte(value)
      case other => throw new IllegalArgumentException(s"Unsupported operator: $other")
    }
  }

  // A negated predicate on a field, as in SQL, matches only rows where the field has a value
  private def negateIf(not: Boolean, field: Field, query: QueryBuilder): QueryBuilder =
    if (not) QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(field.name)).mustNot(query) else query

  private def toField(expr: Expression, ranged: Boolean = false): Field = expr match {
    case c: Column => Field(unquote(c.getFullyQualifiedName), caseInsensitive = false)
    case f: Function if !ranged && Set("LOWER", "UPPER", "LCASE", "UCASE").contains(f.getName.toUpperCase) &&
        f.getParameters != null && f.getParameters.size == 1 =>
      Field(toField(f.getParameters.get(0)).name, caseInsensitive = true)
    case p: Parenthesis => toField(p.getExpression, ranged)
    case other => unsupported(other)
  }

  private def unquote(name: String): String =
    name.split('.').map(_.stripPrefix("\"").stripSuffix("\"").stripPrefix("`").stripSuffix("`")
      .stripPrefix("[").stripSuffix("]")).mkString(".")

  private def isLiteral(expr: Expression): Boolean = expr match {
    case _: LongValue | _: DoubleValue | _: StringValue | _: DateTimeLiteralExpression | _: DateValue | _: TimestampValue => true
    case s: SignedExpression => isLiteral(s.getExpression)
    case p: Parenthesis => isLiteral(p.getExpression)
    case _ => false
  }

  // Numbers as Long/Double, strings as given, DATE and TIMESTAMP literals as epoch milliseconds (UTC)
  private def literal(expr: Expression): AnyRef = expr match {
    case v: LongValue => Long.box(v.getValue)
    case v: DoubleValue => Double.box(v.getValue)
    case v: StringValue => v.getValue.replace("''", "'")
    case v: DateTimeLiteralExpression => v.getType match {
      case DateTimeLiteralExpression.DateTime.DATE => Long.box(timestampMillis(unquoteLiteral(v.getValue)))
      case DateTimeLiteralExpression.DateTime.TIMESTAMP => Long.box(timestampMillis(unquoteLiteral(v.getValue)))
      case _ => unsupported(v)
    }
    case v: DateValue => Long.box(timestampMillis(v.getValue.toString))
    case v: TimestampValue => Long.box(timestampMillis(v.getRawValue))
    case s: SignedExpression => (s.getSign, literal(s.getExpression)) match {
      case ('-', n: java.lang.Long) => Long.box(-n)
      case ('-', n: java.lang.Double) => Double.box(-n)
      case ('+', n: Number) => n
      case _ => unsupported(s)
    }
    case p: Parenthesis => literal(p.getExpression)
    case other => unsupported(other)
  }

  private def unquoteLiteral(s: String): String = s.trim.stripPrefix("'").stripSuffix("'")

  private val timestampFormat = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd[ ][HH:mm[:ss]]")
    .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
    .parseDefaulting(ChronoField.HOUR_OF_DAY, 0).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
    .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).toFormatter

  private def timestampMillis(s: String): Long =
    LocalDateTime.parse(s.trim, timestampFormat).toInstant(ZoneOffset.UTC).toEpochMilli

  private def compare(a: Any, b: Any): Int = (a, b) match {
    case (x: java.lang.Long, y: java.lang.Long) => x.compareTo(y)
    case (x: Number, y: Number) => java.lang.Double.compare(x.doubleValue, y.doubleValue)
    case _ => a.toString.compareTo(b.toString)
  }

  private def holds(op: String, c: Int): Boolean = op match {
    case "=" => c == 0
    case "<>" | "!=" | "^=" => c != 0
    case "<" => c < 0
    case "<=" => c <= 0
    case ">" => c > 0
    case ">=" => c >= 0
    case other => throw new IllegalArgumentException(s"Unsupported operator: $other")
  }

  // SQL LIKE pattern to a wildcard pattern: % -> *, _ -> ?, literal *, ? and \ escaped
  private def wildcard(pattern: String, escape: Option[Char]): String = {
    val sb = new StringBuilder
    var i = 0
    while (i < pattern.length) {
      val c = pattern.charAt(i)
      if (escape.contains(c) && i + 1 < pattern.length) {
        i += 1
        val next = pattern.charAt(i)
        if (next == '*' || next == '?' || next == '\\') sb.append('\\')
        sb.append(next)
      } else c match {
        case '%' => sb.append('*')
        case '_' => sb.append('?')
        case '*' | '?' | '\\' => sb.append('\\').append(c)
        case _ => sb.append(c)
      }
      i += 1
    }
    sb.toString
  }

  private def unsupported(expr: Any): Nothing =
    throw new IllegalArgumentException(s"Unsupported expression in where clause: $expr")
}
