package com.jalvavio.sparky.CaseClasses

/**
 * A ProcessResponse with an integer duration and a reason, decoded from those two keys.
 */
case class WaitResponse(duration: Int, reason: String) extends ProcessResponse
