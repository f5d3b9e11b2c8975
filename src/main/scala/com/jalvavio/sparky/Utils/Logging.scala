package com.jalvavio.sparky.Utils

trait Logging {
  // Lazy: ProcessExecution's body logs before the traits after it are initialised.
  @transient lazy val logger: org.apache.log4j.Logger = org.apache.log4j.Logger.getLogger(getClass.getName.stripSuffix("$"))
}
