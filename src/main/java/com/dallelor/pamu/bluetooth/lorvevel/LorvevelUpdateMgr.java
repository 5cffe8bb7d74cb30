/*
 * Links a firmware-update library manager to a transport supplied by the host. The library's
 * outgoing bytes arrive through sendData and go to the inherited createRequest. sendLorvevelPacket
 * hands bytes to the caller's SendListener. Payloads of successfully acknowledged packets go back
 * into the library, while unsuccessful acknowledgements are dropped. Library events are relayed to
 * the caller's listener, and the transfer-complete event also starts the commit step. The host
 * must report link changes through deviceConnected and deviceDisConnected so the library knows the
 * channel state.
 */
package com.dallelor.pamu.bluetooth.lorvevel;

import android.content.Context;
import android.util.Log;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.LorvevelFotaExListener1562;
import com.lorvevel.libfota1562.LorvevelFotaMgrEx1562;
import com.lorvevel.libfota1562.LinkParam;
import com.lorvevel.libfota1562.SendDataListener;
import com.lorvevel.libfota1562.SppLinkParam;

public class LorvevelUpdateMgr extends LorvevelManager implements SendDataListener {
    // FOTA attributes
    private static final String TAG = "LorvevelUpdateMgr";
    private Lorvevel1562FotaMgr mLorvevelFotaMgr = null;
    private LorvevelFotaMgrEx1562 mLorvevelFotaMgrEx = null;
    private String mTargetAddr = "";
    private LinkParam mLinkParam = new SppLinkParam("");
    /**
     * Set true once the transfer or commit completes. Cleared when the device reboots or the
     * update fails.
     */
    private boolean mIsRebooting = false;
    private Context context;
    private LorvevelFotaExListener1562 updateListener;
    private final SendListener listener;

    public LorvevelUpdateMgr(SendListener listener, LorvevelFotaExListener1562 updateListener, Context context) {
        this.updateListener = updateListener;
        this.listener = listener;
        this.context = context;
        // Instance field initializers run before this body, so mLorvevelFotaExListener is already
        // assigned when this call registers it.
        getLorvevelFotaMgrEx();
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(LorvevelPacket packet) {
        // Only the payload reaches the library; the header fields of the acknowledgement are not
        // passed on.
        if (mLorvevelFotaMgrEx!=null) mLorvevelFotaMgrEx.onHostPacketReceived(packet.getPayload());
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(LorvevelPacket packet) {}

    @Override
    protected boolean sendLorvevelPacket(byte[] data) {
        return listener.sendLorvevelData(data);
    }
    public interface SendListener {
         boolean sendLorvevelData(byte[] data);
    }

    /**
     * Any older mLorvevelFotaMgr is destroyed first. The extended manager is created only once,
     * with an empty target address and link parameter, so repeat calls return the same instance.
     */
    public LorvevelFotaMgrEx1562 getLorvevelFotaMgrEx() {
        // Destroy old instance first
        if (mLorvevelFotaMgr != null) {
            mLorvevelFotaMgr.destroy();
            mLorvevelFotaMgr = null;
        }

        // Create New Fota Mgr Ex
        if (mLorvevelFotaMgrEx == null) {
            mLorvevelFotaMgrEx = new LorvevelFotaMgrEx1562(context, mTargetAddr, mLinkParam);
            // Registering this object routes every outgoing library chunk into sendData.
            mLorvevelFotaMgrEx.setSendDataListener(this);
            mLorvevelFotaMgrEx.addLorvevelFotaListener(TAG, mLorvevelFotaExListener);
        }
        return mLorvevelFotaMgrEx;
    }


    @Override
    public void sendData(byte[] data) {
        createRequest(data);
    }
    private LorvevelFotaExListener1562 mLorvevelFotaExListener = new LorvevelFotaExListener1562() {
        @Override
        public void onProgressChanged(int progress, int maxValue) {
            updateListener.onProgressChanged(progress,maxValue);
        }

        @Override
        public void onTransferCompleted() {
            Log.e("mLorvevelFotaExListener", "onTransferCompleted");
            updateListener.onTransferCompleted();
            mIsRebooting = true;
            // The caller hears about the finished transfer before the commit starts. A later
            // onCompleted or onFailed reports how the commit ended.
            mLorvevelFotaMgrEx.startCommitProcess();
        }

        @Override
        public void onCompleted() {
            Log.e("mLorvevelFotaExListener", "onCompleted");
            mIsRebooting = true;
            updateListener.onCompleted();
        }

        @Override
        public void onDeviceRebooted() {
            Log.e("mLorvevelFotaExListener", "onDeviceRebooted");
            mIsRebooting = false;
            updateListener.onDeviceRebooted();
        }

        @Override
        public void onFailed(int category, int code) {
            mIsRebooting = false;

            if (mLorvevelFotaMgrEx != null) {
                // findErrorMsg is used only to make the log readable; the caller still gets the
                // raw category and code.
                Log.e("mLorvevelFotaExListener", "onFailed:" + mLorvevelFotaMgrEx.findErrorMsg(code));
            }
            updateListener.onFailed(category,code);
        }

        @Override
        public void onAgentChannelReceived(boolean avaliable) {

        }
    };

    /**
     * Call this once the transport can carry data, so the library can begin its exchange.
     */
    public void deviceConnected() {
        if (mLorvevelFotaMgrEx != null) {
            mLorvevelFotaMgrEx.onHostInitialized();
        }
    }

    public void deviceDisConnected() {
        if (mLorvevelFotaMgrEx != null) {
            mLorvevelFotaMgrEx.onHostDisconnected();
        }
    }

    /**
     * Does nothing if the manager was never created.
     */
    public void cancelUpdate() {
        if (mLorvevelFotaMgrEx != null) mLorvevelFotaMgrEx.cancel();
    }
}
