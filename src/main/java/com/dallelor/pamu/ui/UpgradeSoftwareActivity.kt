/*
 * Drives a firmware upgrade from start to finish: it compares the device's current version with an
 * offered one, downloads the upgrade file, then hands it to the Bluetooth service and follows its
 * progress. Download callbacks are posted to a handler, and service events arrive through
 * handleMessageFromService; both change updateState and then call initUiByVersion to redraw the
 * button, hint and progress bar. Several flags (isCancelClick, isBackPress, isUpgradeSuccess,
 * isUpgradeError, isUpgradeDisconnect) record how an upgrade was stopped. The "upgrade ended"
 * message then reads them to decide whether to finish, go to MainActivity or offer a retry. The
 * service must be bound (mService) before an upgrade can start.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar

import com.dallelor.eqlibrary.Utils
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.bean.VersionBean
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.net.DownloadCallback
import com.dallelor.pamu.net.DownloadTask
import com.dallelor.pamu.utils.showDialog2Button
import com.dallelor.pamu.utils.showDialogOKNotCancel
import com.dallelor.pamu.utils.showDialogOk
import com.dallelor.pamu.utils.showErrorDialog
import com.dallelor.pamu.utils.language
import com.dallelor.pamu.utils.isHant
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.sendEmptyToTarget
import com.dallelor.pamu.utils.sendToTarget
import com.dallelor.pamu.utils.isSingleClick
import com.dallelor.pamu.utils.setStatusbarTrance
import com.dallelor.pamu.utils.showToastShort

import java.io.File
import java.lang.ref.WeakReference

import vmupgrade.UpgradeError
import vmupgrade.codes.ResumePoints
import vmupgrade.codes.ReturnCodes

/**
 * The upgrade button's action depends on updateState. 0 means no newer version (button disabled),
 * 1 means a newer version is offered, 2 means an upgrade is running (the button cancels), 3 means
 * a downloaded file is ready to retry, and 4 means stopped with the button disabled.
 */
class UpgradeSoftwareActivity : ServiceActivity(), View.OnClickListener, DownloadCallback {
    private val TAG = "UpgradeSoftwareActivity"

    /**
     * Set to the elapsed-realtime clock when the service reports step 0 for the first time. It is
     * reset to 0 on a new start, on completion and on error, and it is kept across activity
     * recreation.
     */
    private var mStartTime: Long = 0
    /**
     * Becomes true when an upgrade ends without a cancel-button press. While it is true, a later
     * DISCONNECTED event does not open MainActivity, and the error dialog's dismissal finishes or
     * navigates instead of setting isUpgradeError.
     */
    private var isUpgradeDisconnect = false
    /**
     * Set by upgrade message 0; when the "ended" message comes later, it shows the finish dialog
     * instead of the retry path.
     */
    private var isUpgradeSuccess = false
    /**
     * Set when an error dialog is dismissed during an upgrade that has not ended. After that, the
     * upgrade button does nothing, and the next "ended" message finishes the activity.
     */
    private var isUpgradeError = false

    /**
     * What codes for handler messages coming from the download callbacks; progress uses the
     * literal 4, which these three values do not overlap.
     */
    private val DOWNLOADERRORS = 1
    private val DOWNLOADING = 2
    private val DOWNLOADED = 3

    /**
     * Starts as true and is updated only by CONNECTED and DISCONNECTED events from the service;
     * CONNECTING and DISCONNECTING leave it unchanged.
     */
    private var isConnected = true
    /**
     * Last resume point reported by the service; it is passed to the error dialog so the failing
     * step can be shown.
     */
    private var step = 0

    private var version: String? = null

    private var updateState: Int = 0
    private var versionBean: VersionBean? = null
    lateinit var downTask: DownloadTask
    private lateinit var handler: MyHandler
    /**
     * Path of the downloaded upgrade file. Once it is set, an aborted upgrade moves to state 3, so
     * the same file can be flashed again without a new download.
     */
    private var filePath: String? = null
    /**
     * Tells the "ended" message that the abort came from the cancel button, so it does not set
     * isUpgradeDisconnect.
     */
    private var isCancelClick = false
    /**
     * Set when the user confirms the abort from the back button; the "ended" message then finishes
     * the activity.
     */
    private var isBackPress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_software)

        setStatusbarTrance(window, false)

        initEvent()
        initView()

        handler = MyHandler(this)
        downTask = DownloadTask(this, this)

        // The intent carries the device's current version string and the offered VersionBean.
        // updateState becomes 1 only if compareVersion finds the offer newer; otherwise it is 0
        // and the button stays disabled.
        if (intent != null) {
            version = intent.getStringExtra("Version")
            versionBean = intent.getSerializableExtra("versionBean") as VersionBean?
            val view = findViewById<TextView>(R.id.current_version)
            view.text = String.format(getString(R.string.current_ver), version)
            updateState = if (compareVersion()) {
                1
            } else {
                0
            }
            initUiByVersion()
        }
    }

    override fun onResume() {
        super.onResume()
        // While the screen is visible, the service is put in upgrade mode, so its upgrade messages
        // reach this activity.
        if (mService != null) {
            mService.enableUpgrade(true)
        }
    }

    override fun onPause() {
        super.onPause()
        if (mService != null) {
            // Upgrade mode is turned off when leaving, unless an upgrade is in progress; a running
            // upgrade keeps going in the background.
            if (!mService.isUpgrading) {
                mService.enableUpgrade(false)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (mService != null) {
            // A running upgrade keeps upgrade mode on when stopped, except when the device is
            // already disconnected.
            if (mService.isUpgrading) {
                if (!isConnected) {
                    mService.enableUpgrade(false)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A zero start time is not saved, so a restore leaves mStartTime at 0.
        if (mStartTime != 0L) {
            outState.putLong(START_TIME_KEY, mStartTime)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The saved value is applied only if no start time has been recorded since recreation, so
        // a fresher value is never overwritten.
        if (mStartTime == 0L && savedInstanceState.containsKey(START_TIME_KEY)) {
            mStartTime = savedInstanceState.getLong(START_TIME_KEY)
        }
    }

    private fun initView() {
        initDialog()
        val upgradeBtn = findViewById<Button>(R.id.upgradeBtn)
        upgradeBtn.setOnClickListener(this)
    }

    private fun initEvent() {
        val backLeft = findViewById<ImageView>(R.id.backLeft)
        backLeft.setOnClickListener(this)

        val titleLeftTxt = findViewById<TextView>(R.id.title_left)
        titleLeftTxt.text = getString(R.string.upgrade_title)
    }

    override fun onClick(v: View?) {
        try {
            // isSingleClick filters out repeated taps on the same view id before any action runs.
            if (v == null || !isSingleClick(v.id)) {
                return
            }
            if (v == findViewById<ImageView>(R.id.backLeft)) {
                onBackPressed()
            } else if (v == findViewById<Button>(R.id.upgradeBtn)) {
                try {
                    // After an error dialog has been dismissed mid-upgrade, the button stays
                    // inert.
                    if (isUpgradeError) return
                    // In state 1, the download starts after the user confirms. In state 3, it
                    // re-flashes the file already downloaded. Other states have no action here,
                    // and state 0 and 4 keep the button disabled anyway.
                    when (updateState) {
                        1 -> {
                            showDialog2Button(this@UpgradeSoftwareActivity, R.string.updateAsk,
                                    R.string.upgrade_title) {
                                versionBean?.let { downTask.downFile(it.downUrl) }
                            }
                        }
                        2 -> {
                            if (isConnected) {
                                // The cancel is marked before aborting, so the service's later
                                // "ended" message treats it as a user cancel. If a file was
                                // downloaded, that message then moves the screen on from state 4
                                // to 3.
                                isCancelClick = true
                                updateState = 4
                                abortUpgrade()
                                initUiByVersion()
                            } else {
                                showToastShort(this@UpgradeSoftwareActivity, getString(R.string.update_uncancel))
                            }

                        }
                        3 -> {
                            if (filePath != null) {
                                startUpgrade(File(filePath!!))
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun abortUpgrade() {
        if (mService != null) {
            if (mService.isUpgrading) {
                mService.abortUpgrade()
            }
        }
    }

    private fun startUpgrade(file: File?) {
        try {
            if (file != null) {
                // The start time is cleared so the next step-0 report records a new one; the UI
                // then switches to state 2 with the button acting as cancel.
                mStartTime = 0
                mService.startUpgrade(file)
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

    override fun downloadStart() {
        // Download callbacks only post to the handler; all view changes happen in MyHandler, on
        // the thread whose looper the handler was built with in onCreate.
        sendEmptyToTarget(handler, DOWNLOADING)
        e("download", "downloadStart")
    }

    override fun downloadCompleted(filePath: String) {
        sendToTarget(handler, DOWNLOADED, filePath)
    }

    override fun downloadError(err: String) {
        sendEmptyToTarget(handler, DOWNLOADERRORS)
        e("download", "downloadError$err")
    }

    override fun downloadProgress(progress: Float) {
        // Progress uses what = 4 with a Float payload, which MyHandler passes to setBarProgress.
        sendToTarget(handler, 4, progress)
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> {
                val newState = msg.obj as Int
                onConnectionStateChanged(newState)
                val stateDescription = when (newState) {
                    BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
                    BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
                    BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
                    BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
                    else -> "UNKNOWN"
                }
                // On disconnect with no upgrade running, the user is sent to MainActivity, unless
                // the disconnect follows an upgrade that just ended (isUpgradeDisconnect).
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    isConnected = true
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    isConnected = false

                    if (mService != null) {
                        if (!mService.isUpgrading) {
                            if (!isUpgradeDisconnect) {
                                startMainActivity()
                            }
                        }
                    } else {
                        if (!isUpgradeDisconnect) {
                            startMainActivity()
                        }
                    }
                }
                e(TAG, "Handle a message from BLE service: CONNECTION_STATE_HAS_CHANGED: $stateDescription")
            }
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
                val bondState = msg.obj as Int
                var state = ""
                when (bondState) {
                    BluetoothDevice.BOND_BONDING -> state = "BONDING"
                    BluetoothDevice.BOND_BONDED -> state = "BONDED"
                    else -> state = "BOND NONE"
                }
                // Bond-state toasts are skipped while an upgrade runs, so the upgrade screen is
                // not interrupted.
                if (mService != null) {
                    if (!mService.isUpgrading) {
                        displayLongToast(getString(R.string.toast_device_information) + state)
                    }
                } else {
                    displayLongToast(getString(R.string.toast_device_information) + state)
                }
                e(TAG, "Handle a message from BLE service: DEVICE_BOND_STATE_HAS_CHANGED: $state")
            }
            BluetoothService.MESSAGE_GATT_SUPPORT -> e(TAG, "Handle a message from BLE service: GATT_SUPPORT")
            BluetoothService.MESSAGE_GAIA_PACKET -> {
            }
            BluetoothService.MESSAGE_GAIA_READY -> e(TAG, "Handle a message from BLE service: GAIA_READY")
            BluetoothService.MESSAGE_GATT_READY -> e(TAG, "Handle a message from BLE service: GATT_READY")
            BluetoothService.MESSAGE_GATT_MESSAGE -> {
                val gattMessage = msg.arg1
                val data = msg.obj
                onReceiveGattMessage(gattMessage, data)
                e(TAG, "Handle a message from BLE service: GATT_MESSAGE")
            }
            // Failures in handling an upgrade message, such as a payload of an unexpected type,
            // are caught here so one bad message does not crash the activity.
            BluetoothService.MESSAGE_UPGRADE_MESSAGE -> try
            //UPGRADE_MESSAGE
            {
                onReceiveUpgradeMessage(msg.arg1, msg.obj)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            else -> e(TAG, "Handle a message from BLE service: UNKNOWN MESSAGE: " + msg.what)
        }
    }


    override fun onServiceDisconnected() {
        mService.enableUpgrade(false)
        mService.enableDebugLogs(false)
    }

    /**
     * If the activity comes back while the service is already upgrading, restoreUpgradeDialog
     * tells the user the device is connected again.
     */
    override fun onServiceConnected() {
        mService.enableUpgrade(true)
        mService.enableDebugLogs(false)
        restoreUpgradeDialog()
    }


    private fun onConnectionStateChanged(newState: Int) {
        showUpgradingDialogs(newState)
    }

    private fun restoreUpgradeDialog() {
        if (mService != null) {
            if (mService.isUpgrading) {
                showUpgradingDialogs(mService.connectionState)
            }
        }
    }

    /**
     * Only the CONNECTED state during an active upgrade gives feedback; all other states show
     * nothing.
     */
    private fun showUpgradingDialogs(state: Int) {
        if (mService != null) {
            if (mService.isUpgrading) {
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    showToastShort(this, "Device connected")
                }
            }
        }
    }

    /**
     * Dispatches on the service's upgrade message code, with data typed per code: Int for 1 and 2,
     * UpgradeError for 3, and Double for 4. Code 0 only sets the success flag; the dialog waits
     * for code 5.
     */
    private fun onReceiveUpgradeMessage(upgradeMessage: Int, data: Any?) {
        when (upgradeMessage) {
            // upgrade finished
            0 -> {
                mStartTime = 0
                isUpgradeSuccess = true
            }
            // confirmation required
            1 -> askForConfirmation(data as Int)
            // upgrade step changed
            2 -> {
                val status = data as Int
                // The start time is taken only at step 0 and only once, so a step that is reported
                // again does not reset it.
                if (status == 0 && mStartTime == 0L) {
                    mStartTime = SystemClock.elapsedRealtime()
                }
                step = status
                val stepLabel = ResumePoints.getLabel(status)
                e("upgrade step", stepLabel)
            }
            // upgrade error
            3 -> {
                val error = data as UpgradeError
                mStartTime = 0
                manageError(error)
            }
            // upgrade progress
            4 -> {
                // The Double percentage is narrowed to Float and then truncated to Int in
                // setBarProgress, so 57.8 shows as 57.
                setBarProgress((data as Double).toFloat())
            }
            // upgrade ended or aborted
            5 -> {
                try {
                    // The cancel flag is consumed here; any other end, including a device-side
                    // stop, marks isUpgradeDisconnect.
                    if (isCancelClick) {
                        isCancelClick = false
                    } else {
                        isUpgradeDisconnect = true
                    }
                    // On success, the finish dialog closes the screen and the method returns. On
                    // back-press or error, finish() is called, but the code still falls through to
                    // the state-3 step below.
                    if (isBackPress || isUpgradeSuccess || isUpgradeError) {
                        if (isUpgradeSuccess) {
                            showDialogOKNotCancel(this@UpgradeSoftwareActivity, R.string.updateFinish,
                                    R.string.hint) {
                                finish()
                            }
                            return
                        }
                        finish()
                    }
                    // With a downloaded file in hand, the screen returns to state 3, so the
                    // upgrade button re-flashes that file.
                    if (filePath != null) {
                        updateState = 3
                        initUiByVersion()
                        showToastShort(this@UpgradeSoftwareActivity, getString(R.string.upgrade_abort))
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

    private fun askForConfirmation(confirmation: Int) {
        when (confirmation) {
            // Codes 1, 2 and 3 are confirmed as true without asking. Codes 4 and 5 show a blocking
            // dialog built from the sync-id and low-battery string resources. Any other code gets
            // no reply.
            1, 2, 3 -> mService.sendConfirmation(confirmation, true)
            4 -> displayConfirmationDialog(confirmation, R.string.alert_upgrade_sync_id_different_title, R.string.alert_upgrade_sync_id_different_message)
            5 -> displayConfirmationDialog(confirmation, R.string.alert_upgrade_low_battery_title, R.string.alert_upgrade_low_battery_message)
        }
    }


    /**
     * Error code 3 shows the device's return-code message with the code in hex. Codes 1, 2 and 4
     * show fixed strings, and code 6 shows the file-error dialog. Any other code shows nothing.
     */
    private fun manageError(error: UpgradeError) {
        when (error.error) {
            1 -> {
                val errStr = getString(R.string.dialog_upgrade_error_board_not_ready)
                showErrorDialog(errStr, "")
            }
            2 -> {
                val errStr = getString(R.string.dialog_upgrade_error_protocol_exception)
                showErrorDialog(errStr, "")
            }
            3 -> {
                val errStr = ReturnCodes.getReturnCodesMessage(error.returnCode)
                val code = Utils.getIntToHexadecimal(error.returnCode)
                showErrorDialog(errStr, code)
            }
            6 -> displayFileError()
            4 -> {
                val expStr = getString(R.string.dialog_upgrade_error_exception)
                showErrorDialog(expStr, "")
            }
        }
    }

    /**
     * The call inside has five arguments, so it resolves to the imported utility, not this
     * two-argument method, and does not recurse.
     */
    private fun showErrorDialog(msg: String, code: String) {
        try {
            // On dismissal, an upgrade that already ended closes the screen, or goes to
            // MainActivity if disconnected. Otherwise it only sets isUpgradeError, which blocks
            // the button.
            showErrorDialog(this, msg, code, step) {
                if (isUpgradeDisconnect) {
                    if (isConnected) {
                        finish()
                    } else {
                        startMainActivity()
                    }
                } else {
                    isUpgradeError = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun displayFileError() {
        showDialogOk(this, R.string.alert_file_error_message, R.string.alert_file_error_title)
    }

    /**
     * The dialog cannot be cancelled, so the service always gets an answer. Abort also sets state
     * 4, which disables the button until the service sends its "ended" message.
     */
    private fun displayConfirmationDialog(confirmation: Int, title: Int, message: Int) {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton(R.string.button_continue) { dialog, which -> mService.sendConfirmation(confirmation, true) }
                    .setNegativeButton(R.string.button_abort) { dialog, which ->
                        mService.sendConfirmation(confirmation, false)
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
     * Only three GATT message codes are acted on; all others are ignored. Each payload cast sits
     * in its own try, so a wrong type only logs.
     */
    private fun onReceiveGattMessage(gattMessage: Int, data: Any) {
        when (gattMessage) {
            // RWCP support
            6 -> try {
                if (!(data as Boolean)) {
                    Toast.makeText(this, R.string.toast_rwcp_not_supported, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // MTU request support
            BluetoothService.GATT_MESSAGE_MTU_SUPPORTED -> try {
                if (!(data as Boolean)) {
                    Toast.makeText(this, R.string.toast_mtu_not_supported, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // MTU updated
            BluetoothService.GATT_MESSAGE_MTU_UPDATED -> try {
                val mtu = data as Int
                Toast.makeText(this, getString(R.string.toast_mtu_updated) + " " + mtu, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun connectFailed() {

    }


    /**
     * There are four outcomes. Upgrading and connected asks, then aborts with isBackPress set.
     * Upgrading and disconnected asks, then opens MainActivity. Not upgrading and disconnected
     * goes straight to MainActivity. Otherwise the default back runs.
     */
    override fun onBackPressed() {
        try {
            /* While upgrading, ask before aborting or leaving. */
            if (mService != null) {
                if (mService.isUpgrading) {
                    if (isConnected) {
                        showDialog2Button(this, R.string.abortMsg, R.string.abortTitle) {
                            isBackPress = true
                            // finish() is not called here; the service's "ended" message sees
                            // isBackPress and closes the screen.
                            abortUpgradeVer()
                        }
                        return
                    }
                }
            }
            if (mService != null) {
                if (mService.isUpgrading) {
                    if (!isConnected) {
                        showDialog2Button(this, R.string.abortMsg,
                                R.string.abortTitle) { startMainActivity() }
                        return
                    }
                }
            }
            // This is reached when no upgrade is running or mService is null, so only the
            // connection flag decides.
            if (!isConnected) startMainActivity()
            else
                super.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    private fun abortUpgradeVer() {
        mService.abortUpgrade()
    }

    /**
     * Holds the activity through a WeakReference, so pending messages do not keep it reachable.
     * Messages that arrive after it is collected are dropped.
     */
    class MyHandler(activity: UpgradeSoftwareActivity) : Handler() {
        private var reference: WeakReference<UpgradeSoftwareActivity>? = null

        init {
            reference = WeakReference(activity)
        }

        /**
         * The handler routes by what. Download error returns to state 1 so the user can retry.
         * Downloading greys out the button. Downloaded saves the path and starts the upgrade at
         * once. A what of 4 updates the bar.
         */
        override fun handleMessage(msg: Message) {
            try {
                val activity = reference!!.get()
                if (activity != null) {
                    if (msg.what == activity.DOWNLOADERRORS) {
                        activity.updateState = 1
                        activity.initUiByVersion()
                        showToastShort(activity, activity.getString(R.string.download_err_hint))
                    } else if (msg.what == activity.DOWNLOADING) {
                        val state = activity.getString(R.string.downloading)
                        activity.setUpgradeButton(state, false)
                    } else if (msg.what == activity.DOWNLOADED) {
                        // The path is stored before starting the upgrade, so a later abort can
                        // move to state 3 and reuse it.
                        activity.filePath = msg.obj as String
                        activity.startUpgrade(File(activity.filePath!!))
                        e("DOWNLOADED", activity.filePath!!)
                    } else if (msg.what == 4) {

                        activity.setBarProgress(msg.obj as Float)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun setBarProgress(progress: Float) {
        val progressbar = findViewById<ContentLoadingProgressBar>(R.id.progressbar)
        // The fraction is dropped by toInt, so for example 99.9 shows as 99.
        progressbar.progress = progress.toInt()
    }

    /**
     * compare version
     * @return true if the offered version is newer than the current one
     */
    private fun compareVersion(): Boolean {
        // Versions are split on "." and compared part by part as integers; the first part that
        // differs decides the result. A null version or a non-numeric part (NumberFormatException
        // is caught) gives false.
        try {
            val oldVerStr = version?.split(".")
            val newVerStr = versionBean?.version?.split(".")
            if (oldVerStr == null || newVerStr == null)
                return false
            // With the same number of parts and all parts equal, the loop ends and falls through
            // to return false. So "1.2.3" against "1.2.3" is not newer.
            if (oldVerStr.size == newVerStr.size) {
                for (i in 0 until oldVerStr.size) {
                    if (oldVerStr[i].toInt().compareTo(newVerStr[i].toInt()) < 0) {
                        return true
                    } else if (oldVerStr[i].toInt().compareTo(newVerStr[i].toInt()) > 0) {
                        return false
                    }
                }
            } else {
                // When the offer has more parts and the shared prefix is equal, it is newer only
                // if an extra part is above zero. For example, "1.2" against "1.2.1" checks part 1
                // and returns true, while "1.2" against "1.2.0" reaches the last extra part and
                // returns false.
                if (oldVerStr.size < newVerStr.size) {
                    for (i in 0 until oldVerStr.size) {
                        if (oldVerStr[i].toInt().compareTo(newVerStr[i].toInt()) < 0) {
                            return true
                        } else if (oldVerStr[i].toInt().compareTo(newVerStr[i].toInt()) > 0) {
                            return false
                        }
                    }
                    for (i in 1..newVerStr.size - oldVerStr.size) {
                        if (newVerStr[oldVerStr.size + i - 1].toInt() > 0) {
                            return true
                        }
                        if (i == newVerStr.size - oldVerStr.size) {
                            return false
                        }
                    }
                } else if (oldVerStr.size > newVerStr.size) {
                    // When the current version has more parts, an equal prefix means not newer;
                    // for example, "1.2.0" against "1.2" returns false.
                    for (i in 0 until newVerStr.size) {
                        if (oldVerStr[i].toInt().compareTo(newVerStr[i].toInt()) < 0) {
                            return true
                        } else if (oldVerStr[i].toInt().compareTo(newVerStr[i].toInt()) > 0) {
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
     * Redraws the screen for updateState, looking views up again on each call. States 2, 3 and 4
     * reset the bar to 0, and only state 1 fills in the offered version, size and notes.
     */
    private fun initUiByVersion() {
        try {
            when (updateState) {
                0 -> {
                    val updateBtn = findViewById<Button>(R.id.upgradeBtn)
                    updateBtn.isEnabled = false
                    updateBtn.text = getString(R.string.upgrade)
                    updateBtn.setBackgroundResource(R.drawable.round_conner_grey_bg)
                    updateBtn.setTextColor(resources.getColor(R.color.textColorTitle))
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorTitle))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.isNewVer)
                    findViewById<TextView>(R.id.versionHint).setVisibility(View.VISIBLE)
                    findViewById<View>(R.id.versionInfoLayout).setVisibility(View.GONE)
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).setVisibility(View.GONE)
                }
                1 -> {
                    findViewById<Button>(R.id.upgradeBtn).isEnabled = true
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.button_press_background)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textPrimary))
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorRed))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.haveNewVer)
                    findViewById<TextView>(R.id.versionHint).setVisibility(View.VISIBLE)
                    findViewById<View>(R.id.versionInfoLayout).setVisibility(View.VISIBLE)
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).setVisibility(View.GONE)
                    if (versionBean != null) {
                        findViewById<TextView>(R.id.versionTxt).text = versionBean!!.version
                        findViewById<TextView>(R.id.sizeTxt).text = String.format(getString(R.string.file_size), versionBean!!.size)
                        findViewById<TextView>(R.id.discTxt).text = getUpdateInfo()
                    }
                }
                // During an upgrade the same button acts as cancel, so it stays enabled; the
                // version hint is hidden but keeps its space.
                2 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.cancel)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textPrimary))
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.button_press_background)
                    findViewById<Button>(R.id.upgradeBtn).setEnabled(true)
                    findViewById<TextView>(R.id.versionHint).setVisibility(View.INVISIBLE)
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).setVisibility(View.VISIBLE)
                    setBarProgress(0f)
                }
                3 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textPrimary))
                    findViewById<Button>(R.id.upgradeBtn).setEnabled(true)
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.button_press_background)
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorRed))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.haveNewVer)
                    findViewById<TextView>(R.id.versionHint).setVisibility(View.VISIBLE)
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).setVisibility(View.GONE)
                    setBarProgress(0f)
                }
                // Unlike state 0, the version-info layout is left as it was, so the offered
                // version stays on screen while the button is disabled.
                4 -> {
                    findViewById<Button>(R.id.upgradeBtn).text = getString(R.string.upgrade)
                    findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorTitle))
                    findViewById<Button>(R.id.upgradeBtn).setEnabled(false)
                    findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.round_conner_grey_bg)
                    findViewById<TextView>(R.id.versionHint).setTextColor(resources.getColor(R.color.textColorRed))
                    findViewById<TextView>(R.id.versionHint).text = getString(R.string.haveNewVer)
                    findViewById<TextView>(R.id.versionHint).setVisibility(View.GONE)
                    findViewById<ContentLoadingProgressBar>(R.id.progressbar).setVisibility(View.GONE)
                    setBarProgress(0f)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Used while downloading: the button shows the given text, greyed out, and the bar is shown
     * from 0.
     */
    private fun setUpgradeButton(state: String?, isEnable: Boolean) {
        try {
            findViewById<Button>(R.id.upgradeBtn).text = state
            findViewById<Button>(R.id.upgradeBtn).setTextColor(resources.getColor(R.color.textColorTitle))
            findViewById<Button>(R.id.upgradeBtn).setBackgroundResource(R.drawable.round_conner_grey_bg)
            findViewById<Button>(R.id.upgradeBtn).setEnabled(isEnable)
            findViewById<TextView>(R.id.versionHint).setVisibility(View.INVISIBLE)
            findViewById<ContentLoadingProgressBar>(R.id.progressbar).setVisibility(View.VISIBLE)
            setBarProgress(0f)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     *
     * get update info
     * @return update info
     */
    private fun getUpdateInfo(): String {
        var info = ""
        val currLang = language(this)

        // The language string is matched by suffix in order. Chinese picks the Traditional notes
        // when isHant is true. Any unmatched language, or a missing VersionBean field, falls back
        // to the default notes or to "".
        if (currLang.endsWith("zh")) {
            info = if (isHant(this)) versionBean?.updateinfo_zh_Hant ?: "" else versionBean?.updateinfo_zh ?: ""
        } else if (currLang.endsWith("fr")) {
            info = versionBean?.updateinfo_fr ?: ""
        } else if (currLang.endsWith("ja")) {
            info = versionBean?.updateinfo_ja ?: ""
        } else if (currLang.endsWith("ko")) {
            info = versionBean?.updateinfo_ko ?: ""
        } else if (currLang.endsWith("ru")) {
            info = versionBean?.updateinfo_ru ?: ""
        } else if (currLang.endsWith("es")) {
            info = versionBean?.updateinfo_es ?: ""
        } else if (currLang.endsWith("de")) {
            info = versionBean?.updateinfo_de ?: ""
        } else {
            info = versionBean?.updateinfo ?: ""
        }

        return info
    }

    private fun initDialog() {

    }


    companion object {

        /**
         * Bundle key for mStartTime, used both when saving and when restoring instance state.
         */
        private val START_TIME_KEY = "START_TIME"
    }
}
