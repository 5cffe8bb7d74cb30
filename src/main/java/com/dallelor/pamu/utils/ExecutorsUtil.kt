/*
 * Runs each submitted task in order on one shared background thread.
 */
package com.dallelor.pamu.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

val executor: ExecutorService = Executors.newSingleThreadExecutor()

fun threadExecute(t: () -> Unit) {
    executor.execute(t)
}
