/*
 * Binds one row of the device list: the constructor looks up the row's four views once and makes
 * the holder the row's click listener, refreshValues fills those views for whichever item the row
 * is showing, and each tap reaches the listener as the row's position at that moment.
 */
package com.dallelor.pamu.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallelor.pamu.R;

/**
 * 设备列表的一行：名字、地址、是否已连接、是否选中；点击交给 IDeviceViewHolder
 */
public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView textViewDeviceName;
    private final TextView textViewDeviceAddress;
    private final ImageView imageViewConnected;
    private final CheckBox checkBoxSelected;
    private final IDeviceViewHolder mListener;

    public DeviceViewHolder(View view, IDeviceViewHolder listener) {
        super(view);
        textViewDeviceName = view.findViewById(R.id.tv_device_name);
        textViewDeviceAddress = view.findViewById(R.id.tv_device_address);
        imageViewConnected = view.findViewById(R.id.iv_device_connected);
        checkBoxSelected = view.findViewById(R.id.cb_device_selected);
        mListener = listener;
        view.setOnClickListener(this);
    }

    /**
     * The type and context arguments are not read here; the connected marker always stays visible
     * and only switches between two backgrounds.
     */
    public void refreshValues(String name, String address, int type, boolean isSelected, Context context, boolean isConnected) {
        textViewDeviceName.setText(name);
        textViewDeviceAddress.setText(address);
        checkBoxSelected.setChecked(isSelected);
        imageViewConnected.setBackgroundResource(isConnected ? R.mipmap.circle : R.drawable.ring_grey);
    }

    @Override
    public void onClick(View v) {
        // The position is read when the tap happens, so it follows later list changes; it can be
        // RecyclerView.NO_POSITION (-1) while a layout is pending.
        mListener.onClickItem(getAdapterPosition());
    }

    public interface IDeviceViewHolder {
        void onClickItem(int adapterPosition);
    }
}
