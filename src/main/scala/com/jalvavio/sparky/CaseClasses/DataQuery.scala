/*
 * A ProcessResponse holding a numeric id and a query string, decoded from "id" and "query".
 */
package com.jalvavio.sparky.CaseClasses

case class DataQuery(id: Int, query: String) extends ProcessResponse
