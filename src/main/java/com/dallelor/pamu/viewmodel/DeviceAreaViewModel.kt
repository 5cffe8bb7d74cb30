/*
 * Starts one device-area check as soon as the ViewModel is created and exposes the repository's
 * result and error LiveData to the UI. The nested Factory lets a ViewModelProvider build it with
 * an Application.
 */
package com.dallelor.pamu.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dallelor.pamu.bean.DeviceAreaCheckBean
import kotlinx.coroutines.launch

class DeviceAreaViewModel(application: Application): AndroidViewModel(application) {
    private val repository = DeviceAreaRepository(application)
    /**
     * area and error are the repository's own LiveData objects, not copies, so values posted there
     * reach this ViewModel's observers directly.
     */
    val area: MutableLiveData<DeviceAreaCheckBean> = repository.liveData
    val error: MutableLiveData<String> = repository.errorLiveData

    init {
        checkArea()
    }

    private fun checkArea(){
        // viewModelScope cancels the check if the ViewModel is cleared first.
        viewModelScope.launch {
            repository.checkDeviceArea()
        }
    }

    class Factory(val application: Application) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only this ViewModel class, or one of its supertypes, is served; any other class
            // reaches the throw below.
            if (modelClass.isAssignableFrom(DeviceAreaViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return DeviceAreaViewModel(application) as T
            }
            throw IllegalArgumentException("Unable to construct viewmodel")
        }
    }

}
