/*
 * Data class holding the Android status, version string and download URL; only the URL field is
 * read-only.
 */
package com.dallelor.pamu.bean

data class AppVersionBean(
    var status_android: String,
    var version_android: String,
    val downUrl_android: String,
)
