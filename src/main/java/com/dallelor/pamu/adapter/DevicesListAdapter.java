/*
 * Shows Bluetooth devices in a RecyclerView and tracks at most one selected row by its position.
 * Devices arrive one at a time through add, which skips any entry the list already contains by
 * equals, or all at once through setListDevices. Both reset and setListDevices clear the
 * selection. Each row holder reports taps back through onClickItem, which toggles the selection,
 * redraws the affected rows and tells the listener whether a valid selection now exists. Binding
 * reads the listener's Context, so the listener must be able to supply one whenever rows are
 * drawn.
 */
package com.dallelor.pamu.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dallelor.pamu.R;
import com.dallelor.pamu.bean.BluetoothConnBean;
import com.dallelor.pamu.holder.DeviceViewHolder;
import com.dallelor.pamu.utils.BluetoothUtilKt;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter is used for displaying a selectable list of Bluetooth devices
 */

public class DevicesListAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements DeviceViewHolder.IDeviceViewHolder {

    /**
     * Backing list whose indexes are the adapter positions, so mSelectedItem only means something
     * against the list's current contents.
     */
    private final List<BluetoothConnBean> mDevices = new ArrayList<>();

    private final IDevicesListAdapterListener mListener;

    /**
     * Sentinel for no selection; hasSelection also treats any index past the end of mDevices as no
     * selection.
     */
    private static final int ITEM_NULL = -1;

    private int mSelectedItem = ITEM_NULL;

    public DevicesListAdapter(final IDevicesListAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_devices_item, parent, false);
        return new DeviceViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder deviceViewHolder, final int position) {
        final BluetoothConnBean device = this.mDevices.get(position);
        String name = device.getDevice().getName();
        // A device that reports a null or empty name is shown as "Unknown".
        if ((name == null) || (name.length() < 1))
            name = "Unknown";
        boolean isChecked = false;
        // Only the row whose position equals mSelectedItem is drawn checked, so at most one row
        // appears checked at a time.
        if (this.mSelectedItem == position) {
            isChecked = true;
        }
        int type = device.getDevice().getType();
        deviceViewHolder.refreshValues(name, device.getDevice().getAddress(), type, isChecked, this.mListener.getContext(), device.isConn());
    }

    @Override
    public int getItemCount() {
        return this.mDevices.size();
    }

    @Override
    public void onClickItem(final int adapterPosition) {
        // Check if user has selected the already selected
        final int previousSelectedItem = this.mSelectedItem;
        // Tapping the selected row clears the selection. For example, with row 2 selected, tapping
        // row 2 sets ITEM_NULL and redraws only row 2, while tapping row 5 selects row 5 and
        // redraws both rows 2 and 5.
        if (this.mSelectedItem == adapterPosition) {
            this.mSelectedItem = ITEM_NULL;
        } else {
            this.mSelectedItem = adapterPosition;

            // Deselect previously selected item
            notifyItemChanged(previousSelectedItem);
        }

        notifyItemChanged(adapterPosition);// Select newly selected device

        // The listener receives only whether a selection exists, so it must call getSelectedItem
        // to learn which device was picked.
        this.mListener.onItemSelected(hasSelection());
    }

    // region Actions
    public void add(BluetoothDevice bluetoothDevice, int rssi) {

        // Connection state is read once, when the device is added, and stored in the bean with it.
        boolean isConn = BluetoothUtilKt.bluetoothIsConnected(bluetoothDevice);
        BluetoothConnBean deviceConn = new BluetoothConnBean(bluetoothDevice, isConn);

        synchronized (this.mDevices) {
            // The duplicate test relies on BluetoothConnBean equality through List.contains. The
            // insert notification stays inside the lock so the index it reports is the element
            // just appended.
            if (!this.mDevices.contains(deviceConn)) {
                this.mDevices.add(deviceConn);
                notifyItemInserted(this.mDevices.size() - 1);
            }
        }

    }

    public void reset() {
        this.mDevices.clear();
        this.mSelectedItem = ITEM_NULL;
        notifyDataSetChanged();
    }

    // endregion

    // region Getters and Setters
    public boolean hasSelection() {
        return (this.mSelectedItem >= 0) && (this.mSelectedItem < this.mDevices.size());
    }

    public BluetoothDevice getSelectedItem() {
        // Returns null when no valid row is selected, so callers check for null or call
        // hasSelection first.
        return (hasSelection()) ? this.mDevices.get(this.mSelectedItem).getDevice() : null;
    }

    public void setListDevices(ArrayList<BluetoothConnBean> bluetoothDevices) {
        mDevices.clear();
        mDevices.addAll(bluetoothDevices);
        // As in reset, a position picked in the old list means nothing in the new one.
        this.mSelectedItem = ITEM_NULL;
        notifyDataSetChanged();

    }
    // endregion

    // region IDevicesListAdapterListener
    public interface IDevicesListAdapterListener {
        void onItemSelected(final boolean isValid);

        /**
         * Supplies the Context handed to every row refresh in onBindViewHolder.
         */
        Context getContext();
    }
    // endregion
}
