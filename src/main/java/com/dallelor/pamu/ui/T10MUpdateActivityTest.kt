/*
 * Runs a firmware-update screen for a left/right device pair. It fetches a list of test firmware
 * names, downloads the one the user picks, sorts the files in the downloaded folder into
 * file-system, left and right images, and passes them to the FOTA manager. The upgrade button
 * forces a reconnect, and the next CONNECTED message shows the firmware list. The download
 * callbacks post to MyHandler, whose DOWNLOADED case calls startUpgradeWhich. Service messages and
 * FOTA listener callbacks share the flags isStart, isUpdating, isCancel, isConnected and
 * isFileSystem, and these flags decide how each later event is handled.
 */
package com.dallelor.pamu.ui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View

import com.lorvevel.libfota1562.AgentPartnerEnum
import com.lorvevel.libfota1562.LorvevelFotaExListener1562
import com.lorvevel.libfota1562.SppLinkParam
import com.lorvevel.libfota1562.stage.FotaStage
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.bean.VersionBean
import com.dallelor.pamu.bean.VersionBeanTest
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.bluetooth.lorvevel.LorvevelUpdateMgr
import com.dallelor.pamu.bluetooth.lorvevel.updata.DeviceWhichOne
import com.dallelor.pamu.bluetooth.lorvevel.updata.DownloadEnum
import com.dallelor.pamu.bluetooth.lorvevel.updata.UpdateStep
import com.dallelor.pamu.net.CheckVersionTaskTest
import com.dallelor.pamu.net.DownloadCallback
import com.dallelor.pamu.net.DownloadTask
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.isHant
import com.dallelor.pamu.utils.language
import com.dallelor.pamu.utils.sendEmptyToTarget
import com.dallelor.pamu.utils.sendToTarget
import com.dallelor.pamu.utils.setIsUpdate
import com.dallelor.pamu.utils.setStatusbarTrance
import com.dallelor.pamu.utils.showDialog2Button
import com.dallelor.pamu.utils.showListDialog
import com.dallelor.pamu.utils.showToastShort

import kotlinx.android.synthetic.main.activity_t10_m_update.*

import java.io.File
import java.lang.ref.WeakReference

class T10MUpdateActivityTest : ServiceActivity(), LorvevelUpdateMgr.SendListener, View.OnClickListener, DownloadCallback {
    /**
     * Set only by the radio listeners. While it is null, upgradeWhichOne starts nothing and
     * checkPathIsEmpty reports empty.
     */
    private var selectedPos: DeviceWhichOne? = null
    /**
     * Selects both the button action in onClick and the layout branch in initUiByVersion. It is
     * assigned only inside the intent check in initView.
     */
    private lateinit var updateStep: UpdateStep
    /**
     * Built in onServiceConnected. Every use goes through ?., so calls made before the service
     * binds do nothing.
     */
    var manager: LorvevelUpdateMgr? = null
    private var versionBean: VersionBean? = null
    private var version: String? = null
    /**
     * True from the confirmed upgrade dialog until the next CONNECTED message. While it is set, a
     * disconnect re-enables the button and onFailed ignores failures.
     */
    private var isStart = false
    /**
     * True from startUpgradeWhich until onFailed or the final reboot. It picks which back-press
     * dialog appears and whether a reconnect during an update is passed on to the manager.
     */
    private var isUpdating = false
    /**
     * When set, onFailed finishes the activity with resultCode instead of returning the screen to
     * NewVersion.
     */
    private var isBackPress = false
    /**
     * Set by onFailed. While it is set, CONNECTED messages are ignored, and doUpdate(1) may
     * restart flashing straight away with the paths already downloaded.
     */
    private var isCancel = false     // 手动取消
    /**
     * Stays 0 until the upgrade dialog is confirmed, then becomes 1. It is passed to setResult on
     * a normal back press or after an abort triggered by back.
     */
    private var resultCode = 0
    /**
     * Becomes true once the manager is built. Before that, a disconnect never calls the manager.
     */
    var mIsReOpen = false
    private lateinit var handler: MyHandler
    private lateinit var downTask: DownloadTask
    //T10
    private var mIsFileSystemNeedToUpgrade = true
    /**
     * False during the first (FOTA) pass and true during the file-system pass. It picks the "ROFS"
     * or "FOTA" label and the branch taken in onDeviceRebooted.
     */
    private var isFileSystem = false
    /**
     * The three paths stay empty until MyHandler's DOWNLOADED case fills them, matched by file
     * name.
     */
    private var systemPath = ""
    private var leftPath = ""
    private var rightPath = ""
    /**
     * Device address read at service connect. Each start call wraps it in SppLinkParam.
     */
    private var addressBlu: String? = null
    /**
     * Starts true and is updated only by connection-state messages.
     */
    private var isConnected = true
    private var filePath: String? = null
    /**
     * Filled asynchronously by checkVersion. If it is still null when the device reconnects, no
     * firmware list appears and no download starts.
     */
    private var beanTest: VersionBeanTest? = null // 测试版本

    override fun connectFailed() {
    }

    /**
     * handler and downTask are assigned after checkVersion and initView. initView sets NewVersion,
     * so the branch of initUiByVersion that posts to handler is not reached during creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_t10_m_update)
        setStatusbarTrance(window, false)
        setIsUpdate(this, true)
        checkVersion()
        initView()
        handler = MyHandler(this)
        downTask = DownloadTask(this, this)
    }

    /**
     * Only onSuccess is implemented here, so beanTest stays null unless the request succeeds.
     */
    private fun checkVersion() {
        CheckVersionTaskTest(this, object : CheckVersionTaskTest.CallbackListener {
            override fun onSuccess(bean: VersionBeanTest) {
                beanTest = bean
            }
        }).checkVersion("testT10MVersion")
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // Any radio change re-enables a disabled upgrade button. For example, on first show no
        // side is selected, so NewVersion leaves the button disabled, and picking a side enables
        // it.
        radioGroup.setOnCheckedChangeListener { _, _ ->
            if (!upgradeBtn.isEnabled)
                refreshUpgradeBtn(getString(R.string.upgrade), true)
        }
        radioLeft.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) selectedPos = DeviceWhichOne.Left
        }
        radioRight.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) selectedPos = DeviceWhichOne.Right
        }
        radioDouble.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) selectedPos = DeviceWhichOne.Double
        }
        upgradeBtn.setOnClickListener(this)
        backLeft.setOnClickListener(this)
        title_left.text = getString(R.string.upgrade_title)
        // A missing "Version" extra is shown as "0". updateStep is always set to NewVersion here,
        // whatever versionBean holds.
        if (intent != null) {
            version = intent.getStringExtra("Version")
            versionBean = intent.getSerializableExtra("versionBean") as VersionBean?
            current_version.text = String.format(getString(R.string.current_ver), version ?: "0")
            this.updateStep = UpdateStep.NewVersion
            initUiByVersion()
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            backLeft -> onBackPressed()
            upgradeBtn -> {
                // NewVersion starts an upgrade and Updating cancels one. LastVersion and any other
                // step do nothing.
                when (updateStep) {
                    UpdateStep.NewVersion -> doUpdate(1)
                    UpdateStep.Updating -> doUpdate(2)
                    else -> {}
                }
            }
        }
    }

    //1开启升级，2取消升级
    private fun doUpdate(state: Int) {
        // Quick path: after a failure (isCancel), if the selected side's files exist and the
        // service is connected, flashing restarts without a dialog or download. Otherwise,
        // confirming the dialog sets isStart and resultCode and forces a reconnect. The firmware
        // list appears only when the following CONNECTED message arrives.
        if (state == 1) {
            if (isCancel && !checkPathIsEmpty() && mService != null && mService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                startUpgradeWhich()
                isCancel = false
            } else {
                isCancel = false
                showDialog2Button(this@T10MUpdateActivityTest, R.string.updateAsk, R.string.upgrade_title) {
                    //强制重连设备
                    isStart = true
                    resultCode = 1 //告诉回调已开始升级
                    mService.reconnectToDevice()
                }
            }
        } else if (state == 2) {
            // Cancel asks the manager to stop and disables the button. Nothing here re-enables it;
            // a later callback has to refresh it.
            manager?.cancelUpdate()
            refreshUpgradeBtn(getString(R.string.cancel), false)
        }
    }

    /**
     * If an update is running while connected, confirming the dialog cancels with isBackPress set,
     * so onFailed finishes the activity. If an update is running while disconnected, confirming
     * opens MainActivity. Disconnected with no update opens MainActivity directly. Only the last
     * case returns resultCode and leaves normally. Any exception is printed and swallowed.
     */
    override fun onBackPressed() {
        try {
            if (mService != null && isUpdating && isConnected) {
                showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) {
                    this.isBackPress = true
                    doUpdate(2)
                }
            } else if (mService != null && isUpdating && !isConnected) {
                showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) {
                    startMainActivity()
                }
            } else if (!isConnected) startMainActivity()
            else {
                this.setResult(this.resultCode)
                super.onBackPressed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    /**
     * Rebuilds the layout for updateStep. NewVersion enables the button only when checkPathIsEmpty
     * is false, and LastVersion disables both the button and the radios.
     */
    @SuppressLint("SetTextI18n")
    private fun initUiByVersion() {
        try {
            when (this.updateStep) {
                UpdateStep.NewVersion -> {
                    if (!checkPathIsEmpty())
                        refreshUpgradeBtn(getString(R.string.upgrade), true)
                    else
                        refreshUpgradeBtn(getString(R.string.upgrade), false)
                    versionHint.setTextColor(resources.getColor(R.color.textColorRed))
                    versionHint.text = getString(R.string.haveNewVer)
                    versionHint.visibility = View.VISIBLE
                    versionInfoLayout.visibility = View.VISIBLE
                    progressbar.visibility = View.GONE
                    versionBean?.let {
                        this.versionTxt.text = it.version
                        this.sizeTxt.text = String.format(getString(R.string.file_size), it.size)
                        this.discTxt.text = getUpdateInfo()
                    }
                    setRadioGroupEnable(true)
                }
                UpdateStep.LastVersion -> {
                    refreshUpgradeBtn(getString(R.string.upgrade), false)
                    versionHint.setTextColor(resources.getColor(R.color.textColorTitle))
                    versionHint.text = getString(R.string.isNewVer)
                    versionHint.visibility = View.VISIBLE
                    versionInfoLayout.visibility = View.GONE
                    progressbar.visibility = View.GONE
                    radioGroup.isFocusable = false
                    setRadioGroupEnable(false)
                }
                // The cancel button starts disabled and becomes enabled after 1500 ms, but only if
                // isUpdating is still true at that moment.
                UpdateStep.Updating -> {
                    setRadioGroupEnable(false)
                    refreshUpgradeBtn(getString(R.string.cancel), false)
                    handler.postDelayed({
                        if (isUpdating) refreshUpgradeBtn(getString(R.string.cancel), true)
                    }, 1500)
                    versionHint.visibility = View.INVISIBLE
                    progressbar.visibility = View.VISIBLE
                    setBarProgress(0f)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //通知界面改变
    internal fun notifyRefreshUI(step: UpdateStep) {
        // May be called from listener threads. The step is stored first, then the layout is
        // applied on the UI thread.
        this.updateStep = step
        runOnUiThread { initUiByVersion() }
    }

    //获取升级描述
    private fun getUpdateInfo(): String {
        // Picks the update text by the suffix of the language string. Chinese is split further by
        // isHant. A missing field returns "". For example, a language ending in "fr" returns
        // updateinfo_fr.
        return when {
            //语言选择
            language(this).endsWith("zh") -> {
                if (isHant(this)) {
                    versionBean?.updateinfo_zh_Hant ?: return ""
                } else {
                    versionBean?.updateinfo_zh ?: return ""
                }
            }
            language(this).endsWith("fr") -> {
                versionBean?.updateinfo_fr ?: return ""
            }
            language(this).endsWith("ja") -> {
                versionBean?.updateinfo_ja ?: return ""
            }
            language(this).endsWith("ko") -> {
                versionBean?.updateinfo_ko ?: return ""
            }
            language(this).endsWith("ru") -> {
                versionBean?.updateinfo_ru ?: return ""
            }
            language(this).endsWith("es") -> {
                versionBean?.updateinfo_es ?: return ""
            }
            language(this).endsWith("de") -> {
                versionBean?.updateinfo_de ?: return ""
            }
            else -> {
                versionBean?.updateinfo ?: return ""
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending delayed posts (reconnect, deviceConnected, cancel-button enable) so that
        // none of them runs after destroy.
        handler.removeCallbacksAndMessages(null)
        setIsUpdate(this, false)
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            //GAIA 就绪
            BluetoothService.MESSAGE_GAIA_READY -> e(
                    "GAIA_READY", "Handle a message from BLE service: GAIA_READY"
            )
            //收到 GAIA 数据
            BluetoothService.MESSAGE_VENDOR_FRAME -> {
                // Raw GAIA payloads are forwarded unchanged to the manager, which parses them.
                val receivedData = msg.obj as ByteArray
                manager?.onReceiveData(receivedData)
            }
            //绑定状态变化
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
                val bondState = msg.obj as Int
                when (bondState) {
                    BluetoothDevice.BOND_BONDING -> displayLongToast("Device is BONDING")
                    BluetoothDevice.BOND_BONDED -> displayLongToast("Device is BONDED")
                    else -> displayLongToast("Device is BOND NONE")
                }
            }
            //连接状态变化
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> {
                val connectionState = msg.obj as Int
                when (connectionState) {
                    BluetoothProfile.STATE_DISCONNECTED -> e("connectionState", "Device is DISCONNECTED")
                    BluetoothProfile.STATE_CONNECTING -> e("connectionState", "Device is CONNECTING")
                    BluetoothProfile.STATE_CONNECTED -> e("connectionState", "Device is CONNECTED")
                    BluetoothProfile.STATE_DISCONNECTING -> e("connectionState", "Device is DISCONNECTING")
                    else -> e("connectionState", "Device is UNKNOWN")
                }
                // On disconnect while isStart is set, the button is re-enabled and nothing else
                // happens. Otherwise the button is disabled. Once the manager exists, a disconnect
                // during the commit stage of a running update schedules a reconnect after 15000
                // ms, and any other disconnect is reported to the manager.
                if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    isConnected = false
                    if (isStart) {
                        refreshUpgradeBtn(getString(R.string.upgrade), true)
                        return
                    }
                    refreshUpgradeBtn(getString(R.string.cancel), false)
                    if (mIsReOpen) {
                        //提交阶段断线时延时重连，否则通知管理器已断开
                        if (FotaStage.gIsDoingCommit && isUpdating) {
                            handler.postDelayed({ mService.reconnectToDevice() }, (10000 + 5000).toLong())
                        } else {
                            manager?.deviceDisConnected()
                        }
                    }
                } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    // isCancel makes the handler return before any of the start or reconnect
                    // handling below.
                    isConnected = true
                    if (isCancel) return //取消升级后不处理
                    // First connect after the confirmed dialog: isStart is cleared and the list of
                    // test firmware names is shown. Picking an entry downloads that file.
                    if (isStart) {
                        isStart = false
                        refreshUpgradeBtn(getString(R.string.upgrade), true)
                        beanTest?.let {
                            val firms = it.firmName
                            // Sorts firmName in place, so pos indexes the same sorted order the
                            // dialog shows.
                            firms.sort()
                            showListDialog(this@T10MUpdateActivityTest, "选择需要更新的版本", firms) { pos ->
                                val url = "https://downloads.example/myfiles/T10M_Firmware/" + firms[pos]
                                e("现在下载", url)
                                downTask.downFile(url)
                            }
                        }
                        return
                    }
                    //升级中重连后延时通知管理器
                    if (isUpdating) handler.postDelayed({ manager?.deviceConnected() }, 10000)
                } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                    // While the forced reconnect is in progress, the button shows the connecting
                    // text and stays disabled.
                    if (isStart) refreshUpgradeBtn(getString(R.string.snack_bar_connecting), false)
                }
            }
        }
    }

    /**
     * The manager receives this activity as its SendListener. If reading the device address
     * throws, manager and mIsReOpen are already set but addressBlu stays null.
     */
    override fun onServiceConnected() {
        try {
            manager = LorvevelUpdateMgr(this, mLorvevelFotaExListener, this)
            mIsReOpen = true
            addressBlu = mService.device.address
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onServiceDisconnected() {
    }

    override fun sendLorvevelData(data: ByteArray?): Boolean {
        // Outbound path for the manager's packets. It returns false when no service is bound.
        return mService != null && mService.sendGAIAPacket(data)
    }

    //升级监听
    private val mLorvevelFotaExListener: LorvevelFotaExListener1562 = object : LorvevelFotaExListener1562 {
        @SuppressLint("SetTextI18n")
        override fun onProgressChanged(role: Int, progress: Int) {
            // role 0 is shown as AGENT and role 1 as PARTNER. For example, role 1 with progress 42
            // during the second pass shows "PARTNER ROFS 42%". Any other role clears the text, but
            // the bar still moves.
            runOnUiThread {
                if (versionHint.visibility != View.VISIBLE) {
                    versionHint.visibility = View.VISIBLE
                }
                val type = if (isFileSystem) "ROFS" else "FOTA"
                versionHint.text = when (role) {
                    0 -> {
                        AgentPartnerEnum.AGENT.name + " " + type + " " + progress.toString() + "%"
                    }
                    1 -> {
                        AgentPartnerEnum.PARTNER.name + " " + type + " " + progress.toString() + "%"
                    }
                    else -> ""
                }
                progressbar.progress = progress
            }
        }

        override fun onTransferCompleted() {}
        override fun onCompleted() {}
        // The first reboot, after the FOTA pass, starts the file-system pass, and the Double
        // selection gives systemPath for both sides. The next reboot ends the update, marks
        // LastVersion, clears isUpdating and then runs the back-press logic.
        override fun onDeviceRebooted() {
            if (!isFileSystem) {
                isFileSystem = true
                if (selectedPos == DeviceWhichOne.Double) {
                    startDualUpgrade(systemPath, systemPath)
                } else {
                    startUpgrade(systemPath)
                }
            } else {
                isFileSystem = false
                showToastShort(this@T10MUpdateActivityTest, getString(R.string.updateFinish))
                notifyRefreshUI(UpdateStep.LastVersion)
                isUpdating = false
                onBackPressed()
            }
        }

        override fun onFailed(stageEnum: Int, errorEnum: Int) {
            runOnUiThread {
                // After this guard, isUpdating, isCancel and isFileSystem are set so that doUpdate can
                // take the quick restart, from the first pass.
                if (isStart) return@runOnUiThread //强制重连前不执行任何操作
                isUpdating = false
                isCancel = true
                isFileSystem = false
                // Error code 9 gets the abort toast, and every other code gets the generic error
                // toast.
                if (errorEnum == 9) {
                    showToastShort(this@T10MUpdateActivityTest, getString(R.string.upgrade_abort))
                } else {
                    showToastShort(this@T10MUpdateActivityTest, getString(R.string.dialog_upgrade_error_exception))
                }

                // An abort triggered by back finishes here, so the screen is not reset first.
                if (isBackPress) {
                    setResult(resultCode)
                    finish()
                    return@runOnUiThread
                }
                this@T10MUpdateActivityTest.notifyRefreshUI(UpdateStep.NewVersion)
            }
        }

        override fun onAgentChannelReceived(isRightSide: Boolean) {}
    }

    /**
     * The download callbacks only post to handler, which was created in onCreate, so their UI work
     * runs on that thread's looper.
     */
    override fun downloadStart() {
        sendEmptyToTarget(handler, DownloadEnum.DOWNLOADING.ordinal)
        e("download", "downloadStart")
    }

    override fun downloadCompleted(filePath: String) {
        sendToTarget(handler, DownloadEnum.DOWNLOADED.ordinal, filePath)
    }

    override fun downloadError(err: String) {
        sendEmptyToTarget(handler, DownloadEnum.DOWNLOADERRORS.ordinal)
        e("download", "downloadError" + err)
    }

    //下载进度
    override fun downloadProgress(progress: Float) {
        // Message code 4 is matched by MyHandler's numeric branch. That branch is checked after
        // the DownloadEnum ordinals, so 4 must stay distinct from them.
        sendToTarget(handler, 4, progress)
    }

    //检查路径是否为空
    private fun checkPathIsEmpty(): Boolean {
        // Returns true unless the selected side has its files. Double needs both left and right. A
        // null selection counts as empty. systemPath is not checked here.
        var isPathEmpty = true
        selectedPos?.let {
            when (it) {
                DeviceWhichOne.Left -> {
                    if (leftPath.isNotEmpty()) isPathEmpty = false
                }
                DeviceWhichOne.Right -> {
                    if (rightPath.isNotEmpty()) isPathEmpty = false
                }
                DeviceWhichOne.Double -> {
                    if (leftPath.isNotEmpty() && rightPath.isNotEmpty()) isPathEmpty = false
                }
            }
        }
        return isPathEmpty
    }

    private fun setRadioGroupEnable(isEnable: Boolean) {
        // Enables or disables every child of the group, not the group itself.
        for (i in 0 until radioGroup.childCount) {
            radioGroup.getChildAt(i).isEnabled = isEnable
        }
    }

    /**
     * Used for the downloading state: the hint is hidden and the bar is reset to 0 so it can show
     * download progress.
     */
    private fun setUpgradeButton(str: String, enable: Boolean = false) {
        try {
            refreshUpgradeBtn(str, enable)
            versionHint.visibility = View.INVISIBLE
            progressbar.visibility = View.VISIBLE
            setBarProgress(0f)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The text, the enabled state and one of two styles always change together.
     */
    private fun refreshUpgradeBtn(str: String, enable: Boolean) {
        upgradeBtn.text = str
        upgradeBtn.isEnabled = enable
        if (enable) {
            upgradeBtn.setTextColor(resources.getColor(R.color.textPrimary))
            upgradeBtn.setBackgroundResource(R.drawable.button_press_background)
        } else {
            upgradeBtn.setTextColor(resources.getColor(R.color.textColorTitle))
            upgradeBtn.setBackgroundResource(R.drawable.round_conner_grey_bg)
        }
    }

    private fun setBarProgress(progress: Float) {
        // Truncates toward zero, so 57.9 shows as 57.
        progressbar.progress = progress.toInt()
    }

    /**
     * Holds the activity weakly. Once the activity is collected, handleMessage drops each message
     * it receives.
     */
    class MyHandler(activity: T10MUpdateActivityTest) : Handler() {
        private var reference: WeakReference<T10MUpdateActivityTest> = WeakReference(activity)

        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            try {
                reference.get()?.let { act ->
                    when (msg.what) {
                        DownloadEnum.DOWNLOADERRORS.ordinal -> {
                            act.notifyRefreshUI(UpdateStep.NewVersion)
                            showToastShort(act, act.getString(R.string.download_err_hint))
                        }
                        DownloadEnum.DOWNLOADING.ordinal -> {//防连点
                            act.setUpgradeButton(act.getString(R.string.downloading), false)
                        }
                        DownloadEnum.DOWNLOADED.ordinal -> {
                            // The path is listed as a directory. If it is not one, listFiles gives
                            // null, no path changes, and startUpgradeWhich still runs with the
                            // earlier values.
                            val path = msg.obj as String
                            File(path).listFiles()?.let {
                                for (file in it) {
                                    // The checks run in order, so a name containing "T10M_FS" goes
                                    // to systemPath even if it also matches a side pattern. Names
                                    // that match none of the patterns are ignored.
                                    if (file.name.contains("T10M_FS")) {
                                        act.systemPath = file.absolutePath
                                    } else if (file.name.contains("T10M_L")) {
                                        act.leftPath = file.absolutePath
                                    } else if (file.name.contains("T10M_R")) {
                                        act.rightPath = file.absolutePath
                                    }
                                }
                            }
                            act.startUpgradeWhich()
                        }
                        //下载进度
                        4 -> {
                            act.setBarProgress(msg.obj as Float)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets a single image, starts the transfer to the stored address, then switches the UI to
     * Updating. A null manager skips the transfer, but the UI still switches.
     */
    internal fun startUpgrade(filePath: String) {
        try {
            manager?.lorvevelFotaMgrEx?.setFilePath(filePath, null)
            manager?.lorvevelFotaMgrEx?.start(SppLinkParam(addressBlu), 40, true, false, true)
            notifyRefreshUI(UpdateStep.Updating)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The first argument is the right image and the second is the left. upgradeWhichOne passes
     * them in that order.
     */
    internal fun startDualUpgrade(rightP: String, leftP: String) {
        try {
            manager?.lorvevelFotaMgrEx?.setFilePath(rightP, leftP, null)
            manager?.lorvevelFotaMgrEx?.start(SppLinkParam(addressBlu), 40, true, true, true)
            notifyRefreshUI(UpdateStep.Updating)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startUpgradeWhich() {
        try {
            // isUpdating is set even when disconnected. In that case nothing starts until
            // something calls upgradeWhichOne later.
            isUpdating = true
            if (isConnected) upgradeWhichOne()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun upgradeWhichOne() {
        // A null selection starts nothing.
        if (selectedPos == DeviceWhichOne.Left) {
            startUpgrade(leftPath)
        } else if (selectedPos == DeviceWhichOne.Right) {
            startUpgrade(rightPath)
        } else if (selectedPos == DeviceWhichOne.Double) {
            startDualUpgrade(rightPath, leftPath)
        }
    }
}
