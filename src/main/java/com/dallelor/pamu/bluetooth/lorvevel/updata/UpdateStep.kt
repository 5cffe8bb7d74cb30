/*
 * Three update steps, with ordinals 0 to 2 in declaration order.
 */
package com.dallelor.pamu.bluetooth.lorvevel.updata

enum class UpdateStep {
    LastVersion,
    NewVersion,
    Updating
}
