/*
 * Blocks the caller for up to the given milliseconds, unless another thread calls cancelWait to
 * complete the shared promise and end the wait early.
 */
package com.jalvavio.sparky.Utils

import com.jalvavio.sparky.Main

import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{Await, Promise}
import scala.concurrent.duration._

object Wait {

  private val promise: AtomicReference[Promise[Unit]] = new AtomicReference[Promise[Unit]]()

  def startWait(duration: Int): Unit = {
    try {
      // A fresh promise per call means a cancel only ends the current wait.
      promise.set(Promise[Unit]())
      Await.result(promise.get.future, duration.millisecond)
    } catch {
      // Running out the full duration is the normal outcome.
      case toe: TimeoutException =>
      case e: Exception => Main.logger.error(s"Error $e while waiting for $duration")
    }
  }

  def cancelWait(): Unit = {
    promise.get().trySuccess(())
  }
}
