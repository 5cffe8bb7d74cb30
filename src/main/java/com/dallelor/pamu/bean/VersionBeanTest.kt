/*
 * Pairs an array of firm names with a single download URL.
 */
package com.dallelor.pamu.bean

data class VersionBeanTest(val firmName: Array<String>,val downLoadUrl: String)
