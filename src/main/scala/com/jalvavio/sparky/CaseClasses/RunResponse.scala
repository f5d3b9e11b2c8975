package com.jalvavio.sparky.CaseClasses

/**
 * A ProcessResponse pairing a process record with a cluster_full flag.
 */
case class RunResponse(process: ProcessRecord
                       ,
                       cluster_full: Boolean
                     ) extends ProcessResponse
