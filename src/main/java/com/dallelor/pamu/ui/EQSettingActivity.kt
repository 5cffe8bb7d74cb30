/*
 * Lists the equalizer presets from a string array and keeps the highlighted row in step with the
 * headset through an EqualizerGaiaManager. The manager exists only after onServiceConnected, which
 * builds it with this activity as listener and asks for the activation state. The manager sends
 * its requests out through sendGAIAPacket, and the service's GAIA packets are handed back to it in
 * handleMessageFromService. When the EQ control reports active, the preset is requested and
 * onGetPreset marks that row.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import com.dallelor.eqlibrary.gaiamanager.EqualizerGaiaManager
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.adapter.EQListAdapter
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.utils.e

class EQSettingActivity : ServiceActivity(), EqualizerGaiaManager.GaiaManagerListener {

    /**
     * Null until initListView runs; setPresetUI and the click handler do nothing while it is null.
     */
    private var adapter: EQListAdapter? = null
    /**
     * Created only in onServiceConnected, so every call through it is skipped until the service
     * binds.
     */
    private var mEqualizerGaiaManager: EqualizerGaiaManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_e_q_setting)
        initListView()
    }

    private fun initListView() {
        val data = resources.getStringArray(R.array.eq)
        adapter = EQListAdapter(this, data)
        findViewById<ListView>(R.id.eq_list_v).adapter = adapter
        findViewById<ListView>(R.id.eq_list_v).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The last row is the custom entry. With five strings, positions 0 to 3 are sent
                // as preset indexes and position 4 opens ANCSettingActivity.
                adapter?.let { adapter ->
                    //EQ项,并非自定义
                    if (adapter.count - 1 != position) {
                        mEqualizerGaiaManager?.setPreset(position)
                        // The row is marked even while the manager is still null, so the list can
                        // show a preset that was never sent.
                        setPresetUI(position)
                    }
                    //自定义项点击
                    else startActivity(Intent(this@EQSettingActivity, ANCSettingActivity::class.java))
                }
            }
        }
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> { // Handle connection state change
                val state = msg.obj as Int
                displayLongToast("Device is " + when (state) {
                    BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
                    BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
                    BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
                    BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
                    else -> "UNKNOWN"
                })
                // Back to the main screen once disconnected
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }

            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> { // Handle bond state change
                val state = msg.obj as Int
                displayLongToast("Device is " + when (state) {
                    BluetoothDevice.BOND_BONDING -> "BONDING"
                    BluetoothDevice.BOND_BONDED -> "BONDED"
                    else -> "BOND NONE"
                })
            }

            BluetoothService.MESSAGE_GAIA_PACKET // Handle received GAIA packet
            -> {
                val packet = msg.obj as ByteArray
                mEqualizerGaiaManager?.onReceiveGAIAPacket(packet)
            }

            BluetoothService.MESSAGE_GAIA_READY // GAIA is ready
            -> {
                // Repeats the activation query, because one issued from onServiceConnected before
                // GAIA was ready gets false back from sendGAIAPacket.
                getStateInformation()
                e("GAIA_READY", "Handle a message from BLE service: " + "GAIA_READY")
            }
        }
    }


    override fun onServiceConnected() {
        // Only transport 1 gives 1; any other value, such as 0 or 2, gives 0.
        val spp = if (transport == 1) 1 else 0
        mEqualizerGaiaManager = EqualizerGaiaManager(this /* GaiaManagerListener */, spp)
        getStateInformation()
    }

    override fun connectFailed() {
    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        mService?.let {
            // The && skips the send while GAIA is not ready and reports false instead.
            return it.isGaiaReady && it.sendGAIAPacket(packet)
        }
        // No service is bound yet, so nothing can be sent.
        return false
    }

    override fun onGetPreset(presetIndex: Int) {
        setPresetUI(presetIndex)
    }

    /**
     * Only CONTROL_EQ is handled. An inactive EQ requests nothing, so the list keeps its current
     * mark.
     */
    override fun onGetControlActivationState(controlId: Int, activated: Boolean) {
        when (controlId) {
            // EQ control
            EqualizerGaiaManager.CONTROL_EQ -> {
                if (activated) {
                    mEqualizerGaiaManager?.getPreset()
                }
            }
        }
    }

    override fun onControlNotSupported(controlId: Int) {

    }

    override fun onServiceDisconnected() {
    }

    /**
     * Used both for a tapped row and for the preset the manager reports.
     */
    private fun setPresetUI(presetIndex: Int) {
        adapter?.setSelected(presetIndex)
    }

    private fun getStateInformation() {
        mEqualizerGaiaManager?.getActivationState()
    }
}
