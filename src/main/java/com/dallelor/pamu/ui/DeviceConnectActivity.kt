/*
 * Shows connection progress for a Bluetooth audio device, then lets the user read and change its
 * ANC mode. The screen starts a one-second timer that advances a progress bar. The check results
 * from DeviceAreaViewModel set isChecked, and connection messages from the Bluetooth service set
 * isConnected. Once both flags are true, getANCModel asks the device for its current mode, using
 * LorvevelDataMgr on T10M devices and ANCGaiaManager otherwise. The first reply stops the timer,
 * hides the bar and highlights the matching button. Tapping a button sends the chosen mode byte
 * back over the same path.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dallelor.eqlibrary.models.equalizer.gatt.GATTServices
import com.dallelor.eqlibrary.models.equalizer.gatt.GattServiceGaia
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import com.dallelor.pamu.R
import com.dallelor.pamu.adapter.ANCButtonAdapter
import com.dallelor.pamu.bean.BluetoothBean
import com.dallelor.pamu.bluetooth.ANCGaiaManager
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.bluetooth.lorvevel.LorvevelDataMgr
import com.dallelor.pamu.utils.GlobalUtil
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.getIsOrNotT10M
import com.dallelor.pamu.utils.isSingleClick
import com.dallelor.pamu.utils.setStatusbarTrance
import com.dallelor.pamu.utils.showDialogOKNotCancel
import com.dallelor.pamu.utils.showLogoImg
import com.dallelor.pamu.utils.showToastShort
import com.dallelor.pamu.viewmodel.DeviceAreaViewModel
import kotlinx.android.synthetic.main.activity_device_connect.*
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as the listener for both protocol managers, so outgoing packets go through the bound
 * service and incoming mode replies arrive at updateAncView.
 */
class DeviceConnectActivity : ServiceActivity(), View.OnClickListener,
    ANCGaiaManager.MainGaiaManagerListener, LorvevelDataMgr.SendListener,
    LorvevelDataMgr.HandleCallBackListener {

    private val TAG = "DeviceConnectActivity"

    private var adapter: ANCButtonAdapter? = null
    private var bean: BluetoothBean? = null
    private var mGaiaManager: ANCGaiaManager? = null
    /**
     * Set only by the view model observers, whether the area check succeeded or failed;
     * getANCModel waits for it together with isConnected.
     */
    var isChecked = false
    var isConnected = false

    private var timer: Timer? = null
    private var lorvevelManager: LorvevelDataMgr? = null
    /**
     * Mode byte sent by the set requests: 1, 0 or 0xFF for button positions 0, 1 and 2, and -1
     * until a button is tapped.
     */
    private var currentMode: Int = -1
    /**
     * Chooses the protocol: true uses LorvevelDataMgr, false uses ANCGaiaManager, both in
     * onServiceConnected and in the button handler.
     */
    private var isT10M: Boolean = false


    private val viewModel: DeviceAreaViewModel by lazy {
        val activity = this
        val factory = DeviceAreaViewModel.Factory(activity.application)
        ViewModelProvider(activity, factory).get(DeviceAreaViewModel::class.java)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_connect)
        setStatusbarTrance(window, false)
        init()
    }

    /**
     * isT10M is read first because initTitle passes it to showLogoImg and the click handler reads
     * it later.
     */
    private fun init() {
        isT10M = getIsOrNotT10M(this)
        initANCRv()
        initEvent()
        initTitle()
        timerTaskRefreshProgressBar()
        observeDeviceArea()
    }

    private fun initEvent() {
        backLeft.setOnClickListener(this)
        setBtn.setOnClickListener(this)
    }

    private fun initTitle() {
        try {
            showLogoImg(this, logo_conn, isT10M)
            ViewCompat.setTransitionName(bt_name, "deviceName")
            // A missing extra leaves bean null and the name unset; a wrong type throws
            // ClassCastException, which the catch below swallows.
            intent.getSerializableExtra("bean")?.let {
                bean = it as BluetoothBean
                bt_name.text = bean?.name ?: ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initANCRv() {
        adapter = ANCButtonAdapter(this)
        ancRecyclerV.adapter = adapter
        // This mapping is the inverse of the one in updateAncView. For example, tapping position 2
        // stores 0xFF, which is sent as byte -1; a reply holding -1 reads back as "FF" and selects
        // position 2 again.
        adapter?.onItemClick = { pos ->
            adapter?.setSelected(pos)
            currentMode = when (pos) {
                0 -> 1
                1 -> 0
                2 -> 0xFF
                else -> -1
            }
            if (isT10M) managerLorvevelAnc(2)
            else managerAncEvent(3)
        }
    }

    override fun onClick(view: View?) {
        // Clicks are ignored unless isSingleClick accepts this view id.
        if (view == null || !isSingleClick(view.id)) return
        when (view) {
            backLeft -> {
                onBackPressed()
            }
            setBtn -> {
                // Settings opens only after a connection has been confirmed, and the bean is
                // passed on when present.
                if (isConnected) {
                    startActivity(Intent(this, BlueSettingActivity::class.java).apply {
                        bean?.let {
                            putExtra("bean", it)
                        }
                    })
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Re-requests the mode on each return to the screen; this does nothing until both flags
        // are set.
        getANCModel()
    }

    override fun onPause() {
        super.onPause()
        // Stops polling on whichever manager was created; the other one is null.
        mGaiaManager?.stopGetANCModel()
        lorvevelManager?.stopGetANCModel()
    }


    /**
     * Set when leaving, so replies that arrive late do not touch the views in updateAncView.
     */
    private var isBack = false

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops the timer thread from calling backActivity after the activity is
        // destroyed.
        timerCancel()
        areaDialog?.dismiss()
    }

    override fun onBackPressed() {
        isBack = true
        super.onBackPressed()
    }


    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            BluetoothService.MESSAGE_GAIA_READY -> { // GAIA ready
                getANCModel()
                e(TAG, "Handle a message from Bluetooth service: GAIA_READY")
            }
            BluetoothService.MESSAGE_GATT_MESSAGE -> { // GATT message
                val numberOfTry = msg.arg1
                e(
                    TAG,
                    "Handle a message from Bluetooth service: GATT_MESSAGE > " + numberOfTry
                )
            }
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
            }
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> { // connection state changed
                // The state is passed as a boxed Int in msg.obj and compared against
                // BluetoothProfile constants.
                refreshConnectionState(msg.obj as Int)
            }
            BluetoothService.MESSAGE_GATT_SUPPORT -> { // GAIA support reported
                val gatt: GATTServices = msg.obj as GATTServices
                val gatt_service_gaia: GattServiceGaia = gatt.gattServiceGaia
                if (!gatt_service_gaia.isSupported) {
                    displayLongToast(R.string.toast_gaia_not_supported)
                }

            }

            BluetoothService.MESSAGE_GAIA_PACKET -> { // GAIA packet received
                val data: ByteArray = msg.obj as ByteArray
                // Raw GAIA bytes go to the manager, which parses them and calls back methods such
                // as onGetANCModel.
                mGaiaManager?.onReceiveGAIAPacket(data)
            }
            BluetoothService.MESSAGE_GATT_READY -> { // GATT ready
                e(
                    TAG,
                    "Handle a message from Bluetooth service: GATT_READY"
                )
            }
            BluetoothService.MESSAGE_VENDOR_FRAME -> { // Lorvevel data received
                val data = msg.obj as ByteArray
                // lorvevelManager exists only on the T10M path after the service connects;
                // otherwise the frame is dropped.
                lorvevelManager?.let {
                    it.onReceiveData(data)
                }

            }


            else -> e(TAG,
                "Handle a message from Bluetooth service: UNKNOWN MESSAGE: " + msg.what
            )
        }
    }

    override fun connectFailed() {
        onBackPressed()
    }

    /**
     * Exactly one manager is created. On the GAIA path, any transport value other than 1 is passed
     * as 0.
     */
    override fun onServiceConnected() {
        if (isT10M) {
            lorvevelManager = LorvevelDataMgr(this, this)
        } else {
            val transport =
                if (getTransport() == 1) 1 else 0
            mGaiaManager = ANCGaiaManager(this, transport)
        }
        // The request only goes out if both flags are already true; otherwise a later observer or
        // message triggers it.
        getANCModel()
    }

    override fun onServiceDisconnected() {

    }


    /**
     * Leaves the screen when the device is disconnected (0) and marks it as connected when
     * the connection is established (2).
     *
     * @param state State of the connection.
     */
    private fun refreshConnectionState(state: Int) {

        when (state) {
            BluetoothProfile.STATE_DISCONNECTED -> {
                onBackPressed()
            }
            BluetoothProfile.STATE_CONNECTED -> {
                isConnected = true
            }
        }
    }


    /**
     * Both paths stop any running mode polling before sending a single get-mode request.
     */
    private fun getGAIAFeatures() {
        if (isT10M) {
            // On the Lorvevel path, polling is stopped and the mode is requested 500 ms later on the
            // main looper.
            Handler().postDelayed({
                lorvevelManager?.stopGetANCModel()
                managerLorvevelAnc(1)
            }, 500)
        } else {
            mGaiaManager?.stopGetANCModel()
            managerAncEvent(1)
        }
    }

    /**
     * Code 1 reads the mode and code 2 writes currentMode. Nothing is sent if the service is null,
     * not connected or not GAIA ready, and any other code is ignored.
     */
    private fun managerLorvevelAnc(information: Int) {
        mService?.let {
            if (it.connectionState == BluetoothProfile.STATE_CONNECTED) {
                if (it.isGaiaReady()) {
                    when (information) {
                        1 -> {
                            lorvevelManager?.sendLorvevelRequest(LorvevelDataMgr.Information.GET_ANC_MODEL)
                        }
                        2 -> {
                            lorvevelManager?.sendLorvevelRequest(LorvevelDataMgr.Information.SET_ANC_MODEL, byteArrayOf(currentMode.toByte()))

                        }
                    }
                }
            }
        }
    }

    /**
     * Same guards as managerLorvevelAnc, but code 1 reads the mode and code 3 writes it.
     */
    private fun managerAncEvent(information: Int) {
        mService?.let {
            if (it.connectionState == BluetoothProfile.STATE_CONNECTED) {
                if (it.isGaiaReady()) {
                    when (information) {
                        1 -> {
                            mGaiaManager?.getANCInformation(ANCGaiaManager.Information.GET_ANC_MODEL)
                        }
                        3 -> {
                            mGaiaManager?.setANCInformation(ANCGaiaManager.Information.SET_ANC_MODEL, byteArrayOf(currentMode.toByte()))
                        }
                    }
                }
            }
        }
    }

    private fun intToHex(value: Int): String {
        // Keeps only the low 8 bits and prints lowercase hex with no leading zero, so 1 gives "1"
        // and -1 gives "ff".
        return Integer.toHexString(value and 0xFF)
    }

    /**
     * Ticks every second, starting after one second. Until both flags are true, progress rises by
     * 10 per tick up to 80 and then by 1, reaching 101 on tick 29. Tick 30, about 30 s in, cancels
     * the timer and leaves with a failure toast. Once both flags are true, timeout counts ticks
     * instead, and from the ninth such tick backActivity runs on every tick until updateAncView
     * cancels the timer.
     */
    private fun timerTaskRefreshProgressBar() {
        try {
            var timeout = 0
            var curProgress = 0
            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    try {
                        if (isChecked && isConnected) {
                            timeout++
                            if (timeout > 8) {
                                backActivity()
                            }
                        } else {
                            if (curProgress > 100) {
                                this.cancel()
                                backActivity()
                            } else {
                                if (curProgress < 80) curProgress += 10 else curProgress += 1
                                // TimerTask runs on the timer's own thread, so the view update is
                                // posted to the UI thread.
                                runOnUiThread {
                                    conn_progressbar.progress = curProgress
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            timer = Timer()
            timer?.schedule(
                timerTask, 1000, 1000
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun timerCancel() {
        timer?.cancel()
        timer = null
    }


    /**
     * Posts to the UI thread because the timer thread calls it.
     */
    fun backActivity() {
        runOnUiThread {
            showToastShort(this, getString(R.string.connect_failed))
            onBackPressed()
        }
    }


    override fun sendGAIAPacket(packet: ByteArray?): Boolean {
        // Returns false when no service is bound, so the manager sees a send failure.
        return mService?.sendGAIAPacket(packet) ?: false
    }


    /**
     * GAIA replies carry the mode byte at index 1.
     */
    override fun onGetANCModel(data: ByteArray?) {
        updateAncView(data, 1)
    }

    override fun sendLorvevelData(data: ByteArray?): Boolean {
        // Lorvevel frames go out through the same service send method as GAIA packets.
        return mService?.sendGAIAPacket(data) ?: false
    }

    override fun setANCModelLorvevel(state: Int) {

    }


    override fun getANCModelLorvevel(payload: ByteArray?, state: Int) {
        // Lorvevel replies carry the mode byte at index 0.
        updateAncView(payload, 0x00)
    }

    override fun onGetANCGainValue(data: ByteArray?) {

    }

    override fun onGetKeyboardSet(data: ByteArray?) {

    }

    override fun onChargerConnected(isConnected: Boolean) {

    }

    override fun writeANCGainValue(data: ByteArray?) {

    }


    /**
     * Any mode reply counts as proof of connection: it stops the timeout timer, swaps the progress
     * bar for the buttons, then selects the reported mode.
     */
    private fun updateAncView(payload: ByteArray?, modeIndex: Int) {
        try {
            if (isBack) return
            isConnected = true
            timerCancel()
            if (conn_progressbar.isShown) conn_progressbar.hide()
            ancRecyclerV.visibility = View.VISIBLE
            payload?.let {
                // The mode byte is at index 1 in GAIA replies and index 0 in Lorvevel replies. A
                // short payload throws, which the catch below swallows. Example: a byte of -1
                // masks to 0xFF, giving "ff", which becomes "FF" and selects position 2.
                val hStr = intToHex(payload[modeIndex].toInt()).uppercase(Locale.ROOT)
                val pos = when (hStr) {
                    "1" -> {
                        0
                    }
                    "0" -> {
                        1
                    }
                    "FF" -> {
                        2
                    }
                    else -> {
                        -5
                    }
                }
                // An unrecognised mode value passes -5 to setSelected.
                adapter?.setSelected(pos)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setANCLoop(packet: GaiaPacket?) {

    }

    override fun setANCGainValue(data: ByteArray?) {

    }

    override fun setANCModel(data: ByteArray?) {

    }

    override fun setMuteFF(data: ByteArray?) {

    }

    override fun setMuteFB(data: ByteArray?) {

    }

    override fun getTemp(data: ByteArray?) {

    }

    override fun getANCLoop(data: ByteArray) {

    }

    override fun getFirmwareVersion(data: ByteArray?) {

    }

    override fun getConfigVersion(data: ByteArray?) {

    }

    /**
     * Both the area result and an error set isChecked and retry getANCModel, so a failed check
     * still lets the screen continue. A result with data "0" shows a dialog whose confirmation
     * sets GlobalUtil.isExit and leaves.
     */
    private fun observeDeviceArea() {
        viewModel.area.observe(this, Observer { bean ->
            e("area", bean.toString())
            isChecked = true
            getANCModel()
            if (bean.data == "0") {
                areaDialog = showDialogOKNotCancel(this,
                    bean.errorDetail ?: "",
                    R.string.hint
                ) {
                    GlobalUtil.isExit = true
                    onBackPressed()
                }
            }
        })
        viewModel.error.observe(this, Observer { data ->
            isChecked = true
            getANCModel()
        })
    }


    /**
     * Kept so onDestroy can dismiss the dialog if it is still showing.
     */
    var areaDialog: AlertDialog? = null

    /**
     * Single gate for every mode request, called from onResume, GAIA_READY, service connection and
     * both observers. It fills the bar to 100 before asking.
     */
    fun getANCModel() {
        if (isConnected && isChecked) {
            conn_progressbar.progress = 100
            getGAIAFeatures()
        }
    }
}
