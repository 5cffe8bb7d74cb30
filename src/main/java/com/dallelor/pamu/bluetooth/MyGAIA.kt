/*
 * GAIA command identifiers shared by this package's managers; each get command is its set command
 * plus 0x80, e.g. 0x0230 and 0x02B0.
 */
package com.dallelor.pamu.bluetooth

const val COMMAND_SET_KEYBOARD_SETING = 0x0230

const val COMMAND_GET_KEYBOARD_SETED = 0x02B0

const val COMMAND_SET_ANC_MODEL = 0x0231

const val COMMAND_GET_ANC_MODEL = 0x02B1

const val COMMAND_SET_ANC_GAIN_VALUE = 0x0232

const val COMMAND_GET_ANC_GAIN_VALUE = 0x02B2

const val COMMAND_WRITE_ANC_GAIN_VALUE = 0x0233

const val MUTE_FF = 0x0234

const val MUTE_FB = 0x0235

const val COMMAND_SET_ANC_LOOP = 0x0236

const val COMMAND_GET_ANC_LOOP = 0x02B6

const val COMMAND_GET_TEMP = 0x02B7

// GET
const val COMMAND_GET_API_VERSION = 0x0300

const val COMMAND_APP_VERSION = 0x0304

const val CONFIG_VERSION = 0x02B3

const val FIRMWARE_VERSION = 0x02B4

/**
 * InfoGaiaManager sends this for left and right battery levels.
 */
const val COMMAND_GET_BATTERY_PERCENT = 0x02B5
