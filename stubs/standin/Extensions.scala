// Stand-in for the SQL forms the Databricks runtime accepts and open-source Spark does not: a session
// extension (spark.sql.extensions) with a parser that reads `USE CATALOG x` as `SET CATALOG x` and drops
// the catalog from a 3-part `ALTER TABLE .. RENAME TO` target, and a rule that runs `TRUNCATE TABLE` on a
// Delta table as `DELETE FROM` it, and one that runs the uncorrelated subqueries of a Delta `DELETE`
// condition first and puts their results in their place (Delta refuses subqueries there), and one that
// lets `ANALYZE TABLE` on a Delta table pass (Delta keeps its size itself). Everything else goes to the
// delegate (Delta's) parser unchanged.
package standin

import org.apache.spark.sql.{SparkSession, SparkSessionExtensions}
import org.apache.spark.sql.catalyst.analysis.ResolvedTable
import org.apache.spark.sql.catalyst.expressions.{Exists, Expression, In, InSubquery, ListQuery, Literal, ScalarSubquery, SubqueryExpression}
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.catalyst.plans.logical.{AnalyzeTable, DeleteFromTable, DeltaDelete, LocalRelation, LogicalPlan, RenameTable, TruncateTable}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}
import org.apache.spark.sql.delta.catalog.DeltaTableV2
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.types.{DataType, StructType}

class Extensions extends (SparkSessionExtensions => Unit) {
  override def apply(extensions: SparkSessionExtensions): Unit = {
    extensions.injectParser((_, delegate) => new Parser(delegate))
    extensions.injectResolutionRule(_ => TruncateDelta)
    extensions.injectResolutionRule(DeleteSubqueries)
    extensions.injectResolutionRule(_ => AnalyzeDelta)
  }
}

class Parser(delegate: ParserInterface) extends ParserInterface {
  private val UseCatalog = """(?is)\s*USE\s+CATALOG\s+(.+?)[\s;]*""".r

  override def parsePlan(sqlText: String): LogicalPlan = sqlText match {
    case UseCatalog(catalog) => delegate.parsePlan(s"SET CATALOG $catalog")
    case _ => delegate.parsePlan(sqlText) match {
      case rename @ RenameTable(_, newName, _) if newName.length == 3 => rename.copy(newName = newName.tail)
      case plan => plan
    }
  }

  override def parseExpression(sqlText: String): Expression = delegate.parseExpression(sqlText)
  override def parseTableIdentifier(sqlText: String): TableIdentifier = delegate.parseTableIdentifier(sqlText)
  override def parseFunctionIdentifier(sqlText: String): FunctionIdentifier = delegate.parseFunctionIdentifier(sqlText)
  override def parseMultipartIdentifier(sqlText: String): Seq[String] = delegate.parseMultipartIdentifier(sqlText)
  override def parseQuery(sqlText: String): LogicalPlan = delegate.parseQuery(sqlText)
  override def parseTableSchema(sqlText: String): StructType = delegate.parseTableSchema(sqlText)
  override def parseDataType(sqlText: String): DataType = delegate.parseDataType(sqlText)
}

object TruncateDelta extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan resolveOperators {
    case TruncateTable(ResolvedTable(catalog, ident, table: DeltaTableV2, _)) =>
      DeleteFromTable(DataSourceV2Relation.create(table, Some(catalog), Some(ident)), Literal.TrueLiteral)
  }
}

object AnalyzeDelta extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan resolveOperators {
    case AnalyzeTable(ResolvedTable(_, _, _: DeltaTableV2, _), _, _) => LocalRelation()
  }
}

case class DeleteSubqueries(session: SparkSession) extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan resolveOperators {
    case delete @ DeltaDelete(_, Some(condition)) if condition.resolved && SubqueryExpression.hasSubquery(condition) =>
      delete.copy(condition = Some(run(condition)))
  }

  private def run(condition: Expression): Expression = condition transform {
    case InSubquery(Seq(value), query: ListQuery) if query.outerAttrs.isEmpty =>
      In(value, rows(query.plan).map(row => Literal(row.get(0, value.dataType), value.dataType)))
    case query: ScalarSubquery if query.outerAttrs.isEmpty =>
      Literal(rows(query.plan).headOption.map(_.get(0, query.dataType)).orNull, query.dataType)
    case query: Exists if query.outerAttrs.isEmpty => Literal(rows(query.plan).nonEmpty)
  }

  private def rows(plan: LogicalPlan) = session.sessionState.executePlan(plan).executedPlan.executeCollect().toSeq
}
