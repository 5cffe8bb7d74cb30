/*
 * Shows a bottom-sheet dialog that scans for nearby Bluetooth devices and lets the user pick one
 * to connect to. LE scan results and classic BR/EDR discovery results both go into one
 * DevicesListAdapter. Scanning follows the lifecycle: onResume registers the ACTION_FOUND
 * receiver, clears the list and starts a scan, and onPause unregisters the receiver and stops the
 * scan. A pull-to-refresh restarts the scan. The mIsScanning flag and a delayed runnable on
 * mHandler allow only one scan at a time and end it after ten seconds. Pressing connect stores the
 * chosen device's transport and address in shared preferences and opens BlueSettingActivity.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dallelor.eqlibrary.receivers.BREDRDiscoveryReceiver
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.adapter.DevicesListAdapter
import com.dallelor.pamu.utils.DPUtil
import com.dallelor.pamu.utils.checkIsT10OrT10M
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.showToastShort

import kotlin.jvm.JvmStatic

/**
 * Acts as its own discovery listener, adapter listener and click handler, so the receiver, the
 * list and both buttons all call back into this one instance.
 */
class DeviceScanFragment : DialogFragment(), BREDRDiscoveryReceiver.BREDRDiscoveryListener,
    DevicesListAdapter.IDevicesListAdapterListener, View.OnClickListener {


    private val TAG = "DeviceScanFragment"
    private var mainAct: MainActivity? = null
    /**
     * True from scanDevices(true) until scanDevices(false); it stops a second start from posting
     * another timeout or restarting the adapter scans.
     */
    private var mIsScanning = false
    /**
     * Runs mStopScanRunnable after a delay; the pending callback is removed whenever a scan is
     * stopped early.
     */
    private val mHandler = Handler()
    private var mDevicesListAdapter: DevicesListAdapter? = null

    // Stops the scan once the scan period is over
    private val mStopScanRunnable = Runnable { stopScan() }
    /**
     * Kept as a single instance because stopLeScan must receive the same callback object that was
     * passed to startLeScan.
     */
    private val mLeScanCallback = LeScanCallback()

    // BREDR discovery management
    private val mDiscoveryReceiver = BREDRDiscoveryReceiver(this)

    companion object {
        @JvmStatic
        fun newInstance(context: Context) = DeviceScanFragment().apply {
            // The context must be a MainActivity, since the scan and selection code reach its
            // Bluetooth adapter and preferences through mainAct; any other type throws
            // ClassCastException here.
            mainAct = context as MainActivity
        }
    }

    /**
     * Set in onAttach only when the host implements ScanFragmentListener; otherwise dismissal
     * requests from the buttons go nowhere.
     */
    private var listener: ScanFragmentListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_blue_scan, container, false)
        val dm: DisplayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // Height is scaled against a 1920-pixel reference screen: on a 1920px display scaleHeight
        // is 1.0 and the sheet is dip2px(572) tall, while on a 960px display it is 0.5 and the
        // sheet is half that.
        val scaleHeight: Float = dm.heightPixels.toFloat() / 1920
        val sheetHeight: Float = DPUtil.dip2px(activity, 572f) * scaleHeight
        val window = dialog?.window
        window?.setWindowAnimations(R.style.bottom_dialog_push_anim)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.decorView?.setPadding(0, 0, 0, 0)
        // Makes the dialog a full-width sheet anchored at the bottom with a heavy dim behind it;
        // the edited attributes are written back to the window so the changes take effect.
        val layoutParams: WindowManager.LayoutParams? = window?.attributes
        layoutParams?.gravity = Gravity.BOTTOM
        layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams?.height = sheetHeight.toInt()
        layoutParams?.dimAmount = 0.9f
        window?.attributes = layoutParams

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initRecycleList()
        initEvent()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ScanFragmentListener) {
            listener = context
        }
    }

    override fun onResume() {
        // The receiver is registered before the scan starts so ACTION_FOUND broadcasts from the
        // new discovery reach the list; failures from reset or startScan are only printed.
        registerReceiver();
        super.onResume()
        try {
            mDevicesListAdapter?.reset()
            startScan()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // The receiver is removed before the scan is cancelled, so devices reported while
            // discovery winds down are not added.
            unregisterReceiver()
            stopScan()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initRecycleList() {
        val layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_devices_list).layoutManager =
            layoutManager
        mDevicesListAdapter = DevicesListAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.rv_devices_list).adapter = mDevicesListAdapter
    }

    private fun initEvent() {
        requireView().findViewById<ImageButton>(R.id.downBtn).setOnClickListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener(
            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // User has pulled to refresh the list of devices
                    mDevicesListAdapter?.reset()
                    startScan()
                }
            })
        requireView().findViewById<Button>(R.id.connect_btn).setOnClickListener(this)
    }

    // Can dismiss the fragment and stop the scan of devices
    override fun onClick(v: View?) {
        // The buttons are told apart by comparing the clicked view with fresh lookups of each id.
        if (v == requireView().findViewById<ImageButton>(R.id.downBtn)) {
            listener?.downSmoothScanFragment()
        } else if (v == requireView().findViewById<Button>(R.id.connect_btn)) {
            // The scan is stopped before the selection is checked, so it ends even when no device
            // is selected.
            stopScan()
            // Save the current selected device in shared preferences and launch the settings activity
            if (saveSelectedDevice()) {
                val blueSettingIntent = Intent(activity, BlueSettingActivity::class.java)
                startActivity(blueSettingIntent)
                listener?.downSmoothScanFragment()
            }else {
                showToastShort(activity, getString(R.string.please_select_device))
            }
        }
    }

    // ******************************************************************************************
    // Listener
    // ******************************************************************************************

    interface ScanFragmentListener {
        fun downSmoothScanFragment()
    }

    // ******************************************************************************************
    // Methods for GAIA device selection
    // ******************************************************************************************

    /**
     * Save the current selected device
     *
     * @return true if a device is selected
     */
    private fun saveSelectedDevice(): Boolean {
        // With no adapter or no selection nothing is saved, and false makes onClick show a toast
        // instead of opening the settings screen.
        val selectedItem = mDevicesListAdapter?.selectedItem ?: return false
        // Transport type: 0 for BLE, 1 for BR/EDR
        val selectedTransport = when (selectedItem.type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> 1
            BluetoothDevice.DEVICE_TYPE_LE -> 0
            BluetoothDevice.DEVICE_TYPE_DUAL -> 1
            else -> -1
        }

        // Save the transport type of the selected device in shared preferences
        val preferences: SharedPreferences? =
            mainAct?.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
        val preferenceEditor: SharedPreferences.Editor? = preferences?.edit()
        preferenceEditor?.putInt("Transport type", selectedTransport)
        preferenceEditor?.putString(
            "Device Bluetooth address",
            selectedItem.address
        )
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferenceEditor?.apply()
        checkIsT10OrT10M(requireContext().applicationContext, selectedItem.name)
        return true
    }


    // --------------------------------------------------------------------------------------
    // Scan management
    // --------------------------------------------------------------------------------------

    /**
     * Scan or not both BLE and BREDR devices
     */
    private fun scanDevices(enabled: Boolean) {
        mainAct?.run {
            // Only a start while idle or a stop while scanning has any effect; repeated calls in
            // the same direction are ignored.
            if (enabled && !mIsScanning) {
                mIsScanning = true

                // We want to stop the scan in 10 seconds
                mHandler.postDelayed(mStopScanRunnable, 10000)

                // Start the scan or the discovery of devices of each type
                val scanLeStarted = mBtAdapter?.startLeScan(mLeScanCallback)
                val scanBREDRStarted = mBtAdapter?.startDiscovery()
                // Resets the button label to the connect string each time a scan begins.
                requireView().findViewById<Button>(R.id.connect_btn).text = getString(R.string.connect)
                e(
                    TAG,
                    "Start scan of LE devices: $scanLeStarted - start discovery of BR/EDR devices: $scanBREDRStarted"
                )
            } else if (!enabled && mIsScanning) {
                // Cancel a currently running scan.
                mIsScanning = false
                // Removing the pending timeout keeps an early stop from being followed by a second
                // stopScan later.
                mHandler.removeCallbacks(mStopScanRunnable)
                mBtAdapter?.stopLeScan(mLeScanCallback)
                val scanBREDRStop = mBtAdapter?.cancelDiscovery();
                e(
                    TAG,
                    "Stop scan of LE devices - stop discovery of BR/EDR devices: $scanBREDRStop"
                )
            }
        }
    }

    /**
     * Start the scan only if BT is on
     */
    private fun startScan() {
        mainAct?.run {
            // Only scans with an adapter present and enabled; otherwise the spinner (a pull may
            // have started it) is turned off and nothing starts.
            if (mBtAdapter != null && mBtAdapter!!.isEnabled) {
                val autoRefreshLayout: SwipeRefreshLayout = requireView().findViewById(
                    R.id.refresh_layout)
                // Showing the spinner here covers scans started from onResume as well as from a
                // pull.
                autoRefreshLayout.isRefreshing = true
                scanDevices(true)
            } else {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            }
        }
    }

    /**
     * Stop the scan only if BT is on
     */
    private fun stopScan() {
        mainAct?.run {
            // When the adapter is missing or disabled, this returns without changing the spinner
            // or mIsScanning.
            if (mBtAdapter != null && mBtAdapter!!.isEnabled) {
                val autoRefreshLayout: SwipeRefreshLayout = requireView().findViewById(
                    R.id.refresh_layout)
                autoRefreshLayout.isRefreshing = false
                scanDevices(false)
            }
        }
    }

    /**
     * Register the receiver for the discovery of BREDR devices
     */
    private fun registerReceiver() {
        // Listens only for ACTION_FOUND broadcasts, which classic discovery sends once for each
        // device found.
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        activity?.registerReceiver(mDiscoveryReceiver, filter)
    }

    /**
     * Unregister the receiver for the discovery of BREDR devices
     */
    private fun unregisterReceiver() {
        activity?.unregisterReceiver(mDiscoveryReceiver)
    }

    // --------------------------------------------------------------------------------------
    // Callbacks that represent the BREDRDiscoveryListener interface
    // --------------------------------------------------------------------------------------
    override fun onDeviceDiscoveryStart() {
    }

    override fun onDeviceDiscoveryFinish() {
    }

    override fun onDeviceFound(device: BluetoothDevice?) {
        // A new BR/EDR device has been detected
        if (mDevicesListAdapter != null && device != null && device.name != null
            && device.name.isNotEmpty()
        ) {
            // Classic discovery results are added with an rssi of 0, and devices with a null or
            // empty name are left out.
            mDevicesListAdapter!!.add(device, 0)
        }
    }

    /**
     * Receives the devices found by the LE scan.
     */
    private inner class LeScanCallback : BluetoothAdapter.LeScanCallback {
        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
            //A new BLE device has been detected
            if (mDevicesListAdapter != null && device.name != null && device.name.isNotEmpty()) {
                // Unlike classic results, LE devices carry the signal strength reported by the
                // scan; unnamed devices were skipped by the check above.
                mDevicesListAdapter?.add(device, rssi)
                Log.e(TAG, "扫描到的device:${device.name}")
            }
        }
    }

    // ----------------------------------------------------------------------------
    // Callbacks that represent the IDevicesListAdapterListener interface
    // ----------------------------------------------------------------------------
    override fun onItemSelected(itemSelected: Boolean) {
    }

}
