package com.dallelor.eqlibrary.gaiamanager;

import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket;

/**
 * Sets and reads the EQ preset, and reads whether the EQ control is active. As in
 * bluetooth/MyGAIA.kt, the GET command is the SET plus 0x80.
 */
public class EqualizerGaiaManager extends AGaiaManager {

    /** Payload: the preset index. */
    private static final int COMMAND_SET_EQ_PRESET = 0x0214;
    /** Reply payload: status, preset index. */
    private static final int COMMAND_GET_EQ_PRESET = 0x0294;
    /** Reply payload: status, 1 if the EQ control is active, 0 if not. */
    private static final int COMMAND_GET_USER_EQ_CONTROL = 0x029A;

    /** The control id of the EQ, as reported to the listener. */
    public static final int CONTROL_EQ = 3;

    private final GaiaManagerListener mListener;

    public EqualizerGaiaManager(GaiaManagerListener listener, int transport) {
        super(transport);
        mListener = listener;
    }

    public void setPreset(int preset) {
        createRequest(createPacket(COMMAND_SET_EQ_PRESET, new byte[]{(byte) preset}));
    }

    /**
     * The reply reaches onGetPreset.
     */
    public void getPreset() {
        createRequest(createPacket(COMMAND_GET_EQ_PRESET));
    }

    /**
     * The reply reaches onGetControlActivationState with CONTROL_EQ.
     */
    public void getActivationState() {
        createRequest(createPacket(COMMAND_GET_USER_EQ_CONTROL));
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        byte[] payload = packet.getPayload();
        switch (packet.getCommand()) {
            case COMMAND_GET_USER_EQ_CONTROL:
                if (payload.length >= 2) {
                    mListener.onGetControlActivationState(CONTROL_EQ, payload[1] == 1);
                }
                break;
            case COMMAND_GET_EQ_PRESET:
                if (payload.length >= 2) {
                    mListener.onGetPreset(payload[1] & 0xFF);
                }
                break;
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        int command = packet.getCommand();
        if ((command == COMMAND_SET_EQ_PRESET || command == COMMAND_GET_EQ_PRESET
                || command == COMMAND_GET_USER_EQ_CONTROL)
                && packet.getStatus() == STATUS_NOT_SUPPORTED) {
            mListener.onControlNotSupported(CONTROL_EQ);
        }
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        return false;
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
    }

    @Override
    protected void onSendingFailed(GaiaPacket packet) {
    }

    @Override
    protected boolean sendGAIAPacket(byte[] packet) {
        return mListener.sendGAIAPacket(packet);
    }

    public interface GaiaManagerListener {
        boolean sendGAIAPacket(byte[] packet);

        void onGetPreset(int presetIndex);

        void onGetControlActivationState(int controlId, boolean activated);

        void onControlNotSupported(int controlId);
    }
}
