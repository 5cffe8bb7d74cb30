/*
 * Shows the ANC modes as a list and keeps it in step with the headset through the bound Bluetooth
 * service. getIsOrNotT10M, read once in onCreate, picks the protocol. T10M devices use
 * LorvevelANCMgr, which receives vendor frames, and get a footer switch for touch tone; other
 * devices use ANCGaiaManager over GAIA packets. The manager is created in onServiceConnected, and
 * current state is queried then, on onResume and when GAIA becomes ready. Taps send set requests;
 * replies come back through handleMessageFromService into the manager, whose callbacks select a
 * row or flip the switch, and a failed set triggers a fresh read.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.adapter.AncModelAdapter
import com.dallelor.pamu.bluetooth.ANCGaiaManager
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.bluetooth.lorvevel.LorvevelANCMgr
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.getIsOrNotT10M
import com.dallelor.pamu.utils.setStatusbarTrance
import com.dallelor.pamu.utils.showToastShort

/**
 * Implements the listeners of both protocol managers, but only the manager created in
 * onServiceConnected calls back.
 */
class ANCModeSwitchActivity : ServiceActivity(), ANCGaiaManager.MainGaiaManagerListener,
    View.OnClickListener, LorvevelANCMgr.SendListener, LorvevelANCMgr.HandleCallBackListener {
    private var adapter: AncModelAdapter? = null
    /**
     * Index of the last tapped row, -1 until a tap; managerAncEvent(10) sends it as one byte, so
     * it must be set before that call.
     */
    private var currentLoop = -1 // 当前选择的模式
    private var lorvevelManager: LorvevelANCMgr? = null
    private lateinit var context: Context
    /**
     * Set only just before a device-driven setChecked, so the switch listener skips sending that
     * change back.
     */
    private var isCode = false
    private var mGaiaManager: ANCGaiaManager? = null

    private var isT10M = false
    private var touchTone: Switch? = null // 第三行的SWITCH：列表布局后 R.id.selected 先找到行里的 CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_a_n_c_mode_switch)
        setStatusbarTrance(window, false)
        context = this

        // Read before initListView and onServiceConnected, which both branch on it; it is not
        // re-read afterwards.
        isT10M = getIsOrNotT10M(this)

        initTitle()
        initListView()
    }

    override fun onResume() {
        super.onResume()
        // 获取当前状态
        try {
            // Before the service connects, the event methods return early, so the first real query
            // comes from onServiceConnected.
            getGAIAFeatures()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        try {
            onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initTitle() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        val title_left = findViewById<TextView>(R.id.title_left)
        title_left.text = getString(R.string.anc)
    }

    private fun initListView() {
        val anc_modes = resources.getStringArray(R.array.anc_loop)
        val anc_modes_dis = resources.getStringArray(R.array.anc_loop_dis)
        adapter = AncModelAdapter(context, anc_modes, anc_modes_dis)
        findViewById<ListView>(R.id.ancListView).adapter = adapter
        // T10M 才有第三行
        if (isT10M) {
            val view: View =
                LayoutInflater.from(this).inflate(R.layout.anc_mode_bottom_item, null)
            // Only T10M gets the footer, so touchTone stays null on other devices.
            findViewById<ListView>(R.id.ancListView).addFooterView(view)
            initSwitch()
        }

        // T10M sends the row index directly with code 2; other devices send code 10, which reads
        // the currentLoop set on the line above.
        adapter?.onItemClickListener = { loop ->
            currentLoop = loop
            // 把点击的模式发送给设备
            if (isT10M)
                managerLorvevelEvent(2, loop)
            else
                managerAncEvent(10)
        }
    }

    // 初始化第三行的SWITCH
    private fun initSwitch() {
        val selected = findViewById<Switch>(R.id.selected)
        touchTone = selected
        selected.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isCode) {
                // Clearing the flag lets the next user toggle reach the device.
                isCode = false
                return@setOnCheckedChangeListener
            }
            // 这里是发送蓝牙消息，实现过程会在下面
            managerLorvevelEvent(3, if (isChecked) 1 else 0)
        }
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
                val state = msg.obj as Int
                displayLongToast("Device is "
                            + (if (state == BluetoothDevice.BOND_BONDING)
                    "BONDING"
                else if (state == BluetoothDevice.BOND_BONDED) "BONDED" else "BOND NONE"))
            }

            BluetoothService.MESSAGE_GAIA_PACKET -> {
                val response = msg.obj as ByteArray
                // In T10M mode mGaiaManager is null, so GAIA packets are dropped; vendor frames
                // likewise reach only lorvevelManager.
                mGaiaManager?.onReceiveGAIAPacket(response)
            }

            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> {
                val connect = msg.obj as Int
                if (connect == BluetoothProfile.STATE_DISCONNECTED) {
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                }
            }

            BluetoothService.MESSAGE_GAIA_READY -> {
                // GAIA readiness is a precondition of both event methods, so state is queried
                // again once it arrives.
                getGAIAFeatures()
                e("GAIA_READY", "Handle a message from BLE service: GAIA_READY")
            }

            BluetoothService.MESSAGE_VENDOR_FRAME -> {
                val data = msg.obj as ByteArray
                lorvevelManager?.onReceiveData(data)
            }
        }
    }

    private fun getGAIAFeatures() {

        if (isT10M) {
            // T10M asks for the mode (code 1) and the touch-tone state (code 4); -1 is an unused
            // position.
            managerLorvevelEvent(1, -1)
            managerLorvevelEvent(4, -1)
        } else {
            managerAncEvent(11)
        }
    }

    override fun onServiceConnected() {
        if (isT10M) {
            lorvevelManager = LorvevelANCMgr(this, this)
        } else {
            // Any transport value other than 1 is passed as 0.
            val transport = if (getTransport() == 1) 1 else 0
            mGaiaManager = ANCGaiaManager(this, transport)
        }
        getGAIAFeatures()
    }

    override fun onServiceDisconnected() {
    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        return mService?.sendGAIAPacket(packet) == true
    }

    /**
     * Version, temperature, gain, model, mute, keyboard, charger and connection-failure reports
     * are not acted on here; only the loop callbacks update the screen.
     */
    override fun getConfigVersion(data: ByteArray) {
    }

    override fun getFirmwareVersion(data: ByteArray) {
    }

    override fun getTemp(data: ByteArray) {
    }

    override fun onGetANCGainValue(data: ByteArray) {
    }

    override fun writeANCGainValue(data: ByteArray) {
    }

    override fun onGetANCModel(data: ByteArray) {
    }

    override fun setANCModel(data: ByteArray) {
    }

    override fun setANCGainValue(data: ByteArray) {
    }

    override fun onGetKeyboardSet(data: ByteArray) {
    }

    override fun onChargerConnected(isCharger: Boolean) {
    }

    override fun setMuteFF(data: ByteArray) {
    }

    override fun setMuteFB(data: ByteArray) {
    }

    override fun connectFailed() {
    }

    override fun setANCLoop(packet: GaiaPacket) {
        // A non-zero status is treated as failure: the mode is read back with code 11 so the list
        // shows the device's current mode, and a toast is shown.
        if (packet.status != 0) {
            managerAncEvent(11)
            showToastShort(context, getString(R.string.set_loop_failed))
        }
    }

    override fun getANCLoop(data: ByteArray) {
        // The mode sits at index 1 of the GAIA data, unlike the Lorvevel payload, where it is at
        // index 0.
        val loop = data[1]
        adapter?.setSelected(loop.toInt())
    }

    /**
     * 管理GAIA触发的事件
     *
     * @param information GAIA命令
     */
    private fun managerAncEvent(information: Int) {
        // Both guards return silently, so nothing is sent while disconnected or before GAIA is
        // ready.
        if (mService == null || mService!!.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            return
        }
        if (!mService!!.isGaiaReady()) {
            return
        }
        when (information) {
            10 -> mGaiaManager?.ancLoopHandler(
                ANCGaiaManager.Information.SET_ANC_LOOP,
                byteArrayOf(currentLoop.toByte())
            )

            11 -> mGaiaManager?.ancLoopHandler(ANCGaiaManager.Information.GET_ANC_LOOP, null)
            else -> {}
        }
    }

    override fun sendLorvevelData(data: ByteArray): Boolean {
        return mService?.sendGAIAPacket(data) == true
    }

    override fun getANCLoopLorvevel(payload: ByteArray, state: Int) {
        // After a failed read, the list keeps its current selection.
        if (state != 0) {
            return
        }
        try {
            // An empty payload throws here and is caught, leaving the selection unchanged.
            val model = payload[0]
            adapter?.setSelected(model.toInt())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setANCLoopLorvevel(state: Int) {
        if (state != 0) {
            // A failed set re-reads the mode so the list matches the device; unlike the GAIA path,
            // no toast is shown.
            managerLorvevelEvent(1, -1)
        }
    }

    override fun setTouchToneLorvevel(state: Int) {
        if (state != 0) {
            managerLorvevelEvent(4, -1)
        }
    }

    override fun getTouchToneLorvevel(payload: ByteArray, state: Int) {
        if (state != 0) {
            return
        }
        try {
            val i = payload[0].toInt()
            // The switch is changed only when its state differs. setChecked notifies the listener
            // only on a real change, so setting isCode without one would swallow the user's next
            // toggle.
            if (touchTone!!.isChecked != (i != 0)) {
                isCode = true
                touchTone!!.isChecked = i != 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 管理GAIA触发的事件
     *
     * @param info GAIA命令
     */
    private fun managerLorvevelEvent(info: Int, position: Int) {
        try {
            if (mService == null || mService!!.connectionState != BluetoothProfile.STATE_CONNECTED) {
                return
            }
            if (!mService!!.isGaiaReady) {
                return
            }
            // Codes: 1 reads the mode, 2 sets it to position, 3 sets touch tone to position (1 on,
            // 0 off), 4 reads touch tone.
            when (info) {
                1 -> lorvevelManager?.sendLorvevelRequest(LorvevelANCMgr.Information.GET_ANC_LOOP)
                2 -> lorvevelManager?.sendLorvevelRequest(
                    LorvevelANCMgr.Information.SET_ANC_LOOP,
                    byteArrayOf(position.toByte())
                )

                3 -> lorvevelManager?.sendLorvevelRequest(
                    LorvevelANCMgr.Information.SET_TOUCH_TONE,
                    byteArrayOf(position.toByte())
                )

                4 -> lorvevelManager?.sendLorvevelRequest(LorvevelANCMgr.Information.GET_TOUCH_TONE)
                else -> {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
