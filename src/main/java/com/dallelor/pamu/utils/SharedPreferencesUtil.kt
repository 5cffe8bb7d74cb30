/*
 * Stores the saved Bluetooth device map as one JSON string under "Device Bluetooth" in the
 * "GaiaControlPreferences" file. Two booleans each live in their own file: the isT10M flag and the
 * update flag. The save and get overloads take either a Context, which opens that same file, or a
 * SharedPreferences that is already open. A map written by saveDeviceMap is read back by
 * getDeviceMap through the shared Gson.
 */
package com.dallelor.pamu.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.dallelor.pamu.bean.BluetoothBean

const val IST10M = "isT10M"
const val IST10M_KEY = "t10Key"
fun saveDeviceMap(context : Context, map : Map<String, BluetoothBean?>?){
    try {
        val sharedPref : SharedPreferences = context.getSharedPreferences("GaiaControlPreferences"
            ,Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        // When the map is null, nothing is written and the value already stored stays as it is.
        if (map != null){
            editor.putString("Device Bluetooth", toJson(map))
        }
        // apply writes to disk in the background and does not report failure.
        editor.apply()
    }catch (e : Exception){
        e.printStackTrace()
    }
}


fun saveDeviceMap(sp : SharedPreferences, map : Map<String, BluetoothBean?>?){
    try {
        val editor = sp.edit()
        if (map != null){
            editor.putString("Device Bluetooth", toJson(map))
        }
        editor.apply()
    }catch (e : Exception){
        e.printStackTrace()
    }
}


fun getDeviceMap(sharedPref : SharedPreferences) : MutableMap<String,BluetoothBean>?{
    try {
        val mapJson = sharedPref.getString("Device Bluetooth","")
        // A missing or empty value gives a new empty LinkedHashMap. A parse exception gives null,
        // so callers must handle both cases.
        return if (mapJson.isNullOrEmpty()){
            LinkedHashMap()
        }else {
            // The TypeToken gives Gson the full map type, so each JSON object value is read as a
            // BluetoothBean keyed by its string.
            getGson().fromJson(mapJson, object : TypeToken<Map<String, BluetoothBean>>() {}.type)
        }
    }catch (e : Exception){
        e.printStackTrace()
        return null
    }
}

fun getDeviceMap(context: Context) : MutableMap<String,BluetoothBean>?{
    try {
        val sharedPref: SharedPreferences =
            context.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
        val mapJson = sharedPref.getString("Device Bluetooth", "")

        return if (mapJson.isNullOrEmpty()) {
            LinkedHashMap()
        } else {
            getGson().fromJson(mapJson, object : TypeToken<Map<String, BluetoothBean>>() {}.type)
        }
    }catch (e : Exception){
        e.printStackTrace()
        return null
    }
}

fun saveIsOrNotT10M(context: Context,isT10m : Boolean){
    // The file is named by IST10M and the key by IST10M_KEY. A value that was never saved reads
    // back as false.
    val sharedPref = context.getSharedPreferences(IST10M, Context.MODE_PRIVATE)
    val editor = sharedPref.edit()
    editor.putBoolean(IST10M_KEY,isT10m).apply()
}

fun getIsOrNotT10M(context: Context) : Boolean{
    val sharedPref = context.getSharedPreferences(IST10M, Context.MODE_PRIVATE)
    return sharedPref.getBoolean(IST10M_KEY,false)
}

fun setIsUpdate(context : Context,isUpdate : Boolean){
    // The update flag uses its own "IS_UPDATE" file and defaults to false.
    val sharedPref = context.getSharedPreferences("IS_UPDATE", Context.MODE_PRIVATE)
    sharedPref.edit().putBoolean("isUpdate",isUpdate).apply()
}

fun getIsUpdate(context: Context) : Boolean{
    val sharedPref = context.getSharedPreferences("IS_UPDATE",Context.MODE_PRIVATE)
    return sharedPref.getBoolean("isUpdate",false)
}
