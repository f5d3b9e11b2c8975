package com.jalvavio.sparky.CaseClasses

/**
 * A ProcessResponse carrying only a reason text, decoded from "reason".
 */
case class StopResponse(reason: String) extends  ProcessResponse
