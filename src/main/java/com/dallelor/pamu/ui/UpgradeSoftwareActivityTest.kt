/*
 * Screen that downloads a chosen firmware file and passes it to the bound BluetoothService to
 * upgrade the connected device. The current version and a VersionBean come from the launch intent,
 * and a separate CheckVersionTaskTest call fills the list of firmware names the user picks from.
 * DownloadTask reports through the DownloadCallback methods, which post to MyHandler; once the
 * download finishes, MyHandler starts the upgrade. Service events arrive in
 * handleMessageFromService and drive progress, confirmations, error dialogs and the connection
 * flags. updateState selects both the layout drawn by initUiByVersion and what the upgrade button
 * does in onClick. The flags isCancelClick, isBackPress, isUpgradeSuccess, isUpgradeError and
 * isUpgradeDisconnect together decide what the upgrade-disconnect message does.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.dallelor.eqlibrary.Utils
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.bean.VersionBean
import com.dallelor.pamu.bean.VersionBeanTest
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.net.CheckVersionTaskTest
import com.dallelor.pamu.net.DownloadCallback
import com.dallelor.pamu.net.DownloadTask
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.isSingleClick
import com.dallelor.pamu.utils.isZh
import com.dallelor.pamu.utils.sendEmptyToTarget
import com.dallelor.pamu.utils.sendToTarget
import com.dallelor.pamu.utils.setStatusbarTrance
import com.dallelor.pamu.utils.showDialog2Button
import com.dallelor.pamu.utils.showDialogOKNotCancel
import com.dallelor.pamu.utils.showDialogOk
import com.dallelor.pamu.utils.showErrorDialog
import com.dallelor.pamu.utils.showListDialog
import com.dallelor.pamu.utils.showToastShort

import java.io.File
import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_upgrade_software.*

import vmupgrade.UpgradeError
import vmupgrade.codes.ResumePoints
import vmupgrade.codes.ReturnCodes

class UpgradeSoftwareActivityTest : ServiceActivity(), View.OnClickListener, DownloadCallback {

    private val TAG = "UpgradeSoftwareActivity"

    /**
     * Last resume point reported by upgrade message 2; it is passed to the error dialog so the
     * dialog can show where the upgrade stopped.
     */
    private var step = 0
    private var version: String? = null
    private var filePath: String? = null
    /**
     * 0 is the initial value; initUiByVersion draws it as a disabled button with the up-to-date
     * hint.
     */
    private var updateState: Int = 0   //1 有新版本，2 正在更新，3更新失败，4已取消
    /**
     * Message codes for MyHandler. Download progress uses the literal 4, which is sent by
     * downloadProgress and checked in MyHandler.
     */
    private val DOWNLOADERRORS = 1
    private val DOWNLOADING = 2
    private val DOWNLOADED = 3
    private var versionBean: VersionBean? = null
    /**
     * Elapsed-realtime stamp taken when step 0 is first reported. It is reset to 0 on start,
     * finish and error, and it is kept across instance-state saves.
     */
    private var mStartTime: Long = 0
    /**
     * Starts true. Only STATE_CONNECTED and STATE_DISCONNECTED messages change it; connecting and
     * disconnecting leave it as it was.
     */
    private var isConnected: Boolean = true
    /**
     * Set when an error dialog is answered while the link is still up; from then on the upgrade
     * button does nothing.
     */
    private var isUpgradeError: Boolean = false
    /**
     * True when the upgrade link dropped without a user cancel. It changes how error dialogs close
     * and stops the usual jump to MainActivity on disconnect.
     */
    private var isUpgradeDisconnect: Boolean = false
    private lateinit var handler: MyHandler
    /**
     * Marks that the next upgrade-disconnect message was caused by the cancel button, so that
     * message does not count as an unexpected drop.
     */
    private var isCancelClick: Boolean = false
    private var isBackPress: Boolean = false
    private var isUpgradeSuccess: Boolean = false
    private val START_TIME_KEY = "START_TIME"
    lateinit var downTask: DownloadTask
    /**
     * Filled by the checkVersion callback. While it is null, pressing the button in state 1 does
     * nothing.
     */
    private var beanTest: VersionBeanTest? = null

    /**
     * setContentView must run before initEvent and initView because both use the synthetic view
     * references. handler and downTask are created before any download can start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_software)
        setStatusbarTrance(window, false)
        initEvent()
        initView()
        checkVersion()
        handler = MyHandler(this)
        downTask = DownloadTask(this, this)
        if (null != intent) {
            version = intent.getStringExtra("Version")
            versionBean = intent.getSerializableExtra("versionBean") as VersionBean?
            current_version.text = getString(R.string.current_ver).format(version)
            // Opening with an intent always starts in state 1, which enables the upgrade button
            // and shows the version details.
            updateState = 1
            initUiByVersion()
        }
    }

    /**
     * Requests the firmware list under the key "testT10Version" and only keeps the result on
     * success; no failure path is handled here.
     */
    private fun checkVersion() {
        CheckVersionTaskTest(this, object : CheckVersionTaskTest.CallbackListener {
            override fun onSuccess(bean: VersionBeanTest) {
                beanTest = bean
            }
        }).checkVersion("testT10Version")
    }

    /**
     * Re-enables upgrade handling in the service each time the screen returns, if the service is
     * bound.
     */
    override fun onResume() {
        super.onResume()
        if (mService != null) {
            mService!!.enableUpgrade(true)
        }
    }

    /**
     * Leaves upgrade handling on while an upgrade is running, so leaving the screen does not stop
     * it.
     */
    override fun onPause() {
        super.onPause()
        if (mService != null) {
            if (!mService!!.isUpgrading) {
                mService!!.enableUpgrade(false)
            }
        }
    }

    /**
     * Upgrade handling is switched off on stop only when an upgrade is marked running but the link
     * is down.
     */
    override fun onStop() {
        super.onStop()
        if (mService != null) {
            if (mService!!.isUpgrading) {
                if (!isConnected)
                    mService!!.enableUpgrade(false)
            }
        }
    }

    /**
     * A zero start time is never saved, so containsKey on restore tells whether a real stamp
     * exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mStartTime != 0L)
            outState.putLong(START_TIME_KEY, mStartTime)
    }

    /**
     * A stamp already set in this instance takes priority over the saved one.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (mStartTime == 0L && savedInstanceState.containsKey(START_TIME_KEY)) {
            mStartTime = savedInstanceState.getLong(START_TIME_KEY)
        }
    }

    private fun initDialog() {

    }

    private fun initView() {
        initDialog()
        upgradeBtn.setOnClickListener(this)
    }

    private fun initEvent() {
        backLeft.setOnClickListener(this)
        title_left.text = getString(R.string.upgrade_title)

    }

    /**
     * A click is ignored unless isSingleClick(v.id) returns true. Exceptions from either branch
     * are caught and printed, so a failed action leaves the state as it was.
     */
    override fun onClick(v: View?) {
        try {
            if (v != null && isSingleClick(v.id)) {
                if (v === backLeft) {
                    onBackPressed()
                } else if (v === upgradeBtn) {
                    try {
                        // After an error dialog has been answered with the link up, the button
                        // stays inert until the activity is recreated.
                        if (isUpgradeError) {
                            return
                        }
                        when (updateState) {
                            // Sorts the names in place, then downloads the one picked. For
                            // example, names ["b.bin","a.bin"] become ["a.bin","b.bin"], and
                            // choosing index 0 downloads "a.bin".
                            1 -> if (beanTest != null) {
                                val firms = beanTest!!.firmName
                                firms.sort()
                                showListDialog(this, "选择需要更新的版本", firms ) {
                                    val url = "https://downloads.example/myfiles/T10_Firmware/" + firms[it]
                                    e("现在下载", url)
                                    downTask.downFile(url)
                                }
                            }
                            // Cancel only works while connected. It sets isCancelClick before
                            // aborting so the disconnect that follows is not counted as an
                            // unexpected drop, and state 4 greys out the button.
                            2 -> {
                                if (isConnected) {
                                    isCancelClick = true
                                    updateState = 4
                                    abortUpgrade()
                                    initUiByVersion()
                                } else
                                    showToastShort(this, getString(R.string.update_uncancel))
                            }

                            // Retry after a dropped upgrade. It reuses the file already downloaded
                            // instead of downloading again.
                            3 -> {
                                if (filePath != null)
                                    startUpgrade(File(filePath!!))
                            }
                            else -> {
                            }
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Aborts only if the service reports an upgrade in progress; otherwise it does nothing.
     */
    private fun abortUpgrade() {
        if (mService != null) {
            if (mService!!.isUpgrading) {
                mService!!.abortUpgrade()
            }
        }
    }

    /**
     * mStartTime is cleared so the next step-0 message records a fresh start. If the service is
     * not bound, mService!! throws; the exception is caught here and updateState stays unchanged.
     */
    private fun startUpgrade(file: File?) {
        try {
            if (file != null) {
                mStartTime = 0
                mService!!.startUpgrade(file)
                isUpgradeDisconnect = false
                updateState = 2
                initUiByVersion()
            } else {
                displayFileError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * All download callbacks only post to handler, so the UI changes run on the looper thread the
     * handler was created on.
     */
    override fun downloadStart() {
        sendEmptyToTarget(handler, DOWNLOADING)
        e("download", "downloadStart")
    }

    override fun downloadCompleted(filePath: String) {
        sendToTarget(handler, DOWNLOADED, filePath)
    }

    override fun downloadError(err: String) {
        sendEmptyToTarget(handler, DOWNLOADERRORS)
        e("download", "downloadError" + err)
    }

    override fun downloadProgress(progress: Float) {
        // 4 is the progress code that MyHandler.handleMessage checks for.
        sendToTarget(handler, 4, progress)
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // connection state changed
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> run {
                // The connection state arrives boxed in msg.obj; a null value throws at the !! on
                // the next line.
                val connectionState = msg.obj as Int?
                onConnectionStateChanged(connectionState!!)

                // stateDescription is used only for the log line at the end of this branch.
                val stateDescription: String
                when (connectionState) {
                    BluetoothAdapter.STATE_CONNECTED -> {
                        stateDescription = "CONNECTED"

                    }
                    BluetoothAdapter.STATE_CONNECTING -> stateDescription = "CONNECTING"
                    BluetoothAdapter.STATE_DISCONNECTED -> stateDescription = "DISCONNECTED"
                    BluetoothAdapter.STATE_DISCONNECTING -> stateDescription = "DISCONNECTING"
                    else -> stateDescription = "UNKNOWN"
                }

                if (connectionState == BluetoothAdapter.STATE_CONNECTED) {
                    isConnected = true
                } else if (connectionState == BluetoothAdapter.STATE_DISCONNECTED) {

                    // A disconnect while no upgrade is running returns to MainActivity, unless the
                    // drop happened during an upgrade (isUpgradeDisconnect).
                    isConnected = false
                    if (mService == null || !mService!!.isUpgrading) {
                        if (!isUpgradeDisconnect) {
                            startMainActivity()
                        }
                    }
                }
                e(TAG, "Handle a message from BLE service: CONNECTION_STATE_HAS_CHANGED: $stateDescription")
            }
            // bond state changed
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
                // Any bond state other than BONDING or BONDED is reported as "BOND NONE".
                val bondState = msg.obj as Int
                val bondStateString: String
                when (bondState) {
                    BluetoothDevice.BOND_BONDING -> {
                        bondStateString = "BONDING"
                    }
                    BluetoothDevice.BOND_BONDED -> {
                        bondStateString = "BONDED"
                    }
                    BluetoothDevice.BOND_NONE -> bondStateString = "BOND NONE"
                    else -> bondStateString = "BOND NONE"
                }
                // The bond toast is suppressed while an upgrade is running.
                if (mService == null || !mService!!.isUpgrading) {
                    displayLongToast(getString(R.string.toast_device_information) + bondStateString)
                }
                e(TAG, "Handle a message from BLE service: DEVICE_BOND_STATE_HAS_CHANGED: $bondStateString")

            }
            BluetoothService.MESSAGE_GATT_SUPPORT -> {
                e(TAG, "Handle a message from BLE service: " + "GATT_SUPPORT")

            }
            BluetoothService.MESSAGE_GAIA_PACKET -> {
            }
            BluetoothService.MESSAGE_GAIA_READY -> {
                e(TAG, "Handle a message from BLE service: " + "GAIA_READY")

            }
            BluetoothService.MESSAGE_GATT_READY -> {
                e(TAG, "Handle a message from BLE service: " + "GATT_READY")

            }
            BluetoothService.MESSAGE_GATT_MESSAGE -> {
                // arg1 carries the GATT message type and obj carries its payload;
                // onReceiveGattMessage casts the payload per type.
                val gattType = msg.arg1
                val data: Any = msg.obj
                onReceiveGattMessage(gattType, data)
                e(TAG, "Handle a message from BLE service: " + "GATT_MESSAGE")

            }
            BluetoothService.MESSAGE_UPGRADE_MESSAGE -> {
                try {
                    // arg1 is the upgrade message code and obj its content. A cast failure inside
                    // is caught here, so one bad message does not stop later ones.
                    onReceiveUpgradeMessage(msg.arg1, msg.obj)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            else -> e(TAG, "Handle a message from BLE service: UNKNOWN MESSAGE: " + msg.what)
        }
    }

    override fun connectFailed() {
    }


    /**
     * Switches upgrade handling and debug logs off once the service is no longer bound.
     */
    override fun onServiceDisconnected() {
        mService!!.enableUpgrade(false)
        mService!!.enableDebugLogs(false)
    }

    /**
     * After binding, an upgrade that is already running (for example after the activity was
     * recreated) gets its connection feedback through restoreUpgradeDialog.
     */
    override fun onServiceConnected() {
        mService!!.enableUpgrade(true)
        mService!!.enableDebugLogs(false)
        restoreUpgradeDialog()
    }

    private fun onConnectionStateChanged(state: Int) {
        showUpgradingDialogs(state)
    }

    private fun restoreUpgradeDialog() {
        if (mService != null) {
            if (mService!!.isUpgrading) {
                showUpgradingDialogs(mService!!.connectionState)
            }
        }
    }

    /**
     * Shows a toast only when the link is back up during an upgrade; every other state shows
     * nothing.
     */
    private fun showUpgradingDialogs(state: Int) {
        if (mService != null) {
            if (mService!!.isUpgrading) {
                if (state == BluetoothAdapter.STATE_CONNECTED) {
                    showToastShort(this, "Device connected")
                }
            }
        }
    }

    /**
     * Codes: 0 finished, 1 confirmation request, 2 step change, 3 error, 4 progress as a Double, 5
     * upgrade link dropped. Unknown codes are ignored.
     */
    private fun onReceiveUpgradeMessage(message: Int, content: Any?) {
        when (message) {
            // upgrade finished
            0 -> {
                mStartTime = 0
                // No dialog is shown here; the completion dialog appears when message 5 later sees
                // isUpgradeSuccess.
                isUpgradeSuccess = true
            }
            1 -> {
                askForConfirmation(content as Int)
            }
            4 -> {
                // Double to Float, then truncated to Int in setBarProgress, so 37.8 shows as 37.
                setBarProgress((content as Double).toFloat())
            }
            3 -> {
                mStartTime = 0
                manageError(content as UpgradeError)
            }
            2 -> {
                val step = content as Int
                // The start time is stamped only on the first step-0 report; a repeated step 0
                // keeps the earlier stamp.
                if (step == 0 && mStartTime == 0L) {
                    mStartTime = SystemClock.elapsedRealtime()
                }
                this.step = step
                val stepLabel = ResumePoints.getLabel(step)

                e("upgrade step", stepLabel)
            }
            // upgrade disconnected
            5 -> {
                // A drop that follows a cancel click clears the flag and is not counted as an
                // unexpected drop; any other drop sets isUpgradeDisconnect.
                try {
                    if (isCancelClick) {
                        isCancelClick = false
                    } else {
                        isUpgradeDisconnect = true
                    }
                    // After a back-press abort, a success or an error, the screen closes. On
                    // success it closes only after the completion dialog is confirmed. finish()
                    // does not return, so on the non-success path the state-3 update below still
                    // runs.
                    if (isBackPress || isUpgradeSuccess || isUpgradeError) {
                        if (isUpgradeSuccess) {
                            showDialogOKNotCancel(this, R.string.updateFinish, R.string.hint) {
                                this.finish()
                            }
                            return

                        }
                        finish()
                    }
                    // If a downloaded file exists, state 3 offers to retry the upgrade with that
                    // file.
                    if (filePath != null) {
                        updateState = 3
                        initUiByVersion()
                        showToastShort(this, "upgrade disconnect")

                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    private fun displayUpgradeComplete() {
        showDialogOk(this, R.string.alert_upgrade_complete_message, R.string.alert_upgrade_complete_title)
    }


    /**
     * Requests 1 to 3 are confirmed automatically. Requests 4 and 5 ask the user first, and any
     * other value gets no reply.
     */
    private fun askForConfirmation(confirmation: Int) {
        when (confirmation) {
            1 -> mService!!.sendConfirmation(confirmation, true)
            2 -> mService!!.sendConfirmation(
                confirmation,
                true
            )
            3 -> mService!!.sendConfirmation(confirmation, true)
            4 -> displayConfirmationDialog(confirmation,
                R.string.alert_upgrade_sync_id_different_title, R.string.alert_upgrade_sync_id_different_message)
            5 -> displayConfirmationDialog(confirmation,
                R.string.alert_upgrade_low_battery_title, R.string.alert_upgrade_low_battery_message)
        }
    }

    /**
     * Only error type 3 carries a device return code. It is shown as text from ReturnCodes plus
     * the code in hex; the other types show a fixed message with an empty code. Type 5 and unknown
     * types show nothing.
     */
    private fun manageError(error: UpgradeError) {
        when (error.error) {

            1 -> {
                val msg = getString(R.string.dialog_upgrade_error_board_not_ready)
                showErrorDialog(msg, "")
            }
            2 -> {
                val msg = getString(R.string.dialog_upgrade_error_protocol_exception)
                showErrorDialog(msg, "")
            }
            3 -> {
                val msg = ReturnCodes.getReturnCodesMessage(error.returnCode)
                val code = Utils.getIntToHexadecimal(error.returnCode)
                showErrorDialog(msg, code)
            }
            4 -> {
                val msg = getString(R.string.dialog_upgrade_error_exception)
                showErrorDialog(msg, "")
            }
            6 -> displayFileError()
        }
    }

    private fun showErrorDialog(msg: String, code: String) {
        try {
            // The callback runs when the user answers the dialog. After an unexpected drop it
            // closes this screen if the link is up, or goes to MainActivity if not; otherwise it
            // locks the upgrade button through isUpgradeError.
            showErrorDialog(this, msg, code, step) {
                if (isUpgradeDisconnect) {
                    if (isConnected)
                        this.finish()
                    else
                        startMainActivity()

                } else
                    isUpgradeError = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun displayFileError() {
        showDialogOk(this, R.string.alert_file_error_message, R.string.alert_file_error_title)
    }


    /**
     * The dialog cannot be dismissed, so the device always gets an answer. Continue sends true;
     * abort sends false and moves to state 4, which greys out the button.
     */
    private fun displayConfirmationDialog(confirmation: Int, title: Int, message: Int) {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(message).setTitle(title)
                .setPositiveButton(
                    R.string.button_continue
                ) { dialog, id -> mService!!.sendConfirmation(confirmation, true) }
                .setNegativeButton(R.string.button_abort
                ) { dialog, id ->
                    mService!!.sendConfirmation(confirmation, false)
                    updateState = 4
                    initUiByVersion()
                }
            builder.setCancelable(false)
            builder.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Type 6 and GATT_MESSAGE_MTU_SUPPORTED carry a Boolean and show a toast only when it is
     * false. MTU_UPDATED carries an Int and always shows it.
     */
    private fun onReceiveGattMessage(gattMessage: Int, data: Any?) {
        try {
            when (gattMessage) {
                6 -> {
                    val success = data as Boolean
                    if (!success) {
                        Toast.makeText(this, R.string.toast_rwcp_not_supported, Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                BluetoothService.GATT_MESSAGE_MTU_SUPPORTED -> {
                    val success = data as Boolean
                    if (!success) {
                        Toast.makeText(this, R.string.toast_mtu_not_supported, Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                BluetoothService.GATT_MESSAGE_MTU_UPDATED -> {
                    val mtu = data as Int
                    Toast.makeText(this, getString(R.string.toast_mtu_updated) + " " + mtu, Toast.LENGTH_SHORT)
                        .show()
                }
                else -> return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Three cases. While upgrading and connected, a confirm dialog aborts the upgrade and sets
     * isBackPress so the later disconnect closes the screen. While upgrading but disconnected,
     * confirming goes to MainActivity. Otherwise a lost link goes to MainActivity and a live link
     * does a normal back.
     */
    override fun onBackPressed() {
        try {
            if (mService != null) {
                if (mService!!.isUpgrading) {
                    if (isConnected) {
                        showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) {
                            isBackPress = true
                            abortUpgradeVer()
                        }
                        return
                    }
                }
            }
            if (mService != null) {
                if (mService!!.isUpgrading) {
                    if (!isConnected) {
                        showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) {
                            startMainActivity()
                        }
                        return
                    }
                }
            }
            if (!isConnected)
                startMainActivity()
            else
                super.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Starts MainActivity without finishing this activity.
     */
    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    /**
     * Unlike abortUpgrade there is no isUpgrading check; the only caller, onBackPressed, has
     * already checked it.
     */
    private fun abortUpgradeVer() {
        mService!!.abortUpgrade()
    }


    /**
     * Holds the activity through a WeakReference so queued messages do not keep a destroyed
     * activity in memory. The no-argument Handler constructor binds to the looper of the thread
     * that creates it, here the thread running onCreate.
     */
    class MyHandler(activity: UpgradeSoftwareActivityTest) : Handler() {
        private var reference: WeakReference<UpgradeSoftwareActivityTest>? = WeakReference(
            activity
        )

        override fun handleMessage(msg: Message) {
            try {
                // Messages that arrive after the activity has been collected are dropped.
                val activity = reference!!.get()
                if (activity != null) {
                    if (msg.what == activity.DOWNLOADERRORS) {
                        // A failed download returns to state 1 so the user can pick a firmware
                        // again.
                        activity.updateState = 1
                        activity.initUiByVersion()
                        showToastShort(activity, activity.getString(R.string.download_err_hint))

                    } else if (msg.what == activity.DOWNLOADING) {
                        // While downloading, the button is disabled and the progress bar is shown
                        // from 0.
                        activity.setUpgradeButton(activity.getString(R.string.downloading), false)

                    } else if (msg.what == activity.DOWNLOADED) {
                        val filePath = msg.obj as String
                        // The path is stored before starting so that a later drop can retry the
                        // same file in state 3.
                        activity.filePath = filePath
                        activity.startUpgrade(File(filePath))
                        e("DOWNLOADED", filePath)
                    } else if (msg.what == 4) {
                        activity.setBarProgress(msg.obj as Float)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Fractions are truncated, for example 42.9 becomes 42.
     */
    private fun setBarProgress(progress: Float) {
        progressbar.progress = progress.toInt()
    }

    /**
     * Returns true when versionBean's version is newer than the current version. Dot-separated
     * parts are compared as strings with compareTo. For example, "1.2" against "1.3" returns true.
     * "1.2" against "1.2.1" compares the shared parts as equal, then sees the extra "1" as greater
     * than "0" and returns true, while "1.2" against "1.2.0" returns false. When the current
     * version has more parts and the shared parts are equal, it returns false. Missing versions or
     * exceptions also return false.
     */
    private fun compareVersion(): Boolean {
        try {
            val oldVerStr = version?.split(".")
            val newVerStr = versionBean?.version?.split(".")
            if (oldVerStr != null && newVerStr != null) {
                if (oldVerStr.size == newVerStr.size) {
                    for (i in 0 until oldVerStr.size) {
                        if (oldVerStr[i].compareTo(newVerStr[i]) < 0) {
                            return true
                        } else if (oldVerStr[i].compareTo(newVerStr[i]) > 0) {
                            return false
                        }
                    }
                } else if (oldVerStr.size < newVerStr.size) {
                    for (i in 0 until oldVerStr.size) {
                        if (oldVerStr[i].compareTo(newVerStr[i]) < 0) {
                            return true
                        } else if (oldVerStr[i].compareTo(newVerStr[i]) > 0) {
                            return false
                        }
                    }
                    for (i in 1..newVerStr.size - oldVerStr.size) {
                        if (newVerStr[oldVerStr.size + i - 1].compareTo("0") > 0) {
                            return true
                        }
                        if (i == newVerStr.size - oldVerStr.size) {
                            return false
                        }
                    }
                } else if (oldVerStr.size > newVerStr.size) {
                    for (i in 0 until newVerStr.size) {
                        if (oldVerStr[i].compareTo(newVerStr[i]) < 0) {
                            return true
                        } else if (oldVerStr[i].compareTo(newVerStr[i]) > 0) {
                            return false
                        }
                    }
                    return false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Each state sets the button text, style and enabled flag, the hint, and the visibility of the
     * progress bar. Only state 1 fills in the version details, and states 2 to 4 reset the bar to
     * 0.
     */
    private fun initUiByVersion() {
        try {
            when (updateState) {
                0 -> {

                    upgradeBtn.isEnabled = false
                    upgradeBtn.text = getString(R.string.upgrade)
                    upgradeBtn.setBackgroundResource(R.drawable.round_conner_grey_bg)
                    upgradeBtn.setTextColor(resources.getColor(R.color.textColorTitle))
                    versionHint.setTextColor(resources.getColor(R.color.textColorTitle))
                    versionHint.text = getString(R.string.isNewVer)
                    versionHint.visibility = View.VISIBLE
                    versionInfoLayout.visibility = View.GONE
                    progressbar.visibility = View.GONE
                }
                1 -> {
                    upgradeBtn.isEnabled = true
                    upgradeBtn.text = getString(R.string.upgrade)
                    upgradeBtn.setBackgroundResource(R.drawable.button_press_background)
                    upgradeBtn.setTextColor(resources.getColor(R.color.textPrimary))
                    versionHint.setTextColor(resources.getColor(R.color.textColorRed))
                    versionHint.text = getString(R.string.haveNewVer)
                    versionHint.visibility = View.VISIBLE
                    versionInfoLayout.visibility = View.VISIBLE
                    progressbar.visibility = View.GONE
                    // Copies the new version number, the formatted size and the release notes from
                    // versionBean, if it was supplied.
                    versionBean?.run {
                        versionTxt.text = version
                        sizeTxt.text = getString(R.string.file_size).format(size)
                        // isZh decides whether the Chinese release notes or the default ones are
                        // shown.
                        discTxt.text = if (isZh(this@UpgradeSoftwareActivityTest)) updateinfo_zh else updateinfo
                    }
                }
                2 -> {
                    upgradeBtn.text = getString(R.string.cancel)
                    upgradeBtn.setTextColor(resources.getColor(R.color.textPrimary))
                    upgradeBtn.setBackgroundResource(R.drawable.button_press_background)
                    upgradeBtn.isEnabled = true
                    // The hint is made INVISIBLE instead of GONE, so it still takes up its space
                    // while the bar is shown.
                    versionHint.visibility = View.INVISIBLE
                    progressbar.visibility = View.VISIBLE
                    setBarProgress(0f)
                }
                3 -> {
                    upgradeBtn.text = getString(R.string.upgrade)
                    upgradeBtn.setTextColor(resources.getColor(R.color.textPrimary))
                    upgradeBtn.setBackgroundResource(R.drawable.button_press_background)
                    upgradeBtn.isEnabled = true
                    versionHint.setTextColor(resources.getColor(R.color.textColorRed))
                    versionHint.text = getString(R.string.haveNewVer)
                    versionHint.visibility = View.VISIBLE
                    progressbar.visibility = View.GONE
                    setBarProgress(0f)
                }
                4 -> {
                    upgradeBtn.text = getString(R.string.upgrade)
                    upgradeBtn.setTextColor(resources.getColor(R.color.textColorTitle))
                    upgradeBtn.setBackgroundResource(R.drawable.round_conner_grey_bg)
                    upgradeBtn.isEnabled = false
                    versionHint.setTextColor(resources.getColor(R.color.textColorRed))
                    versionHint.text = getString(R.string.haveNewVer)
                    // State 4 hides the hint and the bar and leaves a greyed, disabled button, so
                    // the session cannot be restarted from this screen.
                    versionHint.visibility = View.GONE
                    progressbar.visibility = View.GONE
                    setBarProgress(0f)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used during a download: grey style, hint hidden, progress bar shown and reset to 0.
     */
    private fun setUpgradeButton(str: String, enable: Boolean) {
        try {
            upgradeBtn.text = str
            upgradeBtn.setTextColor(resources.getColor(R.color.textColorTitle))
            upgradeBtn.setBackgroundResource(R.drawable.round_conner_grey_bg)
            upgradeBtn.isEnabled = enable
            versionHint.visibility = View.INVISIBLE
            progressbar.visibility = View.VISIBLE
            setBarProgress(0f)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
