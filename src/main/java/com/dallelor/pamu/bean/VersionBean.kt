/*
 * Carries an update's per-language release notes, size, download URL and version, all as non-null
 * strings.
 */
package com.dallelor.pamu.bean

import java.io.Serializable

/**
 * Implementing Serializable allows Java object serialization of instances.
 */
data class VersionBean(
    val updateinfo: String,
    val updateinfo_de: String,
    val updateinfo_ru: String,
    val updateinfo_ko: String,
    val updateinfo_fr: String,
    val updateinfo_es: String,
    val updateinfo_ja: String,
    val updateinfo_zh: String,
    val updateinfo_zh_Hant: String,
    val size: String,
    val downUrl: String,
    val version: String,
) : Serializable
