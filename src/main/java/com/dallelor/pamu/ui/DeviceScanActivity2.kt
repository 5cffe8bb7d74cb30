/*
 * Shows a pull-to-refresh list of nearby named Bluetooth devices found by classic BR/EDR
 * discovery. When the connect button is pressed, it saves the chosen device to shared preferences
 * and opens DeviceConnectActivity. onCreate wires the refresh gesture, title bar, list and
 * discovery receiver, and onStart runs the location-permission check, which starts discovery once
 * the permission is held. The receiver feeds found devices into the adapter and reports the end of
 * discovery, which stops the scan and clears the refresh spinner. mIsScanning is shared by the
 * start and stop paths, so each discovery call is issued only once per cycle.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dallelor.eqlibrary.receivers.BREDRDiscoveryReceiver
import com.dallelor.eqlibrary.receivers.BREDRDiscoveryReceiver.BREDRDiscoveryListener
import com.dallelor.pamu.R
import com.dallelor.pamu.adapter.DevicesListAdapter
import com.dallelor.pamu.adapter.DevicesListAdapter.IDevicesListAdapterListener
import com.dallelor.pamu.bean.BluetoothBean
import com.dallelor.pamu.utils.checkIsT10OrT10M
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.getDeviceMap
import com.dallelor.pamu.utils.setStatusbarTrance
import com.dallelor.pamu.utils.showToastShort
import com.dallelor.pamu.utils.toJson

class DeviceScanActivity2 : BluetoothActivity(), IDevicesListAdapterListener, View.OnClickListener, BREDRDiscoveryListener {
    private var mDevicesListAdapter: DevicesListAdapter? = null

    private val TAG = "AddDeviceActivity"
    /**
     * Guards scanDevices so startDiscovery runs only when no scan is marked running, and
     * cancelDiscovery only when one is. It is set before the discovery result is known, so a start
     * that returns false still counts as scanning until stopped.
     */
    private var mIsScanning: Boolean = false

    private val mHandler = Handler()
    private val mLeScanCallback = LeScanCallback()

    /**
     * Built with this activity as its listener. It is registered in onCreate and unregistered in
     * onDestroy, so discovery callbacks arrive only between those two.
     */
    private val mDiscoveryReceiver : BREDRDiscoveryReceiver = BREDRDiscoveryReceiver(this)

    /**
     * 初始化列表
     */
    private fun initRecycleList() {
        val layoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.rv_devices_list).layoutManager = layoutManager

        mDevicesListAdapter = DevicesListAdapter(this)
        findViewById<RecyclerView>(R.id.rv_devices_list).adapter = mDevicesListAdapter
    }

    /**
     * 初始化事件
     */
    private fun initEvent(){
        // A pull gesture resets the list and reruns the permission check, which starts a new
        // discovery only if the permission is held.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            mDevicesListAdapter?.reset()
            checkPermission()
        }
        findViewById<Button>(R.id.connect_btn).setOnClickListener(this)
    }

    /**
     * Saves the selected device and its transport type; returns false when nothing is selected.
     */
    private fun saveSelectedDevice(): Boolean {
        // With no selected item the method writes nothing and returns false, which makes onClick
        // show a toast instead of navigating.
        val device = mDevicesListAdapter?.selectedItem

        if (device != null) {
            val deviceType = device.type

            // map the device type to a transport type
            val transport: Int = when(deviceType) {
                // For example, a dual-mode device maps to 1 like a classic one, an LE-only device
                // maps to 0, and an unknown type maps to -1, which is still stored.
                BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.DEVICE_TYPE_DUAL -> 1
                BluetoothDevice.DEVICE_TYPE_LE -> 0
                else -> -1
            }

            // save device and transport type in shared preferences
            val preferences = getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putInt("Transport type", transport)
            editor.putString("Device Bluetooth address", device.address)
            // The map read from the same preferences is keyed by address, so choosing the same
            // device again replaces its entry rather than adding a second one. If the map is null,
            // only the transport and address keys are written.
            val map= getDeviceMap(preferences)
            if (map != null) {
                map.put(device.address,BluetoothBean(device.address,device.name,transport,false))
                editor.putString("Device Bluetooth",toJson(map))
            }
            // apply commits all keys from this editor together in one write, without blocking the
            // click handler.
            editor.apply()
            checkIsT10OrT10M(applicationContext, device.name)
            return true
        }
        return false
    }

    /**
     * 初始化标题栏
     */
    private fun initTitle() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)

        // 设置标题
        findViewById<TextView>(R.id.title_left).text = getString(R.string.add_device)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)

        setStatusbarTrance(window, false)


        // The refresh listener uses a safe call on the adapter, so registering it before
        // initRecycleList creates the adapter does not fail.
        initEvent()

        // 初始化标题
        initTitle()

        initRecycleList()

        // 注册广播
        registerReceiver()
    }

    override fun onClick(v: View?) {
        // Matches the clicked view against the views looked up by id, so only the back icon and
        // the connect button have an effect.
        when(v){
            findViewById<ImageView>(R.id.backLeft)->{onBackPressed()}
            findViewById<Button>(R.id.connect_btn)->{
                // Discovery is cancelled before leaving, so it does not keep running after this
                // screen finishes.
                stopScan()
                e("stopScan","stopScan1")


                // save the selected device before connecting
                if (saveSelectedDevice()) {
                    val i = Intent(this, DeviceConnectActivity::class.java)
                    startActivity(i)
                    // Finishing removes the scan screen, so going back from the connect screen
                    // does not return here.
                    finish()
                }
                else
                    showToastShort(this, getString(R.string.please_select_device))

            }
        }
    }

    override fun onStart() {
        super.onStart()

        // check permissions at the start
        checkPermission()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Any exception from reset is only printed, so resuming never fails here.
            mDevicesListAdapter?.reset()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The scan is stopped before the receiver is unregistered. An exception in either call
            // is printed rather than propagated out of onDestroy.
            stopScan()
            e("stopScan","stopScan2")
            unregisterReceiver()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun scanDevices(enable: Boolean) {
        // Without an adapter, mIsScanning is left unchanged in both directions.
        if (mBtAdapter == null)
            return

        if (enable && !mIsScanning) {
            mIsScanning = true
            //只是经典蓝牙
            val startBREDR = mBtAdapter.startDiscovery()
            e(TAG, "Start scan of LE devices: " + " - start discovery of BR/EDR devices: " + startBREDR)
        } else if (!enable && mIsScanning) {
            mIsScanning = false

            val stopBREDR = mBtAdapter.cancelDiscovery()
            e(TAG, "Stop scan of LE devices" + " - stop discovery of BR/EDR devices: " + stopBREDR)
        }
    }

    private fun startScan() {
        mBtAdapter?.let {
            // When Bluetooth is off, nothing starts and the refresh spinner is not shown.
            if(it.isEnabled){
                findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
                scanDevices(true)
            }
        }

    }

    private fun stopScan() {
        // The spinner is cleared before the adapter checks, so it stops even when the adapter is
        // null or disabled.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        mBtAdapter?.let {
            if(it.isEnabled){
                findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                scanDevices(false)
            }
        }
    }

    override fun onDeviceDiscoveryFinish() {
        // Stopping here resets mIsScanning when discovery ends on its own, so the next
        // pull-to-refresh can start a new discovery.
        stopScan()
        e("stopScan","stopScan3")
    }

    override fun onDeviceDiscoveryStart() {
        e("DeviceScanActivity","\u626b\u63cf\u5f00\u59cb")
    }

    override fun onDeviceFound(device: BluetoothDevice?) {
        e("device","${device?.name}"+""+"${device?.address}")
        // Devices with a null or empty name are skipped. The second argument is 0 here, while the
        // LE callback passes the measured signal strength.
        if (mDevicesListAdapter != null && device?.name != null && device.name!!.isNotEmpty()) {
            mDevicesListAdapter?.add(device,0)

        }
    }

    /**
     * Listens for found devices and for the start and end of BR/EDR discovery.
     */
    private fun registerReceiver() {
        // Found devices and discovery start and finish are the actions BREDRDiscoveryReceiver
        // turns into the listener callbacks below.
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.EXTRA_BOND_STATE)
        registerReceiver(mDiscoveryReceiver, filter)
    }
    private fun unregisterReceiver(){
        unregisterReceiver(mDiscoveryReceiver)
    }


    /**
     * Supplies the listener interface with this activity as its context.
     */
    override fun getContext(): Context {
        return this
    }

    /**
     * 获取已经配好蓝牙的设备
     */
    private fun getBondedBlue() {
        // Adds each bonded device with a non-empty name using 0 as the second argument, refreshes
        // the whole list, then stops any running scan.
        mBtAdapter?.let {
            val bondedDevices = it.bondedDevices
            if (bondedDevices.size > 0) {
                for (device in bondedDevices) {
                    if (device.name!=null&&mDevicesListAdapter != null ) {
                        if(device.name!=null&&device.name.isNotEmpty()){
                            mDevicesListAdapter?.add(device,0)
                        }
                    }
                }
                mDevicesListAdapter?.notifyDataSetChanged()
            }
            stopScan()
            e("stopScan","stopScan4")
        }
    }

    /**
     * 检查app权限
     */
    private fun checkPermission() {
        // Below API 23, location permission is granted at install, so the scan starts directly.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, the request goes through the
                // explanatory dialog first.
                if(shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)){
                    requestPermission(Array(1, { i -> android.Manifest.permission.ACCESS_FINE_LOCATION }), true)
                }else{
                    requestPermission(Array(1, { i -> android.Manifest.permission.ACCESS_FINE_LOCATION }), false)
                }
            }else{
                startScan()
            }
        }else{
            startScan()
        }
    }

    /**
     * 发起权限请求
     */
    private fun requestPermission(requiredPermissions: Array<String?>, needsRationale: Boolean) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (needsRationale) {
                val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
                alertBuilder.setTitle(R.string.alert_permissions_title)
                alertBuilder.setMessage(R.string.alert_permissions_message)
                alertBuilder.setCancelable(false)
                // The dialog cannot be cancelled, so it closes only through "ok", which issues the
                // request with code 102.
                alertBuilder.setPositiveButton("ok") { dialog, which -> requestPermissions(requiredPermissions, 102) }
                alertBuilder.show()
            } else {
                requestPermissions(requiredPermissions, 102)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 102 is the one used by requestPermission. Only one permission is requested, so only
        // the first result is read. An empty results array throws on indexing, and the catch
        // prints it.
        if (requestCode == 102) {
            try {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan()
                } else {
                    showToastShort(this, "authorization failed")
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    override fun onItemSelected(itemSelected: Boolean) {

    }

    private inner class LeScanCallback: BluetoothAdapter.LeScanCallback{
        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
            // LE results pass the same non-empty-name filter as discovery results, but are added
            // with their signal strength instead of 0.
            if (mDevicesListAdapter != null && device.name != null && device.name!!.isNotEmpty()) {
                mDevicesListAdapter?.add(device,rssi)
                e(TAG, "\u626b\u63cf\u5230\u7684device:" + device.name)
            }
        }

    }

}
