package com.dallelor.pamu.bluetooth

import android.os.Handler
import androidx.annotation.IntDef
import com.dallelor.eqlibrary.gaiamanager.AGaiaManager
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket

/**
 * Requests battery and API version over GAIA and handles charger-connection notifications,
 * reporting results to mListener.
 */
class InfoGaiaManager(val mListener: GaiaManagerListener,
                                     transport: Int) : AGaiaManager(transport) {
    /*
   Runnable and handler
    */
    private val handler = Handler()
    /**
     * Re-requests the battery level. Handler() is bound to the Looper of the thread that built
     * this object, so the request is sent on that thread.
     */
    private val mRunnableBattery = Runnable {createRequest(createPacket(COMMAND_GET_BATTERY_PERCENT))}
    /**
     * Battery polling runs from getInformation(BATTERY) until stopGetBattery.
     */
    @Volatile
    private var isGetBattery = false

    override fun receiveSuccessfulAcknowledgement(packet: GaiaPacket) {
        when (packet.command) {
            COMMAND_GET_BATTERY_PERCENT -> receivePacketBattery(packet)
            COMMAND_APP_VERSION -> receivePacketGetAPIVersionACK(packet)
        }
    }

    /**
     * Both branches do the same thing, so any failure status is reported as not supported. Battery
     * polling also stops, because only a successful reply schedules the next request.
     */
    override fun receiveUnsuccessfulAcknowledgement(packet: GaiaPacket) {
        if (packet.status != STATUS_NOT_SUPPORTED) {
            onInformationNotSupported(packet.command)
        } else {
            onInformationNotSupported(packet.command)
        }
    }

    override fun hasNotReceivedAcknowledgementPacket(packet: GaiaPacket?) {

    }

    /**
     * Manages the reception of an unsolicited packet.
     *
     * @param packet  Notification packet received.
     *
     * @return `true` if the notification was successfully managed; `false` if notification is not correct or not supported by the application.
     */
    override fun manageReceivedPacket(packet: GaiaPacket?): Boolean {
        // 0x4003: event notification command
        return if (packet != null && packet.command == GaiaPacket.COMMAND_EVENT_NOTIFICATION) {
            receiveEventNotification(packet)
        } else {
            false
        }
    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        return mListener.sendGAIAPacket(packet)
    }

    override fun onSendingFailed(packet: GaiaPacket?) {}

    private fun receiveEventNotification(packet: GaiaPacket): Boolean {
        var needToAcknowledge = false
        // An empty payload is acknowledged with status 5. Events other than 9 are not acknowledged
        // here and return false.
        if (packet.payload.size >= 1) {
            when (packet.event) {
                // charger connection event
                9 -> {
                    needToAcknowledge = receiveEventChargerConnection(packet)
                }
                else -> {
                }
            }
        } else {
            // status 5: insufficient resources
            createAcknowledgmentRequest(packet, 5, null)
            needToAcknowledge = true
        }
        return needToAcknowledge
    }

    /**
     * Receives a packet when the charger is connected or not.
     *
     * Sends an acknowledgement packet.
     *
     * @param packet  Received packet.
     * @return if the acknowledgment packet is needed.
     */
    private fun receiveEventChargerConnection(packet: GaiaPacket): Boolean {
        if (packet.payload.size >= 2) {
            // status 0: success
            createAcknowledgmentRequest(packet, STATUS_SUCCESS, null)
            // Only the exact byte 0x01 counts as connected; any other value reports disconnected.
            val isConnected: Boolean = (packet.payload[1] == 0x01.toByte())
            mListener.onChargerConnected(isConnected)
        } else {
            createAcknowledgmentRequest(packet, 5, null)
        }
        return true
    }

    /**
     * Bytes 1 to 3 are the version parts, and shorter payloads are ignored. Byte.toInt()
     * sign-extends, so values above 0x7F arrive negative.
     */
    private fun receivePacketGetAPIVersionACK(packet: GaiaPacket){
        packet.payload.let {
            if (it.size >= 4) {
                mListener.onGetAPIVersion(it[1].toInt(), it[2].toInt(), it[3].toInt())
            }
        }
    }

    /**
     * Byte 1 is the left level and byte 2 the right. Every successful reply schedules another
     * request 10000 ms later, one at a time, so getInformation(BATTERY) starts polling that runs
     * until stopGetBattery.
     */
    private fun receivePacketBattery(packet: GaiaPacket) {
        packet.payload.let {
            mListener.onGetBatteryLevel(it[1].toInt(), it[2].toInt())
            handler.removeCallbacks(mRunnableBattery)
            if (isGetBattery) handler.postDelayed(mRunnableBattery, 10000L)
        }
    }

    private fun onInformationNotSupported(command: Int) {
        when (command) {
            COMMAND_APP_VERSION -> mListener.onInformationNotSupported(Information.API_VERSION)
            COMMAND_GET_BATTERY_PERCENT -> mListener.onInformationNotSupported(Information.BATTERY)
        }
    }

    fun getInformation(@Information information: Int) {
        when (information) {
            Information.BATTERY -> {
                isGetBattery = true
                createRequest(createPacket(COMMAND_GET_BATTERY_PERCENT))
            }
            Information.API_VERSION -> createRequest(createPacket(COMMAND_APP_VERSION))
        }
    }

    @IntDef(flag = false, value =
    [
        Information.BATTERY,
        Information.API_VERSION
    ])
    @Retention(AnnotationRetention.SOURCE)
    annotation class Information {
        companion object {
            const val BATTERY = 1
            const val API_VERSION = 2
        }
    }

    interface GaiaManagerListener {
        fun sendGAIAPacket(packet: ByteArray): Boolean
        fun onGetBatteryLevel(left: Int, right: Int)
        fun onGetAPIVersion(versionPart1: Int, versionPart2: Int, versionPart3: Int)
        fun onChargerConnected(isConnected: Boolean)
        fun onInformationNotSupported(information: Int)
    }

    /**
     * Removes the pending repost. A request already in flight no longer posts the runnable again.
     */
    fun stopGetBattery() {
        isGetBattery = false
        handler.removeCallbacks(mRunnableBattery)

    }
}
