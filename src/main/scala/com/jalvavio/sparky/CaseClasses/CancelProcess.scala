/*
 * A cancellation entry pairing a numeric process id with a user id string.
 */
package com.jalvavio.sparky.CaseClasses

case class CancelProcess(process_id: Int, user_id:String)
