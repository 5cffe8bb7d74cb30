package com.dallelor.pamu

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import com.dallelor.pamu.utils.checkIsT10OrT10M
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.earbuds.Earbuds
import stubs.server.WebServer
import java.io.File
import java.time.Duration

/**
 * Shared set-up of the tests (Robolectric): the stand-in web server and earbuds, the device the app saved, the
 * screens as the app starts them, and the app run for a while.
 */
object TestHost {
    /** The web server's data: a copy of stubs/server that a test may change. */
    private val data = File("target/test-server")

    /** Serves a fresh copy of stubs/server, changed by [change] (e.g. another answer file). */
    @JvmStatic
    @JvmOverloads
    fun serve(change: ((File) -> Unit)? = null) {
        data.deleteRecursively()
        File("stubs/server").copyRecursively(data)
        change?.invoke(data)
        WebServer.start(data)
    }

    /** Bluetooth on, the web server up, the stand-in earbuds installed; their state is in the result. */
    @JvmStatic
    fun earbuds(): Earbuds {
        serve()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        return Earbuds.install(RuntimeEnvironment.getApplication())
    }

    /** Saves the device the screens connect, as the device pickers do: transport 0 BLE, 1 BR/EDR; family by name. */
    @JvmStatic
    fun save(address: String, transport: Int, name: String) {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("GaiaControlPreferences", 0).edit()
            .putString("Device Bluetooth address", address).putInt("Transport type", transport).commit()
        checkIsT10OrT10M(app, name)
    }

    /** The screen created, started and resumed. */
    @JvmStatic
    @JvmOverloads
    fun <T : Activity> launch(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    /** The screen that activity started last, launched. */
    @JvmStatic
    fun next(activity: Activity): Activity {
        val intent = shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /**
     * Runs the app until done() holds (asked once a step), for ms milliseconds at most: real time for its threads (the link, the
     * earbuds, the web server), the same time for its main looper. Returns done().
     */
    @JvmStatic
    @JvmOverloads
    fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        var ok = done()
        while (!ok && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            ok = done()
        }
        return ok
    }

    /** Runs the app until [value] gives something other than null or false, failing after [ms]. */
    fun <T> runUntil(ms: Long = 10000, value: () -> T?): T {
        var found: T? = null
        if (!run(ms) { value()?.takeIf { it != false }?.also { found = it } != null }) throw AssertionError("not reached in $ms ms")
        return found!!
    }
}
