package com.jalvavio.sparky.Utils

trait Logging {
  // Lazy, so a class or trait body that runs before this trait is initialised can still log.
  @transient lazy val logger: org.apache.log4j.Logger = org.apache.log4j.Logger.getLogger(getClass.getName.stripSuffix("$"))
}
