/*
 * Pairs a JDBC connection URL with its connection Properties in one serializable value.
 */
package com.jalvavio.sparky.CaseClasses

import java.util.Properties

case class JDBCUrlProps(
    url: String,
    properties: Properties
) extends Serializable
