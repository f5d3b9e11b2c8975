/*
 * Defines a field-less ProcessResponse case; every instance is equal to every other.
 */
package com.jalvavio.sparky.CaseClasses

case class SkipResponse() extends ProcessResponse
