/*
 * Looks up the device area for the stored Bluetooth address. It sends the address, a product name
 * from getIsOrNotT10M and a region label from the default locale's country through NetService. The
 * reply is posted to liveData, and any exception is posted to errorLiveData as an empty string.
 */
package com.dallelor.pamu.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.dallelor.pamu.bean.DeviceAreaCheckBean
import com.dallelor.pamu.net.HttpClientManager
import com.dallelor.pamu.net.NetService
import com.dallelor.pamu.utils.getIsOrNotT10M
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class DeviceAreaRepository constructor(
    val context: Context,
    val liveData: MutableLiveData<DeviceAreaCheckBean> = MutableLiveData(),
    val errorLiveData: MutableLiveData<String> = MutableLiveData(),
    private val netService: NetService = HttpClientManager.getInstance(null).client.createService(
        NetService::class.java
    ),
) {
    /**
     * Runs entirely on Dispatchers.IO, so the preference read and the network call stay off the
     * caller's thread. postValue hands the results to the main thread for observers.
     */
    suspend fun checkDeviceArea() {
        withContext(Dispatchers.IO){
            val isT10M = getIsOrNotT10M(context)
            val preferences = context.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
            var deviceAddress = preferences.getString("Device Bluetooth address", "")
            val currentCountry = Locale.getDefault().country
            // This is a case-insensitive substring check. For example, country "CN" selects the
            // first label and "US" selects the second.
            val deviceLocation = if (currentCountry.contains("cn", true)) "中国大陆" else "非中国大陆"
            val product = if (isT10M) "T10M" else "T10"

            // When no address is stored, no request is made and neither LiveData is posted.
            if (!deviceAddress.isNullOrEmpty()) {
                try {
                    // The colons are stripped before sending, so "AA:BB:CC:DD:EE:FF" becomes
                    // "AABBCCDDEEFF".
                    val deviceAddressWithoutColon = deviceAddress.replace(":", "")
                    val data = netService.checkDeviceArea(product, deviceAddressWithoutColon, deviceLocation)
                    liveData.postValue(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Observers learn only that the call failed; the exception itself is just
                    // printed.
                    errorLiveData.postValue("")
                }
            }
        }



    }
}
