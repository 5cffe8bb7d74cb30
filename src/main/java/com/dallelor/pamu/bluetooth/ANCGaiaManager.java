/*
 * Sends ANC, version, mute, loop and temperature requests to a device over GAIA and routes each
 * successful acknowledgement to a matching callback on MainGaiaManagerListener. Callers choose a
 * request with an Information constant, and each public method maps it to a command through
 * createPacket and createRequest. receiveSuccessfulAcknowledgement maps the command back to the
 * same constant, and receivePacket then picks the callback. Outgoing bytes leave only through the
 * listener's sendGAIAPacket. ANC mode reads can repeat on a Handler, where each successful reply
 * schedules the next request two seconds later until stopGetANCModel clears the flag. Charger
 * event notifications are acknowledged here and reported through onChargerConnected.
 */
package com.dallelor.pamu.bluetooth;

import android.os.Handler;

import com.dallelor.eqlibrary.gaiamanager.AGaiaManager;
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import static com.dallelor.pamu.bluetooth.MyGAIAKt.COMMAND_GET_ANC_GAIN_VALUE;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.COMMAND_GET_ANC_LOOP;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.COMMAND_GET_ANC_MODEL;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.COMMAND_GET_KEYBOARD_SETED;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.COMMAND_GET_TEMP;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.COMMAND_SET_ANC_GAIN_VALUE;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.COMMAND_SET_ANC_LOOP;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.COMMAND_SET_ANC_MODEL;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.COMMAND_WRITE_ANC_GAIN_VALUE;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.CONFIG_VERSION;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.FIRMWARE_VERSION;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.MUTE_FB;
import static com.dallelor.pamu.bluetooth.MyGAIAKt.MUTE_FF;

public class ANCGaiaManager extends AGaiaManager {

    private final String TAG = "MainGaiaManager";

    /**
     * new Handler() binds to the Looper of the thread that constructs this manager. That thread
     * therefore needs a Looper, and each scheduled poll request is sent from it.
     */
    private Handler handler = new Handler();

    /**
     * Each run sends one GET_ANC_MODEL request and sets the polling flag again. It is posted only
     * from receivePacket, so the next poll always waits for the previous reply.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getANCInformation(Information.GET_ANC_MODEL);
        }
    };

    /**
     * ANC mode polling runs from a GET_ANC_MODEL request until stopGetANCModel.
     */
    private volatile boolean isGetANCModel = false;

    /**
     * Never reassigned; every result callback and every outgoing packet pass through it, so it
     * must not be null.
     */
    private final MainGaiaManagerListener mListener;

    private static final boolean DEBUG = false;

    /**
     * bluetoothTransport is passed unchanged to AGaiaManager.
     */
    public ANCGaiaManager(final MainGaiaManagerListener listener, final int bluetoothTransport) {
        super(bluetoothTransport);
        this.mListener = listener;
    }

    /**
     * 关闭获取ANC模式定时
     */
    public void stopGetANCModel() {
        // This removes a poll that is still waiting. A request already sent still gets its
        // acknowledgement, which no longer posts a new poll.
        isGetANCModel = false;
        handler.removeCallbacks(runnable);

    }

    /**
     * Only GET_ANC_MODEL starts or re-arms polling, while GET_ANC_GAIN is a one-off read. Any
     * other constant falls through the switch and sends nothing.
     */
    public void getANCInformation(@Information int informationType) {
        switch (informationType) {
            case Information.GET_ANC_MODEL:
                isGetANCModel = true;
                createRequest(createPacket(COMMAND_GET_ANC_MODEL));
                break;
            case Information.GET_ANC_GAIN:
                createRequest(createPacket(COMMAND_GET_ANC_GAIN_VALUE));
                break;
        }
    }

    /**
     * The payload goes to createPacket as given. Constants other than the three set or write types
     * send nothing.
     */
    public void setANCInformation(@Information int informationType, byte[] payload) {
        switch (informationType) {
            case Information.SET_ANC_MODEL:
                createRequest(createPacket(COMMAND_SET_ANC_MODEL, payload));
                break;
            case Information.SET_ANC_GAIN:
                createRequest(createPacket(COMMAND_SET_ANC_GAIN_VALUE, payload));
                break;
            case Information.WRITE_ANC_GAIN:
                createRequest(createPacket(COMMAND_WRITE_ANC_GAIN_VALUE, payload));
                break;
        }
    }

    /**
     * Neither version read carries a payload, and any other constant is ignored.
     */
    public void getVersion(@Information int informationType) {
        switch (informationType) {
            case Information.CONFIG_VERSION:
                createRequest(createPacket(CONFIG_VERSION));
                break;
            case Information.FIRMWARE_VERSION:
                createRequest(createPacket(FIRMWARE_VERSION));
                break;
        }
    }

    /**
     * The payload is attached to whichever mute command is chosen; an unmatched constant sends
     * nothing.
     */
    public void setMute(@Information int mute, byte[] payload) {
        switch (mute) {
            case Information.MUTE_FF:
                createRequest(createPacket(MUTE_FF, payload));
                break;

            case Information.MUTE_FB:
                createRequest(createPacket(MUTE_FB, payload));
                break;
        }
    }

    /**
     * Only SET_ANC_LOOP uses the payload, so a GET_ANC_LOOP call may pass null.
     */
    public void ancLoopHandler(@Information int loopModel, byte[] payload) {
        switch (loopModel) {
            case Information.GET_ANC_LOOP:
                createRequest(createPacket(COMMAND_GET_ANC_LOOP));
                break;
            case Information.SET_ANC_LOOP:
                createRequest(createPacket(COMMAND_SET_ANC_LOOP, payload));
                break;
        }
    }

    /**
     * Accepts only GET_TEMP; any other value sends nothing.
     */
    public void getTemp(@Information int informationType) {
        if (informationType == Information.GET_TEMP) {
            createRequest(createPacket(COMMAND_GET_TEMP));
        }
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        // Maps the acknowledged command back to its Information constant. A command that is not
        // listed here is dropped without any callback.
        final int command = packet.getCommand();
        switch (command) {
            case COMMAND_GET_ANC_MODEL:
                receivePacket(Information.GET_ANC_MODEL, packet);
                break;

            case COMMAND_GET_ANC_GAIN_VALUE:
                receivePacket(Information.GET_ANC_GAIN, packet);
                break;
            case CONFIG_VERSION:
                receivePacket(Information.CONFIG_VERSION, packet);
                break;
            case FIRMWARE_VERSION:
                receivePacket(Information.FIRMWARE_VERSION, packet);
                break;
            case COMMAND_SET_ANC_MODEL:
                receivePacket(Information.SET_ANC_MODEL, packet);
                break;
            case COMMAND_SET_ANC_GAIN_VALUE:
                receivePacket(Information.SET_ANC_GAIN, packet);
                break;
            case COMMAND_WRITE_ANC_GAIN_VALUE:
                receivePacket(Information.WRITE_ANC_GAIN, packet);
                break;
            case MUTE_FF:
                receivePacket(Information.MUTE_FF, packet);
                break;
            case MUTE_FB:
                receivePacket(Information.MUTE_FB, packet);
                break;
            case COMMAND_SET_ANC_LOOP:
                receivePacket(Information.SET_ANC_LOOP, packet);
                break;
            case COMMAND_GET_ANC_LOOP:
                receivePacket(Information.GET_ANC_LOOP, packet);
                break;
            case COMMAND_GET_TEMP:
                receivePacket(Information.GET_TEMP, packet);
                break;
            // No method here requests COMMAND_GET_KEYBOARD_SETED, but its acknowledgement payload is
            // still forwarded unparsed.
            case COMMAND_GET_KEYBOARD_SETED:
                // keyboard settings
                receivePacketGetKeyboardSet(packet);
                break;
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        final int command = packet.getCommand();
        switch (command) {
            // COMMAND_SET_ANC_LOOP calls setANCLoop on both success and failure with the raw packet.
            // The listener gets the same callback either way and must tell the two apart from the
            // packet.
            case COMMAND_SET_ANC_LOOP:
                mListener.setANCLoop(packet);
                break;
            // A failed GET_ANC_LOOP produces no callback, like every other failed command except
            // COMMAND_SET_ANC_LOOP.
            case COMMAND_GET_ANC_LOOP:
                break;
        }
    }

    @Override
    protected boolean manageReceivedPacket(final GaiaPacket packet) {
        // Returns true only when an event notification was handled here, and false for every other
        // command.
        switch (packet.getCommand()) {
            // event notification
            case GaiaPacket.COMMAND_EVENT_NOTIFICATION:
                return receiveEventNotification(packet);

        }
        return false;
    }

    @Override
    protected boolean sendGAIAPacket(final byte[] packet) {
        // The listener's boolean result is passed straight back to AGaiaManager as the send
        // outcome.
        return this.mListener.sendGAIAPacket(packet);
    }

    //region Private Methods

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {

    }

    /**
     * A failed send is neither retried nor reported. A poll whose request fails to send is
     * therefore not rescheduled until getANCInformation is called again.
     */
    @Override
    protected void onSendingFailed(GaiaPacket packet) {

    }

    private boolean receiveEventNotification(final GaiaPacket packet) {
        // The payload of the packet is supposed to be the notification event identifier
        final int length = packet.getPayload().length;
        // An empty payload is answered with status 5 and counts as handled. A non-empty payload is
        // handled only for event 9; any other event returns false without an acknowledgement.
        if (length >= 1) {
            switch (packet.getEvent()) {
                // charger connection event
                case 9:
                    return receiveEventChargerConnection(packet);
            }
            return false;
        }

        // acknowledgement unsuccessful
        createAcknowledgmentRequest(packet, 5, null);
        return true;
    }

    private boolean receiveEventChargerConnection(GaiaPacket packet) {
        // The payload has to be composed of the notification event (1 byte) then the status (1 byte)
        final int length = packet.getPayload().length;
        // A payload shorter than two bytes gets status 5 and no listener call, yet still returns
        // true, so the notification counts as handled either way.
        if (length >= 2) {
            // acknowledgment successful
            createAcknowledgmentRequest(packet, STATUS_SUCCESS, null);

            // Only a second byte of exactly 0x01 means connected. For example, 0x00 or 0x02 both
            // report not connected.
            final boolean isConnected = (packet.getPayload()[1] == 0x01);
            // The charger is connected
            this.mListener.onChargerConnected(isConnected);

            return true;
        }

        // acknowledgement unsuccessful
        createAcknowledgmentRequest(packet, 5, null);
        return true;
    }

    private void receivePacketGetKeyboardSet(GaiaPacket packet) {
        byte[] payload = packet.getPayload();
        this.mListener.onGetKeyboardSet(payload);
    }

    // endregion

    /**
     * This method is called when an acknowledged packet is received.
     *
     * @param packet A GaiaPacket containing the received data.
     */
    private void receivePacket(final int informationType, final GaiaPacket packet) {
        // GET_ANC_MODEL is the only case with effects beyond its callback. SET_ANC_LOOP is the
        // only case that hands the listener the whole packet instead of its payload.
        final byte[] payload = packet.getPayload();
        switch (informationType) {
            case Information.GET_ANC_MODEL:
                this.mListener.onGetANCModel(payload);
                // poll the ANC mode again, one chain at a time
                handler.removeCallbacks(runnable);
                // The flag is checked after onGetANCModel returns, so a stopGetANCModel call made
                // inside that callback prevents the next post. With polling on, a reply at 0 ms
                // sends the next request at 2000 ms. Only a successful reply keeps the chain
                // going.
                if (isGetANCModel) handler.postDelayed(runnable, 2000);
                break;
            case Information.GET_ANC_GAIN:
                this.mListener.onGetANCGainValue(payload);
                break;
            case Information.CONFIG_VERSION:
                this.mListener.getConfigVersion(payload);
                break;
            case Information.FIRMWARE_VERSION:
                this.mListener.getFirmwareVersion(payload);
                break;
            case Information.SET_ANC_MODEL:
                this.mListener.setANCModel(payload);
                break;
            case Information.SET_ANC_GAIN:
                this.mListener.setANCGainValue(payload);
                break;
            case Information.WRITE_ANC_GAIN:
                this.mListener.writeANCGainValue(payload);
                break;
            case Information.MUTE_FF:
                this.mListener.setMuteFF(payload);
                break;
            case Information.MUTE_FB:
                this.mListener.setMuteFB(payload);
                break;
            case Information.SET_ANC_LOOP:
                this.mListener.setANCLoop(packet);
                break;
            case Information.GET_ANC_LOOP:
                this.mListener.getANCLoop(payload);
                break;
            case Information.GET_TEMP:
                this.mListener.getTemp(payload);
        }
    }

    /**
     * These constants have source retention only, so the annotation adds no runtime check and
     * every method still accepts any int. The values belong to this class and differ from the GAIA
     * command numbers they map to.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Information {
        int GET_ANC_MODEL = 1;
        int GET_ANC_GAIN = 2;
        int SET_ANC_MODEL = 3;
        int SET_ANC_GAIN = 4;
        int WRITE_ANC_GAIN = 5;

        int CONFIG_VERSION = 6;
        int FIRMWARE_VERSION = 7;

        int MUTE_FF = 8;
        int MUTE_FB = 9;

        int SET_ANC_LOOP = 10;
        int GET_ANC_LOOP = 11;
        int GET_TEMP = 12;
    }

    /**
     * The set, write and mute names here are acknowledgement callbacks, each given the reply's
     * payload, except setANCLoop, which gets the raw packet. sendGAIAPacket is the only outgoing
     * channel.
     */
    public interface MainGaiaManagerListener {
        void onGetANCModel(final byte[] data);

        void onGetANCGainValue(final byte[] data);

        void onGetKeyboardSet(final byte[] data);

        void setANCModel(final byte[] data);

        void setANCGainValue(final byte[] data);

        void writeANCGainValue(final byte[] data);

        boolean sendGAIAPacket(final byte[] packet);

        void onChargerConnected(final boolean isConnected);

        void getConfigVersion(final byte[] data);

        void getFirmwareVersion(final byte[] data);

        void setMuteFF(final byte[] data);

        void setMuteFB(final byte[] data);

        void setANCLoop(final GaiaPacket packet);

        void getANCLoop(final byte[] data);

        void getTemp(final byte[] data);


    }

}
