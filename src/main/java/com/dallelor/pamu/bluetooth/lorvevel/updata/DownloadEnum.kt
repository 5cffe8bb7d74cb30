/*
 * Three download states; ordinals follow declaration order, DOWNLOADING first.
 */
package com.dallelor.pamu.bluetooth.lorvevel.updata

enum class DownloadEnum {
    DOWNLOADING,
    DOWNLOADED,
    DOWNLOADERRORS
}
