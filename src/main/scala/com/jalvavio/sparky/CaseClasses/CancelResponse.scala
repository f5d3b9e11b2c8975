/*
 * A ProcessResponse carrying the list of process entries to cancel, decoded from the
 * "process_list" key.
 */
package com.jalvavio.sparky.CaseClasses

case class CancelResponse(process_list:Seq[CancelProcess]) extends ProcessResponse()
