package com.dallelor.eqlibrary.gaiamanager;

import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket;

/**
 * Reads and writes the key settings. The command numbers are those of bluetooth/MyGAIA.kt.
 */
public class MainGaiaManager extends AGaiaManager {

    /** COMMAND_SET_KEYBOARD_SETING */
    private static final int COMMAND_SET_KEYBOARD = 0x0230;
    /** COMMAND_GET_KEYBOARD_SETED */
    private static final int COMMAND_GET_KEYBOARD = 0x02B0;

    private final MainGaiaManagerListener mListener;

    public MainGaiaManager(MainGaiaManagerListener listener, int transport) {
        super(transport);
        mListener = listener;
    }

    /**
     * Requests the key settings; the reply reaches onGetKeyboardSet.
     */
    public void getUISeting() {
        createRequest(createPacket(COMMAND_GET_KEYBOARD));
    }

    /**
     * Sends one byte per key binding with the given command; the reply reaches onSetKeyboard.
     */
    public void setUISeting(int command, byte[] keys) {
        createRequest(createPacket(command, keys));
    }

    /**
     * The listeners get the whole payload, status byte included.
     */
    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        switch (packet.getCommand()) {
            case COMMAND_GET_KEYBOARD:
                mListener.onGetKeyboardSet(packet.getPayload());
                break;
            case COMMAND_SET_KEYBOARD:
                mListener.onSetKeyboard(packet.getPayload());
                break;
        }
    }

    /**
     * Passes the raw command number of a failed request.
     */
    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        mListener.onInformationNotSupported(packet.getCommand());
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

    public interface MainGaiaManagerListener {
        boolean sendGAIAPacket(byte[] packet);

        void onGetKeyboardSet(byte[] data);

        void onSetKeyboard(byte[] data);

        void onInformationNotSupported(int information);

        void onChargerConnected(boolean isConnected);

        void onFeatureSupported(int feature);

        void onFeaturesDiscovered();

        void onGetANCGainValue(byte[] value);

        void onGetANCModel(byte[] value);

        void onGetAPIVersion(int versionMajor, int versionMinor, int versionPatch);

        void onGetBatteryLevel(int level);

        void onGetLedControl(boolean value);

        void onGetRSSILevel(int rssi);
    }
}
