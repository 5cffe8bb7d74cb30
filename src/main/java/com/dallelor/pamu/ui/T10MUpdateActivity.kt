/*
 * Runs the firmware update screen for one earbud or a pair. It reads the current version and a
 * VersionBean from the launching intent and compares them to show either an upgrade offer or an
 * up-to-date notice. When the user confirms, it reconnects the Bluetooth device, downloads the
 * package once connected, and sorts the downloaded files by name into file-system, left and right
 * paths. It then starts a single or dual transfer through LorvevelUpdateMgr, which reads device
 * frames from handleMessageFromService and writes through sendLorvevelData. The device reboots
 * twice: the first reboot starts a second pass with the file-system image, and the second ends the
 * update. The flags isStart, isUpdating, isCancel and isConnected decide how each connect,
 * disconnect, failure and back press is handled.
 */
package com.dallelor.pamu.ui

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
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.bluetooth.lorvevel.LorvevelUpdateMgr
import com.dallelor.pamu.bluetooth.lorvevel.updata.DeviceWhichOne
import com.dallelor.pamu.bluetooth.lorvevel.updata.DownloadEnum
import com.dallelor.pamu.bluetooth.lorvevel.updata.UpdateStep
import com.dallelor.pamu.net.DownloadCallback
import com.dallelor.pamu.net.DownloadTask
import com.dallelor.pamu.utils.compareVersion
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.isHant
import com.dallelor.pamu.utils.language
import com.dallelor.pamu.utils.sendEmptyToTarget
import com.dallelor.pamu.utils.sendToTarget
import com.dallelor.pamu.utils.setIsUpdate
import com.dallelor.pamu.utils.setStatusbarTrance
import com.dallelor.pamu.utils.showDialog2Button
import com.dallelor.pamu.utils.showToastShort

import kotlinx.android.synthetic.main.activity_t10_m_update.*

import java.io.File
import java.lang.ref.WeakReference

class T10MUpdateActivity : ServiceActivity(), LorvevelUpdateMgr.SendListener, View.OnClickListener, DownloadCallback {
    var mIsReOpen = false
    private var mIsFileSystemNeedToUpgrade = true

    /**
     * False during the firmware pass and true during the file-system pass. onDeviceRebooted flips
     * it, and it selects "FOTA" or "ROFS" in the progress text.
     */
    var isFileSystem = false
    var isUpdating = false
    /**
     * Set when the user confirms the dialog and cleared when the next connect starts the download.
     * While it is true, disconnects re-enable the upgrade button and onFailed ignores failures.
     */
    var isStart = false
    /**
     * Set by onFailed. On the next upgrade click it lets doUpdate(1) reuse the files already
     * downloaded instead of asking again and downloading again.
     */
    var isCancel = false
    var isBackPress = false
    /**
     * Decides which paths checkPathIsEmpty needs and whether a single or a dual transfer starts.
     * It defaults to both sides.
     */
    var selectedPos: DeviceWhichOne? = DeviceWhichOne.Double
    private lateinit var updateStep: UpdateStep
    private var versionBean: VersionBean? = null
    private var version: String? = null//当前版本
    private lateinit var handler: MyHandler
    private var filePath:String ?=null
    private var addressBlu: String? = null
    var manager: LorvevelUpdateMgr? = null//升级工具类
    var systemPath = ""
    private var leftPath = ""
    private var rightPath = ""
    /**
     * Stays 0 until the user confirms an upgrade, then becomes 1. It is handed to setResult when
     * the screen closes through onBackPressed or onFailed.
     */
    var resultCode = 0
    /**
     * Starts as true so an upgrade can begin before any connection event arrives. Only
     * connection-state messages change it.
     */
    private var isConnected = true
    private lateinit var downTask: DownloadTask

    override fun onCreate(savedInstanceState: Bundle?) {//创建界面
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_t10_m_update)
        setStatusbarTrance(window,false)//布局全屏显示
        setIsUpdate(this, true)//更新状态
        initView()
        // The handler is created here, on the main thread, so download callbacks posted to it
        // update views on that thread.
        handler = MyHandler(this)
        downTask = DownloadTask(this,this)

    }

    //初始化
    private fun initView() {
        upgradeBtn.setOnClickListener(this)//升级按钮
        backLeft.setOnClickListener(this)//左上角箭头
        title_left.text = getString(R.string.upgrade_title)//设置title_left文字
        if (intent != null) {
            version = intent.getStringExtra("Version")//获取version内容
            versionBean = intent.getSerializableExtra("versionBean") as VersionBean?//获取versionBean内容
            current_version.text = String.format(getString(R.string.current_ver),version?:"0")
            //通过比较当前版本和最新版本,最终的选择界面
            updateStep = if (compareVersion(version,versionBean?.version)) UpdateStep.NewVersion else UpdateStep.LastVersion
            initUiByVersion()
        }
    }

    override fun onClick(view: View?) {
        when (view) {
            backLeft -> {//左上角箭头
                onBackPressed()
            }
            upgradeBtn -> {//升级按钮
                when (updateStep) {//若是新版本,就doUpdate(1)启动升级程序,若正在升级,就doUpdate(2)中断升级程序
                    UpdateStep.NewVersion -> {
                        doUpdate(1)
                    }
                    UpdateStep.Updating -> {
                        doUpdate(2)
                    }
                    else -> {}
                }
            }
        }

    }

    /*升级*/
    private fun doUpdate(state:Int){
        when (state) {
            1 -> {//若准备好了升级过程中所需的文件和设备后，点击升级按钮，调用了doUpdate(1)
                // The three conditions use the non-short-circuit `and`, so all of them are always
                // evaluated. The shortcut applies only after a failure set isCancel, the needed
                // paths are filled and the service reports connected.
                if (isCancel and !checkPathIsEmpty() and (mService != null)) {
                    if (mService.connectionState == BluetoothProfile.STATE_CONNECTED) {//已连接
                        startUpgradeWhich()//调用了startUpgradeWhich()
                        isCancel = false
                        return
                    }
                }
                // Cleared here too, so a failed shortcut falls back to the full confirm, reconnect
                // and download path. The download itself starts in the STATE_CONNECTED branch of
                // handleMessageFromService.
                isCancel = false
                //显示带有两个按钮的询问对话框
                showDialog2Button(this, msg = R.string.updateAsk, title = R.string.upgrade_title, action = {
                    isStart = true
                    resultCode = 1
                    mService.reconnectToDevice()//用于重新连接到最后连接的设备
                })
            }
            2 -> {//升级过程中取消升级,调用了doUpdate(2)
                // Only asks the manager to cancel. The UI is reset later by the listener's
                // onFailed, which also finishes the screen when isBackPress is set.
                manager?.cancelUpdate()//取消更新
                refreshUpgradeBtn(getString(R.string.cancel),false)//界面变为"取消"
            }
        }
    }

    override fun onBackPressed() {
        try {
            when {
                // While connected and updating, a confirmed exit cancels the transfer and lets
                // onFailed finish the screen. While disconnected and updating, a confirmed exit
                // opens MainActivity without cancelling. When disconnected and not updating,
                // MainActivity opens directly without finishing this activity. Otherwise the
                // result code is set and the screen closes normally.
                mService != null && isUpdating && isConnected -> {
                    showDialog2Button(this, msg = R.string.abortMsg, title = R.string.abortTitle, action = {
                        isBackPress = true
                        doUpdate(2)
                    })
                }
                mService != null && isUpdating && !isConnected -> {
                    showDialog2Button(this, msg = R.string.abortMsg, title = R.string.abortTitle, action = {
                        startMainActivity()
                    })
                }
                !isConnected -> {
                    startMainActivity()
                }
                else -> {
                    setResult(resultCode)
                    super.onBackPressed()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun startMainActivity(){
        val intent = Intent(this,MainActivity::class.java)
        startActivity(intent)
    }
    //根据版本初始化界面的select
    private fun initUiByVersion() {
        try {
            when (updateStep) {
                UpdateStep.NewVersion -> {//升级新版本
                    // Offers the upgrade: the button is enabled, a red notice is shown and the
                    // version details come from versionBean.
                    refreshUpgradeBtn(getString(R.string.upgrade),true)//刷新升级的按钮,让升级的按钮可用
                    versionHint.setTextColor(resources.getColor(R.color.textColorRed))//将红色的字体,设置为R.color.textColorRed
                    versionHint.text = getString(R.string.haveNewVer)//设置新版本的选项,发现新固件
                    versionHint.visibility = View.VISIBLE//设置可见
                    versionInfoLayout.visibility = View.VISIBLE//显示新的版本的具体信息
                    progressbar.visibility = View.GONE//进度条设置不可见
                    if (versionBean != null) {
                        versionTxt.text = versionBean?.version
                        // The size text is formatted from versionBean.size through the file_size
                        // string resource.
                        sizeTxt.text = String.format(getString(R.string.file_size),versionBean?.size)
                        discTxt.text = getUpdateInfo()//更新信息
                    }
                }
                UpdateStep.LastVersion -> {//固件是最新版本
                    refreshUpgradeBtn(getString(R.string.upgrade),false)//升级不可用
                    versionHint.setTextColor(resources.getColor(R.color.textColorTitle))//黑色的字体,设置为R.color.textColorTitle
                    versionHint.text = getString(R.string.isNewVer)//这是最新的固件,设置为这是最新的固件
                    versionHint.visibility = View.VISIBLE//设置可见
                    versionInfoLayout.visibility = View.GONE//不显示新的版本的具体信息
                    progressbar.visibility = View.GONE//设置不可见
                }
                UpdateStep.Updating -> {//升级过程中
                    // The cancel button stays disabled for 1500 ms. It is enabled only if the
                    // update is still running at that point, so a transfer that ends within that
                    // time never shows it active.
                    refreshUpgradeBtn(getString(R.string.cancel),false)//取消按钮暂不可用
                    handler.postDelayed({
                        if (isUpdating) {
                            refreshUpgradeBtn(getString(R.string.cancel),true)//取消按钮可用
                        }
                    },1500)
                    versionHint.visibility = View.INVISIBLE//不可见
                    progressbar.visibility = View.VISIBLE//可见
                    setBarProgress(0f)//设置进度条的起始
                }
                else -> {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    //通知确认刷新
    internal fun notifyRefreshUI(step:UpdateStep){
        updateStep = step
        runOnUiThread {
            initUiByVersion()
        }
    }
    //根据语言选择升级的信息
    private fun getUpdateInfo(): String {
        // Matches the language code by suffix. For example, "zh" gives updateinfo_zh_Hant when
        // isHant is true and updateinfo_zh otherwise. An unlisted language such as "en" gives
        // updateinfo, and a null field gives an empty string.
        val language = language(this@T10MUpdateActivity)
        return when {
            versionBean == null ->{""}
            language.endsWith("zh") -> if (isHant(this@T10MUpdateActivity)) versionBean?.updateinfo_zh_Hant else versionBean?.updateinfo_zh
            language.endsWith("fr") -> versionBean?.updateinfo_fr
            language.endsWith("ja") -> versionBean?.updateinfo_ja
            language.endsWith("ko") -> versionBean?.updateinfo_ko
            language.endsWith("ru") -> versionBean?.updateinfo_ru
            language.endsWith("es") -> versionBean?.updateinfo_es
            language.endsWith("de") -> versionBean?.updateinfo_de
            else -> versionBean?.updateinfo
        }?:""

    }
    override fun onDestroy() {
        super.onDestroy()
        // Removes pending runnables, including the delayed reconnect and deviceConnected calls, so
        // they cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        setIsUpdate(this, false)//更改更新状态为false
    }

    override fun handleMessageFromService(msg: Message) {//当有蓝牙服务发信息时
        when (msg.what) {
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> {//连接状态改变
                val state = msg.obj as Int
                val stateDescription = when (state) {
                    BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
                    BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
                    BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
                    BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
                    else -> "UNKNOWN"
                }
                e("connectionState", "Device is $stateDescription")
                when (state) {
                    BluetoothProfile.STATE_DISCONNECTED -> {//设备已经断连
                        isConnected = false
                        // The user has confirmed but the download has not started yet, so the
                        // upgrade button is re-enabled and the transfer manager is not told
                        // anything.
                        if (isStart) {//已点击升级,还未开始下载
                            refreshUpgradeBtn(getString(R.string.upgrade),true)//升级可以点击
                            return
                        }
                        refreshUpgradeBtn(getString(R.string.cancel),false)//取消设置为不可点击
                        // mIsReOpen is true once onServiceConnected has created the manager. If
                        // the disconnect happens while FotaStage reports a commit during an
                        // update, the app reconnects itself after 15 s. In every other case the
                        // manager is told about the disconnect.
                        if (mIsReOpen) {//服务已连接过
                            if (FotaStage.gIsDoingCommit&&isUpdating){
                                handler.postDelayed({
                                    mService.reconnectToDevice()
                                },15000L)
                            }else {
                                manager?.deviceDisConnected()
                            }
                        }
                    }
                    BluetoothProfile.STATE_CONNECTED -> {//已经连上蓝牙
                        isConnected = true
                        // After a failure or cancel, reconnects are ignored until doUpdate clears
                        // the flag.
                        if (isCancel) {//已取消升级
                            return
                        }
                        if (isStart) {//启动
                            isStart = false
                            if (versionBean != null){
                                // Only the first connect after confirming downloads the file;
                                // isStart is cleared first so later reconnects skip this. The
                                // callbacks arrive through downloadStart, downloadProgress,
                                // downloadCompleted and downloadError.
                                downTask.downFile(versionBean!!.downUrl)//下载升级文件
                            }
                        } else {
                            if (isUpdating) {
                                // During an update, a reconnect is passed to the manager after a
                                // 10 s delay.
                                handler.postDelayed({
                                    manager?.deviceConnected()
                                }, 10000)

                            }
                        }
                    }
                    BluetoothProfile.STATE_CONNECTING -> {//正在连接
                        if (isStart) {//如果已经点击了升级
                            // While connecting after the user confirmed, the button shows the
                            // connecting text and stays disabled.
                            refreshUpgradeBtn(getString(R.string.snack_bar_connecting),false)
                        }
                    }
                }
            }
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {//配对状态改变
                val state = msg.obj as Int
                val stateDescription: String = when (state) {
                    android.bluetooth.BluetoothDevice.BOND_BONDED -> "BONDED"
                    android.bluetooth.BluetoothDevice.BOND_BONDING -> "BONDING"
                    else -> "BOND NONE"
                }
                displayLongToast("Device is $stateDescription")
            }
            BluetoothService.MESSAGE_GAIA_READY -> e("GAIA_READY", "Handle a message from BLE service: GAIA_READY")
            BluetoothService.MESSAGE_VENDOR_FRAME -> {//收到设备数据
                val bytes = msg.obj as ByteArray
                // Raw vendor frames from the device go straight to the manager, which pairs with
                // sendLorvevelData for the outgoing direction.
                manager?.onReceiveData(bytes)

            }
        }
    }

    override fun connectFailed() {}

    override fun onServiceConnected() {
        try {
            // The manager is created only here, so until the service connects, manager is null and
            // every manager?. call does nothing.
            manager = LorvevelUpdateMgr(this,mLorvevelFotaExListener, this)
            mIsReOpen = true//mIsReOpen为是否注册,注册为true
            val device = mService.device//获取已连接的设备
            // If reading the device or its address throws, the exception is caught and addressBlu
            // stays null. That null value is then passed to SppLinkParam when a transfer starts.
            addressBlu = device.address
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onServiceDisconnected() {}

    override fun sendLorvevelData(data: ByteArray): Boolean {
        // Returns false without sending when there is no service. Otherwise it returns the result
        // of sendGAIAPacket.
        return mService != null && mService.sendGAIAPacket(data)
    }

    //升级的监听器
    private val mLorvevelFotaExListener = object : LorvevelFotaExListener1562 {

        override fun onAgentChannelReceived(isRightSide: Boolean) {
        }

        // Role 0 is shown as AGENT and role 1 as PARTNER; any other role clears the text. For
        // example, role 1 with progress 37 during the file-system pass shows "PARTNER ROFS 37%"
        // and sets the bar to 37.
        override fun onProgressChanged(role: Int, progress: Int) {
            runOnUiThread {
                if (versionHint.visibility != View.VISIBLE) {
                    versionHint.visibility = View.VISIBLE
                }
                val type = if (isFileSystem) "ROFS" else "FOTA"
                versionHint.text = when (role) {
                    0 -> {
                        AgentPartnerEnum.AGENT.name+" "+type+" "+ "$progress%"
                    }
                    1 -> {
                        AgentPartnerEnum.PARTNER.name+" "+type+" "+ "$progress%"
                    }
                    else -> {
                        ""
                    }
                }
                progressbar.progress = progress
            }
        }

        override fun onCompleted() {//升级完成
        }

        override fun onTransferCompleted() {
        }

        // The first reboot ends the firmware pass and starts the file-system pass with systemPath.
        // In dual mode, systemPath is passed as both the right and the left file. The second
        // reboot resets the flag, shows the finish toast, marks the firmware as latest and closes
        // through onBackPressed, with isUpdating already false.
        override fun onDeviceRebooted() {//升级过程中设备重启
            if (!isFileSystem) {
                isFileSystem = true
                if (selectedPos == DeviceWhichOne.Double) {
                    startDualUpgrade(systemPath, systemPath)
                } else {
                    startUpgrade(systemPath)
                }
            } else {
                isFileSystem = false
                showToastShort(this@T10MUpdateActivity, getString(R.string.updateFinish))
                notifyRefreshUI(UpdateStep.LastVersion)
                isUpdating = false
                onBackPressed()
            }
        }

        override fun onFailed(stageEnum: Int, errorEnum: Int) {
            runOnUiThread {
                // Failures that arrive while a confirmed upgrade is still waiting to connect or
                // download are ignored.
                if (isStart) return@runOnUiThread
                isUpdating = false
                isCancel = true
                isFileSystem = false
                // Error code 9 shows the abort toast; any other code shows the generic error
                // toast.
                if (errorEnum == 9) {
                    showToastShort(this@T10MUpdateActivity, getString(R.string.upgrade_abort))
                }else{
                    showToastShort(this@T10MUpdateActivity, getString(R.string.dialog_upgrade_error_exception))
                }
                // When the failure follows a back-press cancel, the screen finishes with the
                // stored result code instead of offering the upgrade again.
                if (isBackPress) {
                    setResult(resultCode)
                    finish()
                    return@runOnUiThread
                }
                notifyRefreshUI(UpdateStep.NewVersion)
            }
        }
    }

    /**
     * Switches the screen into progress mode: it hides the hint, shows the bar at 0 and keeps the
     * button disabled unless enable is passed.
     */
    private fun setUpgradeButton(str: String, enable:Boolean = false){
        try{
            refreshUpgradeBtn(str,enable)//刷新升级按钮
            versionHint.visibility = View.INVISIBLE//提示设置为不可见
            progressbar.visibility = View.VISIBLE//进度条显示
            setBarProgress(0f)//设置进度
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    /**
     * Enabled and disabled states use different text colours and backgrounds, so every button
     * change should go through this method.
     */
    private fun refreshUpgradeBtn(str: String, enable:Boolean){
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

    private fun setBarProgress(progress:Float){
        // Fractions are dropped: 42.9 becomes 42.
        progressbar.progress = progress.toInt()
    }

    override fun downloadStart() {
        sendEmptyToTarget(handler, DownloadEnum.DOWNLOADING.ordinal)
        e("download","downloadStart")
    }

    override fun downloadCompleted(filePath: String) {
        sendToTarget(handler,DownloadEnum.DOWNLOADED.ordinal,filePath)
    }

    override fun downloadError(err: String) {
        sendEmptyToTarget(handler,DownloadEnum.DOWNLOADERRORS.ordinal)
        e("download","downloadError$err")
    }

    override fun downloadProgress(progress: Float) {
        // The literal 4 is the message code that MyHandler's 4 branch reads as a Float progress
        // value.
        sendToTarget(handler,4,progress)//更新下载进度
    }
    class MyHandler(activity: T10MUpdateActivity):Handler(){
        /**
         * A weak reference, so a pending message never keeps a finished activity alive. Messages
         * that arrive after the activity is collected are dropped.
         */
        private var reference : WeakReference<T10MUpdateActivity> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            try {
                val activity = reference.get()
                if (activity != null) {
                    when (msg.what) {
                        DownloadEnum.DOWNLOADERRORS.ordinal -> {
                            with(activity){
                                notifyRefreshUI(UpdateStep.NewVersion)//通知确认刷新
                                showToastShort(activity,getString(R.string.download_err_hint))//吐司显示下载错误
                            }
                        }
                        DownloadEnum.DOWNLOADING.ordinal -> {

                            with(activity){
                                setUpgradeButton(getString(R.string.downloading))//正在下载中
                            }
                        }
                        DownloadEnum.DOWNLOADED.ordinal -> {
                            with(activity){
                                // The downloaded path is treated as a directory. If it is not one,
                                // listFiles returns null and no path is assigned.
                                val filePath = msg.obj as String
                                val files = File(filePath).listFiles()
                                    files?.forEach {
                                        val name = it.name
                                        // The first matching substring wins for each file. A name
                                        // matching none of the three patterns is ignored, and a
                                        // later file with a match overwrites an earlier path.
                                        when{
                                            name.contains("T10M_FS") -> systemPath = it.absolutePath
                                            name.contains("T10M_L") -> leftPath = it.absolutePath
                                            name.contains("T10M_R") -> rightPath = it.absolutePath
                                        }
                                    }
                                // The upgrade starts right after sorting; checkPathIsEmpty is not
                                // consulted on this path.
                                startUpgradeWhich()
                            }
                        }
                        4 ->{//更新下载进度
                            with(activity){
                                setBarProgress(msg.obj as Float)
                            }
                        }
                        else ->{

                        }
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }


    /**
     * Returns true when no side is selected or when a path the selection needs is empty. Dual mode
     * needs both the left and the right path.
     */
    private fun checkPathIsEmpty():Boolean{
        val pos = selectedPos?:return true
        when(pos){
            DeviceWhichOne.Left ->{
                if (leftPath.isEmpty()) return true
            }
            DeviceWhichOne.Right ->{
                if (rightPath.isEmpty()) return true
            }
            DeviceWhichOne.Double ->{
                if (leftPath.isEmpty() or rightPath.isEmpty()) return true
            }
        }
        return false
    }
    internal fun startUpgrade(filePath: String) {//开启单侧升级
        try {
            manager?.lorvevelFotaMgrEx?.setFilePath(filePath, null)//filePath文件的路径
            // Same call as in startDualUpgrade except that the fourth argument is false here and
            // true there.
            manager?.lorvevelFotaMgrEx?.start(SppLinkParam(addressBlu),40,true,false,true)//addressBlu蓝牙的地址
            notifyRefreshUI(UpdateStep.Updating)
        } catch (e: Exception) {
           e.printStackTrace()
        }
    }
    internal fun startDualUpgrade(rightP:String, leftP:String){
        try{
            // Right path first, then left. upgradeWhichOne passes rightPath and leftPath in that
            // order.
            manager?.lorvevelFotaMgrEx?.setFilePath(rightP,leftP,null)//rightP右侧文件路径,leftP左侧文件的路径,下载完成后赋值
            manager?.lorvevelFotaMgrEx?.start(SppLinkParam(addressBlu),40,true,true, true)
            notifyRefreshUI(UpdateStep.Updating)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    private fun startUpgradeWhich(){
        try{
            // isUpdating is set even when the device is disconnected. In that case the transfer
            // does not start here, and later connects take the deviceConnected branch of
            // handleMessageFromService.
            isUpdating = true
            if (isConnected) {
                upgradeWhichOne()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    private fun upgradeWhichOne(){
        // A null selection starts nothing.
        when(selectedPos){
            DeviceWhichOne.Left -> startUpgrade(leftPath)
            DeviceWhichOne.Right -> startUpgrade(rightPath)
            DeviceWhichOne.Double -> startDualUpgrade(rightPath, leftPath)
            else -> {}
        }
    }
    private fun setRadioGroupEnable(isEnable:Boolean){}
}
