/*
 * Lists Bluetooth devices that are already paired and whose names match one of two fixed
 * substrings, and lets the user pick one to connect to. On resume and on pull-to-refresh the list
 * adapter is reset and refilled from the Bluetooth adapter's bonded set, so there is no active
 * discovery here, and stopScan only ends the refresh spinner. Pressing the connect button saves
 * the selection's transport type and address to shared preferences and adds it to the saved device
 * map. It then passes the resulting BluetoothBean to DeviceConnectActivity and finishes.
 */
package com.dallelor.pamu.ui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.edit
import androidx.recyclerview.widget.LinearLayoutManager

import com.dallelor.pamu.R
import com.dallelor.pamu.adapter.DevicesListAdapter
import com.dallelor.pamu.bean.BluetoothBean
import com.dallelor.pamu.utils.checkIsT10OrT10M
import com.dallelor.pamu.utils.getDeviceMap
import com.dallelor.pamu.utils.isSingleClick
import com.dallelor.pamu.utils.setStatusbarTrance
import com.dallelor.pamu.utils.showToastShort
import com.dallelor.pamu.utils.toJson
import kotlinx.android.synthetic.main.activity_add_device.*

class DeviceScanActivity : BluetoothActivity(), DevicesListAdapter.IDevicesListAdapterListener, View.OnClickListener {

    private val TAG = "AddDeviceActivity"
    private var mDevicesListAdapter: DevicesListAdapter? = null
    // Only saveSelectedDevice sets this, and only when getDeviceMap returns a map. It is the extra
    // handed to DeviceConnectActivity.
    private var bean: BluetoothBean? = null


    /**
     * init recyclerview
     * */
    private fun initRecycleList() {
        //set the layout of recyclerview to RecyclerView's LinearLayoutManager
        val layout = LinearLayoutManager(this)
        rv_devices_list.layoutManager = layout

        //Devices list adapter
        mDevicesListAdapter = DevicesListAdapter(this)

        //Set the adapter for the recyclerview
        rv_devices_list.adapter = mDevicesListAdapter
    }

    private fun initEvent() {
        refresh_layout.setOnRefreshListener {
            // Resetting before the refill means each refresh starts over from the current bonded
            // set.
            mDevicesListAdapter?.reset()
            getBondedBlue()
        }


        connect_btn.setOnClickListener(this)
    }


    // Returns true only when the list has a selection, after saving it. With no selection nothing
    // is written.
    private fun saveSelectedDevice(): Boolean {

        val selectedItem = mDevicesListAdapter?.selectedItem

        if (selectedItem != null) {

            val profile: Int
            // The stored transport value comes from the device type: LE gives 0, dual-mode and
            // classic both give 1, and any other type gives -1.
            when (selectedItem.type) {
                BluetoothDevice.DEVICE_TYPE_LE -> profile = 0
                BluetoothDevice.DEVICE_TYPE_DUAL -> profile = 1
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> profile = 1
                else -> profile = -1
            }

            this.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE).apply {
                // The androidx edit block applies all the puts below together when the block
                // returns.
                edit {
                    putInt("Transport type", profile)
                    putString("Device Bluetooth address", selectedItem.address)
                    // The saved map is keyed by address, so picking the same device again replaces
                    // its entry instead of adding a second one.
                    val map = getDeviceMap(this@apply)
                    if (null != map) {
                        bean = BluetoothBean(selectedItem.address, selectedItem.name, profile, false)
                        map[selectedItem.address] = bean!!
                        putString("Device Bluetooth", toJson(map))
                    }
                }
            }
            val name = selectedItem.name
            checkIsT10OrT10M(this@DeviceScanActivity.applicationContext, name)
            return true

        } else {
            return false
        }
    }

    private fun initTitle() {
        backLeft.setOnClickListener(this)
        title_left.text = getString(R.string.add_device)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        setStatusbarTrance(window, false)
        initEvent()
        initTitle()
        initRecycleList()
    }

    override fun onClick(v: View?) {
        if (null != v && isSingleClick(v.id)) {
            when (v) {
                backLeft -> {
                    onBackPressed()
                }
                connect_btn -> {
                    stopScan()
                    // When nothing is selected this returns false, so a toast asks for a selection
                    // and the screen stays open.
                    if (saveSelectedDevice()) {
                        var connectIntent = Intent(this, DeviceConnectActivity::class.java)
                        connectIntent.putExtra("bean", bean)
                        startActivity(connectIntent)
                        finish()
                    } else {
                        showToastShort(this@DeviceScanActivity, getString(R.string.please_select_device))
                    }
                }

            }
        }
    }

    override fun getContext(): Context {
        return this
    }

    override fun onItemSelected(itemSelected: Boolean) {

    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume, so devices paired while this screen was in the
        // background show up. Any exception is only printed.
        try {
            mDevicesListAdapter?.reset()
            getBondedBlue()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onPause() {
        super.onPause()
        try {
            stopScan()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun stopScan() {
        refresh_layout.isRefreshing = false
    }

    @SuppressLint("MissingPermission")
    private fun getBondedBlue() {
        try {
            // If the adapter is missing or Bluetooth is off, the list stays empty and only the
            // spinner is stopped.
            if (mBtAdapter != null && mBtAdapter!!.isEnabled) {
                val bondedDevices: MutableSet<BluetoothDevice> = mBtAdapter!!.bondedDevices
                if (bondedDevices.size > 0) {
                    for (device: BluetoothDevice in bondedDevices) {
                        // Devices with a null or empty name are skipped, and the match ignores
                        // case, so a device named "t10 pro" passes the second check.
                        if (device.name != null && device.name.isNotEmpty() && (device.name.contains("PaMu Quiet",true) || device.name.contains("T10",true))) {
                            mDevicesListAdapter?.add(device, 0)
                        }
                    }
                    // The list is redrawn once after the loop instead of once per added device.
                    mDevicesListAdapter?.notifyDataSetChanged()
                }
                stopScan()
            } else {
                stopScan()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            stopScan()
        }
    }
}
