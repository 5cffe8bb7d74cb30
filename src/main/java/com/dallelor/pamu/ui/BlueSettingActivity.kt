/*
 * Shows the Bluetooth settings screen for a connected headset and routes list taps to the detailed
 * setting screens. onServiceConnected creates one protocol manager based on the stored T10M flag:
 * LorvevelInfoMgr for T10M and InfoGaiaManager for everything else. getGAIAFeatures then asks that
 * manager for battery and firmware or API version. The answers come back through
 * handleMessageFromService into the manager and then into the listener callbacks. Those callbacks
 * fill APIVersion and the two battery bars. APIVersion is forwarded to the firmware update screen
 * together with the versionBean from the server version check. A disconnect normally returns to
 * MainActivity, unless the flag set after a T10M update says the disconnect was planned.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.widget.ContentLoadingProgressBar

import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.adapter.BlueSettingAdapter
import com.dallelor.pamu.bean.BluetoothBean
import com.dallelor.pamu.bean.VersionBean
import com.dallelor.pamu.bluetooth.BatteryUtil
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.bluetooth.InfoGaiaManager
import com.dallelor.pamu.bluetooth.lorvevel.LorvevelInfoMgr
import com.dallelor.pamu.net.CheckVersionTask
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.getIsOrNotT10M
import com.dallelor.pamu.utils.isSingleClick
import com.dallelor.pamu.utils.setIsUpdate
import com.dallelor.pamu.utils.setStatusbarTrance
import com.dallelor.pamu.utils.showLogoImg
import com.dallelor.pamu.utils.showToastLong

import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

import me.jessyan.autosize.internal.CustomAdapt

/**
 * 蓝牙设置界面
 */
class BlueSettingActivity : ServiceActivity(), View.OnClickListener, CustomAdapt, InfoGaiaManager.GaiaManagerListener, CheckVersionTask.CallbackListener, LorvevelInfoMgr.SendListener, LorvevelInfoMgr.HandleCallBackListener {

    private var isT10M = false
    private var APIVersion: String? = null
    /**
     * Set when a T10M update returns with result code 1, so the planned disconnect that follows
     * does not send the user to MainActivity.
     */
    private var isT10MUpdateBack = false

    private var mGaiaManager: InfoGaiaManager? = null
    private var lorvevelManager: LorvevelInfoMgr? = null

    private var versionBean: VersionBean? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_blue_setting)
        setStatusbarTrance(window, false)

        isT10M = getIsOrNotT10M(applicationContext)

        initTitle()
        initListView()
        initEvent()

        // The result only arrives in onSuccess. Until then versionBean is null, and that null is
        // what the update screen receives.
        chenckVersionTask(if (isT10M) "T10M" else "T10")
    }

    private fun initTitle() {
        // The extra is cast to BluetoothBean, so any other Serializable type here throws. When the
        // extra is missing, the title keeps its layout text.
        var bean = intent.getSerializableExtra("bean")
        if (null != bean) {
            bean = bean as BluetoothBean
            val titleTv = findViewById<TextView>(R.id.titleTv)
            titleTv.text = bean.name
        }
        val left_title = findViewById<TextView>(R.id.title_left)
        left_title.text = getString(R.string.set_title)

        showLogoImg(this@BlueSettingActivity, findViewById<ImageView>(R.id.logoImg), isT10M)
    }

    private fun initEvent() {
        val backLeft = findViewById<ImageView>(R.id.backLeft)
        backLeft.setOnClickListener(this)

        val disconnectTv = findViewById<TextView>(R.id.break_conn)
        disconnectTv.setOnClickListener(this)
    }

    /**
     * Any exception during setup is printed and leaves the list without a working adapter.
     */
    private fun initListView() {
        try {
            // Clicks are routed by comparing item text with string resources, so the array entries
            // must match those strings exactly. An entry that matches none of them does nothing.
            val items = if (isT10M) resources.getStringArray(R.array.blue_setting_T10M) else resources.getStringArray(R.array.blue_setting)
            val adapter = BlueSettingAdapter(this@BlueSettingActivity, items)
            val listView = findViewById<ListView>(R.id.listview)
            listView.adapter = adapter
            listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                if (isSingleClick(view.id)) {
                    val value = items[i]
                    if (value == getString(R.string.firmware_update)) {
                        //跳转到升级页面
                        val intent = if (isT10M) Intent(this, T10MUpdateActivity::class.java)
                        else Intent(this, UpgradeSoftwareActivity::class.java)
                        // APIVersion is null until a manager reports a version, and is "0" when
                        // the API version is reported as unsupported.
                        intent.putExtra("Version", APIVersion)
                        intent.putExtra("versionBean", versionBean as Serializable?)
                        // Only T10M waits for a result, because onActivityResult handles request
                        // code 153 alone.
                        if (isT10M) startActivityForResult(intent, 153) else startActivity(intent)
                    } else if (value == getString(R.string.ui)) {
                        //跳转到UI界面设置
                        val intent = Intent(this, BlueUiSettingActivity::class.java)
                        startActivity(intent)
                    } else if (value == getString(R.string.anc)) {
                        //跳转到ANC设置界面
                        val intent = Intent(this, ANCModeSwitchActivity::class.java)
                        startActivity(intent)
                    } else if (value == getString(R.string.support)) {
                        //跳转到user manual设置界面
                        val intent = Intent(this, UserManualActivity::class.java)
                        startActivity(intent)
                    } else if (value == "温度获取") {
                        //跳转到Temp获取界面
                        val intent = Intent(this, TempActivity::class.java)
                        startActivity(intent)
                    } else if (value == getString(R.string.other_setting)) {
                        //跳转到Other Setting
                        val intent = Intent(this, OtherSettingActivity::class.java)
                        startActivity(intent)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onClick(view: View?) {
        if (null != view && isSingleClick(view.id)) {
            // Views are compared by identity against a fresh lookup of each id.
            if (view === findViewById<ImageView>(R.id.backLeft)) {
                this@BlueSettingActivity.onBackPressed()
            } else if (view === findViewById<TextView>(R.id.break_conn)) {
                //断开连接
                mService!!.disconnectDevice()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Before the service binds, mService is null, and onServiceConnected makes the same
        // request once the managers exist.
        if (mService != null) {
            getGAIAFeatures()
        }
    }

    override fun onPause() {
        super.onPause()
        if (mGaiaManager != null) {
            mGaiaManager!!.stopGetBattery()
        }
        if (lorvevelManager != null) {
            lorvevelManager!!.stopGetBattery()
        }

        // Runs after both managers stop their battery requests, whichever of the two exists.
        BatteryUtil.resetBatteryValue()
    }

    /**
     * 从T10M固件升级界面返回后的处理
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 153) {
            try {
                // Any result code other than 1 leaves the connection as it is.
                if (mService != null && resultCode == 1) {
                    isT10MUpdateBack = true
                    setIsUpdate(this, false)
                    mService!!.disconnectDevice()
                    // The disconnect event produced here is absorbed by isT10MUpdateBack in
                    // refreshConnectionState.
                    mService!!.reconnectToDevice()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun getGAIAFeatures() {
        if (mService != null) {
            if (mService!!.connectionState == BluetoothProfile.STATE_CONNECTED) {
                // Requests go out only when the link is connected and GAIA is ready. Otherwise a
                // later GAIA_READY or connection message calls this method again.
                if (mService!!.isGaiaReady) {
                    if (isT10M) {
                        // The T10M requests are sent 500 ms later on the timer's thread, and
                        // cancelling inside run ends that thread after its single use.
                        val timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                lorvevelManager?.sendLorvevelRequest(LorvevelInfoMgr.Information.GET_BATTERY)
                                lorvevelManager?.sendLorvevelRequest(LorvevelInfoMgr.Information.GET_FIRMWARE_VER)
                                timer.cancel()
                            }
                        }, 500)
                    } else {
                        // These calls do nothing when mGaiaManager is null, which is the case for
                        // T10M devices.
                        mGaiaManager?.getInformation(InfoGaiaManager.Information.API_VERSION)
                        mGaiaManager?.getInformation(InfoGaiaManager.Information.BATTERY)
                    }
                }
            }
        }
    }

    /**
     * what codes: 0 connection state, 1 bond state, 3 GAIA packet, 4 GAIA ready, 8 Lorvevel data.
     * Each obj must have the type its branch casts to.
     */
    override fun handleMessageFromService(msg: Message) {
        // Message codes not listed here are ignored.
        when (msg.what) {
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> refreshConnectionState(msg.obj as Int, true)

            BluetoothService.MESSAGE_GAIA_PACKET -> {
                val gaiaPacket = msg.obj as ByteArray
                mGaiaManager?.onReceiveGAIAPacket(gaiaPacket)
            }

            BluetoothService.MESSAGE_VENDOR_FRAME -> {
                val lorvevelPack = msg.obj as ByteArray
                lorvevelManager?.onReceiveData(lorvevelPack)
            }

            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
                val bondState = msg.obj as Int
                // Any bond state other than bonding or bonded is shown as "BOND NONE".
                var strState = "BOND NONE"
                if (BluetoothDevice.BOND_BONDING == bondState) {
                    strState = "BONDING"
                } else if (BluetoothDevice.BOND_BONDED == bondState) {
                    strState = "BONDED"
                }
                showToastLong(this, "Device is $strState")
            }

            BluetoothService.MESSAGE_GAIA_READY -> {
                getGAIAFeatures()
                e("GAIA_READY", "GAIA_READY")
            }
        }
    }

    override fun onServiceConnected() {
        if (isT10M) {
            lorvevelManager = LorvevelInfoMgr(this, this)
        } else {
            // Any transport value other than 1 is passed to InfoGaiaManager as 0.
            val transType = if (this.transport == 1) 1 else 0
            mGaiaManager = InfoGaiaManager(this, transType)
        }

        getGAIAFeatures()
    }

    override fun onServiceDisconnected() {

    }

    /**
     * A failed connection closes this screen.
     */
    override fun connectFailed() {
        onBackPressed()
    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        // Returns false when the service is not bound.
        var status = false
        if (mService != null) {
            status = mService!!.sendGAIAPacket(packet)
        }
        return status
    }

    override fun onInformationNotSupported(information: Int) {
        // Only information code 2 is handled; for example, when it is reported as unsupported, the
        // update screen receives "0" instead of null.
        if (information == 2) {
            APIVersion = "0"
        }
    }

    override fun onGetBatteryLevel(left: Int, right: Int) {
        changeBattery(left, right)
    }

    override fun onGetAPIVersion(versionPart1: Int, versionPart2: Int, versionPart3: Int) {
        // For example, parts 1, 2 and 3 give "1.2.3".
        APIVersion = versionPart1.toString() + "." + versionPart2 + "." + versionPart3
    }

    /**
     * The notify argument does not affect anything here.
     */
    private fun refreshConnectionState(state: Int, notify: Boolean) {
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // The flag is cleared on first use, so only one disconnect after a T10M update is
            // skipped. Any later disconnect opens MainActivity.
            if (isT10MUpdateBack) {
                isT10MUpdateBack = false
            } else {
                startActivity(Intent(this, MainActivity::class.java))
            }
        } else if (state == BluetoothProfile.STATE_CONNECTED) {
            // Non-T10M devices are queried again when the GAIA_READY message arrives instead.
            if (isT10M)
                getGAIAFeatures()
        }
    }

    /**
     * With AutoSize, returning false makes the layout scale by screen height, against the 640 dp
     * design size given below.
     */
    override fun isBaseOnWidth(): Boolean {
        return false
    }

    override fun getSizeInDp(): Float {
        return 640f
    }

    private fun chenckVersionTask(type: String) {
        val task: CheckVersionTask
        try {
            // Any exception is printed, and versionBean then stays null.
            task = CheckVersionTask(this, this)
            task.checkVersion(type)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //Version Check Task 回调，需要在去升级的时候传递给升级界面
    override fun onSuccess(bean: VersionBean) {
        versionBean = bean
    }

    override fun sendLorvevelData(data: ByteArray?): Boolean {
        var status = false
        if (mService != null) {
            // Lorvevel data uses the same sendGAIAPacket channel. The result is false when the
            // service is not bound.
            status = mService!!.sendGAIAPacket(data)
        }
        return status
    }

    override fun getFirmwareVerLorvevel(payload: ByteArray?, state: Int) {
        if (null != payload) {
            // Each of the first three bytes is read as one character, so the bytes 49, 50 and 51
            // become "1.2.3". The payload needs at least three bytes.
            APIVersion = payload[0].toChar().toString() + "." + payload[1].toChar() + "." + payload[2].toChar()
        }
    }

    override fun getBatteryLorvevel(payload: ByteArray?, state: Int) {
        if (null != payload) {
            // Bytes are signed, so a value above 127 becomes negative after toInt. The payload
            // needs at least two bytes.
            val batteryLeft = payload[0].toInt()
            val batteryRight = payload[1].toInt()
            changeBattery(batteryLeft, batteryRight)
        }
    }

    private fun changeBattery(left: Int, right: Int) {
        try {
            // Each side's bar is updated only when BatteryUtil.checkNeedChange allows it. The bar
            // then shows BatteryUtil's stored value, not the raw level.
            if (BatteryUtil.checkNeedChange(left, true)) {
                val left_progressbar = findViewById<ContentLoadingProgressBar>(R.id.left_progressbar)
                left_progressbar!!.progress = BatteryUtil.currentPowerLeft
                left_progressbar!!.progressDrawable = resources.getDrawable(BatteryUtil.getDrawableId(true), null)
            }
            if (BatteryUtil.checkNeedChange(right, false)) {
                val right_progressbar = findViewById<ContentLoadingProgressBar>(R.id.right_progressbar)
                right_progressbar!!.progress = BatteryUtil.currentPowerRight
                right_progressbar!!.progressDrawable = resources.getDrawable(BatteryUtil.getDrawableId(false), null)
            }
            // The log shows the raw left value next to the value the left bar displays.
            e("当前电量", "实际电量：$left, 进度显示电量：${BatteryUtil.currentPowerLeft}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onChargerConnected(isConnected: Boolean) {

    }

    private fun calculateBattery(level: Int): Double {
        // Treats the level as millivolts and maps 3.0 V to 4.2 V onto 0 to 100. For example, 3600
        // gives 3.6 V, which is 0.6 / 1.2 × 100 = 50. Values outside that range give results below
        // 0 or above 100.
        val voltage = level.toFloat() / 1000
        return (voltage - 3) / (4.2 - 3) * 100
    }
}
