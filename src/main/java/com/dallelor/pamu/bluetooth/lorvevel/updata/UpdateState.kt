/*
 * Source-only annotation holding two Int constants: update is 1, cancel is 2.
 */
package com.dallelor.pamu.bluetooth.lorvevel.updata

@Retention(AnnotationRetention.SOURCE)
annotation class UpdateState {
    companion object{
        const val update: Int = 1
        const val cancel: Int = 2
    }
}
