/*
 * Pairs a fixed setting name with a mutable isOpen flag that can be toggled.
 */
package com.dallelor.pamu.bean

data class OtherSettingBean(val name: String, var isOpen: Boolean)
