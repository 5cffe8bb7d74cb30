/*
 * Keeps one shared Gson instance for converting objects to and from JSON. gsonToMaps passes a
 * TypeToken so Gson receives a Map<String, T> type.
 */
package com.dallelor.pamu.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private val gson = Gson()

fun getGson() : Gson{
    return gson
}

fun toJson(src : Any) :String{
    return gson.toJson(src)
}

fun <T>fromJson(json : String?,tClass : Class<T>) : T{
    return gson.fromJson(json, tClass)
}

fun <T>gsonToMaps(gsonString: String?): Map<String, T> {
    return gson.fromJson(gsonString, object : TypeToken<Map<String, T>>() {}.type)
}
