package com.jalvavio.sparky.CaseClasses

/**
 * Common parent of the Wait, Cancel, Stop, DataQuery and Run response classes. It lets them be
 * passed around as one type.
 */
abstract class ProcessResponse()
