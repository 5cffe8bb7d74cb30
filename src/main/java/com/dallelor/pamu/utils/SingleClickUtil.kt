/*
 * Filters repeat clicks using global state: the same id clicked again within 800 ms is rejected,
 * and a different id is always accepted.
 */
package com.dallelor.pamu.utils

var lastClickTime : Long = 0
var lastBtnId = -99
fun isSingleClick(nowId : Int) : Boolean{
    var isSingle = true
    val nowTime = System.currentTimeMillis()
    if (lastBtnId == nowId){
        // A rejected click does not move lastClickTime. Example: clicks at 1000 and 1500 ms give
        // false, and a click at 1900 ms gives true because 900 > 800.
        isSingle = if (nowTime - lastClickTime > 800){
            lastClickTime = nowTime
            true
        }else
            false
    }else{
        isSingle = true
        lastBtnId = nowId
        lastClickTime = nowTime
    }
    return isSingle
}
