/*
 * Holds an A2DP profile proxy for one Bluetooth address and uses it to connect or disconnect that
 * device through hidden methods called by reflection. The constructor takes the default adapter
 * and asks for the proxy; the service listener stores it when the A2DP service connects and clears
 * it when that service disconnects. A2DP_connect and A2DP_disconnect return silently while the
 * proxy is null, so a call made before the listener fires does nothing. closeProfileProxy hands
 * the proxy back and clears the field.
 */
package com.dallelor.pamu.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.dallelor.pamu.utils.e
import java.lang.reflect.InvocationTargetException

@SuppressLint("MissingPermission")
class A2DPManager constructor(private val mcontext: Context, private val blueAddress: String) {
    //使用 BluetoothA2dp操作的类
    private var mBtA2dp: BluetoothA2dp? = null
    private var mBtAdapter: BluetoothAdapter? = null

    // 初始化适配器与连接配置文件
    init {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()

        getBluetoothA2DP()
    }

    //初始化a2dp连接
    private fun getBluetoothA2DP() {
        // A null or disabled adapter at construction means no proxy is requested, and nothing in
        // this class requests it later.
        if (mBtAdapter == null) {
            return
        }
        if (!mBtAdapter!!.isEnabled) {
            return
        }
        // Skips a second proxy request while one is already held.
        if (mBtA2dp != null) {
            return
        }
        // Returns at once; the proxy arrives later through the listener.
        mBtAdapter?.getProfileProxy(mcontext, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                if (profile == BluetoothProfile.A2DP) {
                    mBtA2dp = proxy as BluetoothA2dp?
                    e("ProfileProxy", "连接成功" + (mBtA2dp?.connectedDevices?.size))
                }
            }

            override fun onServiceDisconnected(profile: Int) {
                if (profile == BluetoothProfile.A2DP) {
                    // Once cleared, connect and disconnect become no-ops.
                    mBtA2dp = null
                    e("ProfileProxy", "断开连接")
                }
            }
        }, BluetoothProfile.A2DP)
    }


    fun A2DP_connect() {
        if (mBtA2dp == null) return
        // The device is discarded; this only exits early when the adapter is null.
        mBtAdapter?.getRemoteDevice(blueAddress) ?: return
        try {
            //反射调用A2DP类的隐藏函数connect()来对指定的Address进行连接
            val connect = mBtA2dp?.javaClass?.getDeclaredMethod("connect", BluetoothDevice::class.java)
            connect?.let {
                connect.isAccessible = true
                mBtAdapter?.let {
                    connect.invoke(mBtA2dp, mBtAdapter?.getRemoteDevice(blueAddress))
                }
            }
        } catch (exception: NoSuchMethodException) {
            e("A2DP", "connect exception:$exception")
            exception.printStackTrace()
        } catch (exception: InvocationTargetException) {
            e("A2DP", "connect exception:$exception")
            exception.printStackTrace()
        } catch (exception: IllegalAccessException) {
            e("A2DP", "connect exception:$exception")
            exception.printStackTrace()
        }
    }

    fun A2DP_disconnect() {
        if (mBtA2dp == null) return
        if (mBtAdapter?.getRemoteDevice(blueAddress) == null) {
            return
        }
        try {
            //反射调用A2DP类的隐藏函数disconnect()来对指定的Address进行断开
            val disconnect = mBtA2dp?.javaClass?.getDeclaredMethod("disconnect", BluetoothDevice::class.java)
            disconnect?.let {
                disconnect.isAccessible = true
                mBtAdapter?.let {
                    disconnect.invoke(mBtA2dp, mBtAdapter?.getRemoteDevice(blueAddress))
                }
            }

        } catch (exception: NoSuchMethodException) {
            exception.printStackTrace()
        } catch (exception: InvocationTargetException) {
            exception.printStackTrace()
        } catch (exception: IllegalAccessException) {
            exception.printStackTrace()
        }
    }

    fun closeProfileProxy() {
        try {
            mBtA2dp?.let {
                mBtAdapter?.closeProfileProxy(BluetoothProfile.A2DP, it)
                // Clearing the field makes later connect or disconnect calls return early.
                mBtA2dp = null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
