/*
 * Sends the GAIA reset command 0x0202 and reports its outcome to a listener. resetAllSetting
 * builds and queues the request, the base manager passes the acknowledgement back, and a
 * successful one forwards the raw payload while a failed one forwards the command number. Outgoing
 * bytes go through the listener's sendGAIAPacket.
 */
package com.dallelor.pamu.bluetooth

import androidx.annotation.IntDef
import com.dallelor.eqlibrary.gaiamanager.AGaiaManager
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket

class ResetGaiaManager(val mListener: GaiaManagerListener,
                                       transport: Int) : AGaiaManager(transport) {

    override fun receiveSuccessfulAcknowledgement(packet: GaiaPacket) {
        // Only a successful acknowledgement of 0x0202 reaches the listener; any other command is
        // ignored.
        when (packet.command) {
            // 0x0202: reset command
            0x0202 -> receivePacketReset(packet)
        }
    }

    override fun receiveUnsuccessfulAcknowledgement(packet: GaiaPacket) {
        // The listener gets the raw command number, such as 0x0202, not an Information value.
        mListener.onInformationNotSupported(packet.command)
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

        // No unsolicited packet is handled.
        return false
    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        return mListener.sendGAIAPacket(packet)
    }

    override fun onSendingFailed(packet: GaiaPacket?) {}

    private fun receivePacketReset(packet: GaiaPacket) {
        // The whole payload is passed on unparsed.
        mListener.onResetResult(packet.payload)
    }

    fun resetAllSetting(@Information information: Int) {
        // Any value other than RESET sends nothing.
        when (information) {
            Information.RESET -> createRequest(createPacket(0x0202))
        }
    }

    @IntDef(flag = false, value =
    [
        Information.RESET
    ])
    @Retention(AnnotationRetention.SOURCE)
    annotation class Information {
        companion object {
            const val RESET = 1
        }
    }

    interface GaiaManagerListener {
        fun sendGAIAPacket(packet: ByteArray): Boolean
        fun onResetResult(packet: ByteArray)
        fun onInformationNotSupported(information: Int)
    }


}
