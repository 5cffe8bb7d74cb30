package com.dallelor.pamu

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.server.WebServer
import java.io.File
import java.time.Duration

/**
 * Runs the app as the start does: the stand-in web server, and real time for the app's own threads with the same
 * time passing on its main looper.
 */
object TestHost {

    /** Serves stubs/server, or a copy of it changed by [change] (e.g. another answer file). */
    fun serve(change: ((File) -> Unit)? = null) {
        WebServer.stop()
        var data = File("stubs/server")
        if (change != null) {
            val copy = kotlin.io.path.createTempDirectory("server").toFile()
            data.copyRecursively(copy)
            change(copy)
            data = copy
        }
        WebServer.start(data)
    }

    fun runFor(ms: Long) {
        repeat((ms / 20).toInt()) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Runs the app until [done] holds, failing after [ms]. */
    fun <T> runUntil(ms: Long = 10000, done: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            done()?.takeIf { it != false }?.let { return it }
            runFor(20)
        }
        throw AssertionError("not reached in $ms ms")
    }
}
