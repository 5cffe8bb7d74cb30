/*
 * Confirms a factory reset and sends it to the connected device. When the bluetooth service binds,
 * a ResetGaiaManager is created with this activity as its listener. The reset it builds goes out
 * through sendGAIAPacket, and GAIA packets from the service go back into it. The reset button only
 * opens a confirm dialog, and the request is sent from the dialog's positive button. Nothing is
 * sent before binding because the manager is still null. A disconnect sends the user to
 * MainActivity.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.bluetooth.ResetGaiaManager
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.setStatusbarTrance

class RestoreFactorySettingsActivity : ServiceActivity(), View.OnClickListener,
    ResetGaiaManager.GaiaManagerListener {

    private val TAG = "RestoreFactorySettingsActivity"
    /**
     * Null until onServiceConnected; every use goes through ?., so calls made before then do
     * nothing.
     */
    private var mGaiaManager: ResetGaiaManager? = null
    private var name: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore_factory_settings)
        setStatusbarTrance(window, false)
        initView()
    }

    private fun initView() {
        // Takes the device name from the launching intent; when the extra is missing, connect_txt
        // keeps its layout text.
        this.name = intent?.getStringExtra("name")
        this.name?.let {
            findViewById<TextView>(R.id.connect_txt).text = String.format(
                    getString(R.string.pamu_slide_bluetooth_connected),
                    it
            )
        }
        findViewById<TextView>(R.id.title_left).apply {
            text = getString(R.string.reset)
        }
        findViewById<Button>(R.id.reset_btn).setOnClickListener(this)
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Matches the clicked view by comparing it with fresh findViewById lookups of the two
        // registered views; any other view does nothing.
        when (v) {
            findViewById<ImageView>(R.id.backLeft) -> onBackPressed()
            findViewById<Button>(R.id.reset_btn) -> {
                showResetDialog()
            }
        }
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // connection state changed
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> {
                val newState = msg.obj as Int
                refreshConnectionState(newState)
            }
            // bond state changed
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
                val state = msg.obj as Int
                val stateName = when (state) {
                    BluetoothDevice.BOND_BONDING -> "BONDING"
                    BluetoothDevice.BOND_BONDED -> "BONDED"
                    else -> "BOND NONE"
                }

                // The bond toast appears only while no service is bound.
                if (mService == null) {
                    displayLongToast(getString(R.string.toast_device_information) + stateName)
                }

                TAG.e(
                    "Handle a message from BLE service: DEVICE_BOND_STATE_HAS_CHANGED: $stateName"
                )
            }


            BluetoothService.MESSAGE_GAIA_READY -> {
                TAG.e("Handle a message from BLE service: " + "GAIA_READY")
            }
            BluetoothService.MESSAGE_GATT_READY -> {
                TAG.e("Handle a message from BLE service: " + "GATT_READY")
            }

            BluetoothService.MESSAGE_GATT_SUPPORT -> {
                TAG.e("Handle a message from BLE service: " + "GATT_SUPPORT")
            }
            BluetoothService.MESSAGE_GATT_MESSAGE -> {
                TAG.e("Handle a message from BLE service: " + "GATT_MESSAGE")
            }

            // GAIA packet: the reset's answer goes to the manager, which hands it to onResetResult
            BluetoothService.MESSAGE_GAIA_PACKET -> mGaiaManager?.onReceiveGAIAPacket(msg.obj as ByteArray)
            // Message 7 is accepted without any action, so it does not reach the unknown-message log.
            BluetoothService.MESSAGE_UPGRADE_MESSAGE -> {

            }
            else -> TAG.e("Handle a message from BLE service: UNKNOWN MESSAGE: ${msg.what}")
        }
    }

    private fun refreshConnectionState(newState: Int) {
        // The connecting, disconnecting and connected states leave the screen as it is.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            startActivity(Intent(this, MainActivity::class.java))
        }
    }

    override fun connectFailed() {

    }

    override fun onServiceConnected() {
        // Transport 1 selects BR/EDR mode 1. Every other transport value uses mode 0.
        val useBrEdr = transport == 1
        mGaiaManager = ResetGaiaManager(this, if (useBrEdr) 1 else 0)
    }

    private fun showResetDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.hint))
        builder.setMessage(getString(R.string.reset_msg))
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        // Dismisses the dialog after asking the manager for resetAllSetting(1). If the service has
        // not bound yet, the dialog closes without sending anything.
        builder.setPositiveButton(getString(R.string.sure)) { dialog, _ ->
            mGaiaManager?.resetAllSetting(1)
            dialog.dismiss()
        }
        builder.show()
    }

    override fun onServiceDisconnected() {

    }

    override fun onInformationNotSupported(information: Int) {

    }

    /**
     * A reset answer routed here from MESSAGE_GAIA_PACKET causes no change on screen.
     */
    override fun onResetResult(packet: ByteArray) {

    }

    /**
     * Returns false without a bound service, otherwise the service's send result. The manager's
     * reset request goes out through this method.
     */
    override fun sendGAIAPacket(packet: ByteArray): Boolean =
            mService != null && mService!!.sendGAIAPacket(packet)


}
