/*
 * Reads the first locale of the context's configuration and tests or returns its language or
 * script. On API 24 and above this is locales[0]; below that it is the single locale field.
 */
package com.dallelor.pamu.utils

import android.content.Context
import android.os.Build
import java.util.Locale

fun isZh(context: Context): Boolean {
    val locale: Locale = if (Build.VERSION.SDK_INT >= 24) {
        context.resources.configuration.locales[0]
    } else {
        context.resources.configuration.locale
    }
    val language = locale.language
    // Example: language "zh" gives true, and "en" gives false.
    return language.endsWith("zh")
}

fun isHant(context: Context): Boolean {
    val locale: Locale = if (Build.VERSION.SDK_INT >= 24) {
        context.resources.configuration.locales[0]
    } else {
        context.resources.configuration.locale
    }
    val scriptZh = locale.script
    // Locale.script is an empty string when the locale has no script, so zh-TW without a script
    // gives false and zh-Hant-TW gives true.
    return scriptZh.endsWith("Hant")
}

//Chinese　->　zh;　English　->  en
fun language(context: Context): String {
    val locale: Locale = if (Build.VERSION.SDK_INT >= 24) {
        context.resources.configuration.locales[0]
    } else {
        context.resources.configuration.locale
    }
    return locale.language
}
