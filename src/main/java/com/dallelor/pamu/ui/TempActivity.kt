/*
 * Displays left and right temperature readings received from a Bluetooth device over GAIA.
 * Messages from the bound service arrive in handleMessageFromService: raw GAIA packets are passed
 * to ANCGaiaManager, which answers through the listener methods, and GAIA_READY starts a polling
 * timer. The timer requests the temperature every ten seconds while the service is connected and
 * GAIA is ready. The reply arrives in getTemp, which writes the two values and briefly shows them
 * in red. Outgoing packets go back through the service via sendGAIAPacket, and most other listener
 * callbacks are left empty.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.widget.TextView

import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.bluetooth.ANCGaiaManager
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.showToastShort

import java.util.Timer
import java.util.TimerTask

class TempActivity : ServiceActivity(), ANCGaiaManager.MainGaiaManagerListener {


    /**
     * Null until onServiceConnected; packets that arrive earlier are dropped by the safe call in
     * the GAIA packet branch.
     */
    private var mGaiaManager: ANCGaiaManager? = null
    /**
     * A single polling timer shared by the GAIA_READY handler and onResume, cancelled in
     * onDestroy.
     */
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_temp)
    }


    override fun onServiceConnected() {
        // transport 1 is passed on as 1, every other transport as 0
        val gaia_transport = if(transport == 1) 1 else 0
        mGaiaManager = ANCGaiaManager(this, gaia_transport)
    }

    override fun onServiceDisconnected() {
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // connection state changed
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> {
                //Retrieve the extra data
                val connectionState = msg.obj as Int
                //Display the new state in the Toast text area
                var text = "UNKNOWN"
                when (connectionState) {
                    BluetoothAdapter.STATE_CONNECTING -> text = "CONNECTING"
                    BluetoothAdapter.STATE_CONNECTED -> text = "CONNECTED"
                    BluetoothAdapter.STATE_DISCONNECTING -> text = "DISCONNECTING"
                    BluetoothAdapter.STATE_DISCONNECTED -> text = "DISCONNECTED"
                }
                displayLongToast("Device is $text")
                // On disconnect MainActivity is started so the user can reconnect; this activity
                // is not finished here.
                if (connectionState == BluetoothAdapter.STATE_DISCONNECTED){
                    //binding disconnected, return to connect page
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
            // GAIA packet received
            BluetoothService.MESSAGE_GAIA_PACKET -> {
                val gaia = msg.obj as ByteArray
                mGaiaManager?.onReceiveGAIAPacket(gaia)
            }
            // GAIA ready
            BluetoothService.MESSAGE_GAIA_READY -> {
                timerGetTemp()
                e("GAIA_READY", "Handle a message from BLE service: " + "GAIA_READY")
            }
            // bond state changed
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
                //Retrieve the extra data
                val bondState = msg.obj as Int
                //Display the new state in the Toast text area
                var text = "BOND NONE"
                // Any bond state other than BONDED or BONDING is reported as "BOND NONE".
                when (bondState) {
                    BluetoothDevice.BOND_BONDED -> text = "BONDED"
                    BluetoothDevice.BOND_BONDING -> text = "BONDING"
                }
                displayLongToast("Device is $text")
            }
        }
    }

    override fun connectFailed() {

    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        // Returns false when no service is bound, so the manager sees the send as failed.
        return if(mService != null) mService.sendGAIAPacket(packet) else false
    }

    override fun getFirmwareVersion(data: ByteArray) {

    }

    override fun getConfigVersion(data: ByteArray) {

    }

    override fun onGetANCModel(data: ByteArray) {

    }

    override fun setANCModel(data: ByteArray) {

    }

    override fun setMuteFF(packet: ByteArray) {
    }

    override fun setMuteFB(packet: ByteArray) {
    }

    override fun setANCLoop(packet: GaiaPacket) {
    }

    override fun getANCLoop(payload: ByteArray) {
    }

    override fun setANCGainValue(data: ByteArray) {

    }

    override fun onGetANCGainValue(data: ByteArray) {

    }

    override fun writeANCGainValue(data: ByteArray) {}

    /**
     * Bytes 1 and 2 of the payload are the left and right values, printed as signed decimal bytes,
     * so 0x24 shows as "36" and 0xFF as "-1". A payload shorter than three bytes throws; the error
     * is shown as a short toast and the colour change is skipped.
     */
    override fun getTemp(data: ByteArray) {
        try{
            val left = data[1]
            val right =  data[2]
            findViewById<TextView>(R.id.left_value).text = left.toString()
            findViewById<TextView>(R.id.right_value).text = right.toString()
        }catch (e:Exception){
            showToastShort(this, e.toString())
            return
        }
        try{
            findViewById<TextView>(R.id.left_value).setTextColor(resources.getColor(R.color.textColorRed))
            findViewById<TextView>(R.id.right_value).setTextColor(resources.getColor(R.color.textColorRed))
            // setColorChange switches the red text back to the primary colour 500 ms later.
            setColorChange()
        }catch (e:Exception){
        }
    }

    override fun onGetKeyboardSet(data: ByteArray) {

    }

    override fun onChargerConnected(isConnected: Boolean) {

    }

    /**
     * 获取温度
     */
    private fun getGAIAFeatures() {
        // Skips the request silently when the service is missing, not connected or GAIA is not
        // ready, so ticks before GAIA_READY or after a disconnect do nothing.
        if (mService != null && mService!!.connectionState == BluetoothProfile.STATE_CONNECTED && mService.isGaiaReady) {
            mGaiaManager?.getTemp(ANCGaiaManager.Information.GET_TEMP)
        }
    }

    /**
     * The null check lets both GAIA_READY and every onResume call this without stacking timers;
     * the first request is sent after one second and then every ten seconds, on the timer's
     * background thread.
     */
    private fun timerGetTemp(){
        if(timer == null){
            timer = Timer()
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    getGAIAFeatures()
                }
            },1000,10000)
        }
    }
    private fun setColorChange(){
        // A new one-shot Timer is created for each reading; the colour reset is posted to the UI
        // thread because TimerTask runs on the timer's own thread.
        val t = Timer()
        t.schedule(object :TimerTask(){

            override fun run() = runOnUiThread {
                findViewById<TextView>(R.id.left_value).setTextColor(resources.getColor(R.color.textColorPrimary))
                findViewById<TextView>(R.id.right_value).setTextColor(resources.getColor(R.color.textColorPrimary))
            }

        },500)
    }

    override fun onResume() {
        super.onResume()

        timerGetTemp()
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
    }
}
