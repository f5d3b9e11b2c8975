/*
 * Reports time since construction in whole milliseconds, truncated: 2,500,000 ns prints "2 ms".
 */
package com.jalvavio.sparky.Utils

class ExecTimer {
    val t0: Long = System.nanoTime()
    def print(time: Long): String = (time - t0) / 1000000 + " ms"
    override def toString:String = {
        print(System.nanoTime())
    }
}
