/*
 * Shared constants: two version-related string keys, an update progress code, ids 0 to 5 for
 * PRIVACY through FAQ, and two loop-model values.
 */
package com.dallelor.pamu.utils

const val VERSION_KEY = "Version"
const val VERSION_BEAN_KEY = "versionBean"

const val UPDATE_PROGRESS = 4

const val PRIVACY = 0
const val DISCLAIMER = 1
const val LICENCE = 2
const val QSG = 3
const val MANUAL = 4
const val FAQ = 5


const val LOOP_MODEL_DEFAULT = 0
const val LOOP_MODEL_ONE = 1
