/*
 * Holds four schema names and their SQL form 'ore','mineral','alloy','ingot'.
 */
package com.jalvavio.sparky.Utils

object LakeSchema {
    val lakeSchemas = Seq("ore", "mineral","alloy","ingot")
    val lakeSchemasSql = lakeSchemas.map(s => s"'${s}'").mkString(",")
}
