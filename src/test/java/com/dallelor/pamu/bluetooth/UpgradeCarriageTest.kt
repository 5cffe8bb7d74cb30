package com.dallelor.pamu.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.dallelor.pamu.TestHost.earbuds
import com.dallelor.pamu.TestHost.runUntil
import com.dallelor.pamu.TestHost.save
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.earbuds.Earbuds
import java.io.File

/** The service's carriage of the VM upgrade over GAIA (BLE here: its writes can be watched). */
@RunWith(RobolectricTestRunner::class)
class UpgradeCarriageTest {
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test
    fun theUpgradeTakesItsOwnPacketsAcknowledgesItsEventsAndConnectsAgainAfterTheReboot() {
        val buds = earbuds()
        save(Earbuds.T10_LE_ADDRESS, 0, "T10 Earbuds")
        val service = Robolectric.setupService(BluetoothService::class.java)
        val got = mutableListOf<Message>()
        service.addHandler(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(m: Message) {
                got += Message.obtain(m)
                if (m.what == 7 && m.arg1 == 1 && m.obj as Int <= 3) service.sendConfirmation(m.obj as Int, true) // as the screens do
            }
        })
        service.connectToDevice(Earbuds.T10_LE_ADDRESS, 0)
        runUntil { service.isGaiaReady }
        val written = mutableListOf<String>()
        val gatt = shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Earbuds.T10_LE_ADDRESS)).bluetoothGatts.last())
        val device = gatt.gattCallback
        gatt.gattCallback = object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                written += hex(c.value)
                device.onCharacteristicWrite(g, c, status)
            }

            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = device.onConnectionStateChange(g, status, state)
        }
        service.enableUpgrade(true)
        service.startUpgrade(File("stubs/server/files/T10_Firmware/T10_1.0.2.bin"))
        service.sendGAIAPacket(byteArrayOf(0, 0x0A, 0x02, 0xB5.toByte())) // battery, during the upgrade
        runUntil { got.any { it.what == 7 && it.arg1 == 5 } }
        // the upgrade opened its channel and sent its first message; then it acknowledged each of the device's
        // messages (event 0x4003, 0x12) with success before answering it, until the device rebooted
        val upgrade = written.filter { it != "000a02b5" }
        assertEquals(listOf("000a0640", "000a064201"), upgrade.take(2).map { it.take(10) })
        assertTrue(upgrade.drop(2).chunked(2).all { it[0] == "000ac00300" && it[1].startsWith("000a0642") })
        // the screens got the battery answer, and none of the upgrade's packets
        val packets = got.filter { it.what == 3 }.map { hex(it.obj as ByteArray).substring(4, 8) }
        assertEquals(listOf("82b5"), packets)
        // the device rebooted after the transfer: its link dropped, came back and the upgrade went on to the end
        val states = got.filter { it.what == 0 }.map { it.obj as Int }
        assertEquals(listOf(BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED), states.takeLast(3))
        val messages = got.filter { it.what == 7 }
        assertEquals(listOf(0, 1, 2, 3, 4), messages.filter { it.arg1 == 2 }.map { it.obj })
        assertEquals(100.0, messages.last { it.arg1 == 4 }.obj)
        assertEquals(listOf(0, 5), messages.takeLast(2).map { it.arg1 })
        assertTrue(service.isGaiaReady)
        assertArrayEquals(byteArrayOf(1, 0, 2), buds.t10.upgrade.version)
    }
}
