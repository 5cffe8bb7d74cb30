/*
 * Caches the battery level of the left and right sides as steps of ten and maps each step to a
 * progress drawable. checkNeedChange rounds a raw percentage up to its step, stores it and reports
 * whether the shown step changed; getDrawableId(isLeft) reads the stored step to pick the image. A
 * value of -1 means no reading yet, so the first reading always reports a change, and
 * resetBatteryValue restores that state. The values live in the companion object and are shared by
 * every caller in the process.
 */
package com.dallelor.pamu.bluetooth

import com.dallelor.pamu.R

class BatteryUtil {
    companion object {
        private const val ZERO = 0
        private const val ONE = 10
        private const val TWO = 20
        private const val THREE = 30
        private const val FOUR = 40
        private const val FIVE = 50
        private const val SIX = 60
        private const val SEVEN = 70
        private const val EIGHT = 80
        private const val NIGHT = 90
        private const val TEN = 100
        private const val GAIA_FEATURES_KEY = "GAIA_FEATURES"

        /**
         * -1 is the no-reading marker; getValue never returns it.
         */
        var currentPowerLeft = -1
        var currentPowerRight = -1

        /**
         * Before any reading the stored -1 falls to the else branch and gives the empty image.
         */
        fun getDrawableId(isLeft: Boolean): Int {
            var currentPower = if (isLeft) {
                currentPowerLeft
            } else {
                currentPowerRight
            }
            return getDrawableId(currentPower)
        }

        /**
         * Example: a stored 60 with power 57 rounds to 60 and returns false; power 61 rounds to
         * 70, is stored and returns true.
         */
        fun checkNeedChange(power: Int, isLeft: Boolean): Boolean {
            var currentPower = if (isLeft) {
                currentPowerLeft
            } else {
                currentPowerRight
            }
            if (currentPower == -1) {
                if (isLeft) {
                    currentPowerLeft = getValue(power)
                } else {
                    currentPowerRight = getValue(power)
                }
                return true
            }
            val newValue = getValue(power)
            if (newValue != currentPower) {
                if (isLeft) {
                    currentPowerLeft = newValue
                } else {
                    currentPowerRight = newValue
                }
                return true
            }
            return false
        }


        fun resetBatteryValue() {
            currentPowerLeft = -1
            currentPowerRight = -1
        }

        private fun getDrawableId(power: Int): Int {
            // Only exact multiples of ten from 0 to 100 match; any other value shows the empty
            // image.
            return when (power) {
                0 -> {
                    R.drawable.progressbar_power0
                }
                10 -> {
                    R.drawable.progressbar_power10
                }
                20 -> {
                    R.drawable.progressbar_power20
                }
                30 -> {
                    R.drawable.progressbar_power30
                }
                40 -> {
                    R.drawable.progressbar_power40
                }
                50 -> {
                    R.drawable.progressbar_power50
                }
                60 -> {
                    R.drawable.progressbar_power60
                }
                70 -> {
                    R.drawable.progressbar_power70
                }
                80 -> {
                    R.drawable.progressbar_power80
                }
                90 -> {
                    R.drawable.progressbar_power90
                }
                100 -> {
                    R.drawable.progressbar_power100
                }
                else -> {
                    R.drawable.progressbar_power0
                }
            }
        }

        /**
         * Rounds up to the next multiple of ten: 1 gives 10, 95 gives 100; zero, negative values
         * and anything above 100 give 0.
         */
        private fun getValue(power: Int): Int {
            return when {
                power in 1..10 -> {
                    10
                }
                power in 11..20 -> {
                    20
                }
                power in 21..30 -> {
                    30
                }
                power in 31..40 -> {
                    40
                }
                power in 41..50 -> {
                    50
                }
                power in 51..60 -> {
                    60
                }
                power in 61..70 -> {
                    70
                }
                power in 71..80 -> {
                    80
                }
                power in 81..90 -> {
                    90
                }
                power in 91..100 -> {
                    100
                }
                else -> {
                    0
                }
            }
        }

    }
}
