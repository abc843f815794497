// Stand-in for the phone's Bluetooth HID device profile and the TV at the other end of the link:
// a shadow of BluetoothHidDevice that takes the app's registration, connects only to the TV it was
// given and records every report sent to it, so what reached the TV can be read back.
package ru.braririo.screen.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BluetoothHidDevice::class)
class BluetoothHidHost {
    private var executor: Executor? = null
    private var callback: BluetoothHidDevice.Callback? = null
    private var connected: BluetoothDevice? = null

    @Implementation
    fun registerApp(
        sdp: BluetoothHidDeviceAppSdpSettings,
        inQos: BluetoothHidDeviceAppQosSettings?,
        outQos: BluetoothHidDeviceAppQosSettings?,
        executor: Executor,
        callback: BluetoothHidDevice.Callback,
    ): Boolean {
        if (this.callback != null) return false
        this.executor = executor
        this.callback = callback
        executor.execute { callback.onAppStatusChanged(null, true) }
        return true
    }

    @Implementation
    fun unregisterApp(): Boolean {
        connected = null
        callback = null
        return true
    }

    /** The TV answers only at its own address; any other device drops the link at once. */
    @Implementation
    fun connect(device: BluetoothDevice): Boolean {
        val callback = callback ?: return false
        connected = device.takeIf { it.address == tv }
        executor?.execute {
            callback.onConnectionStateChanged(device, if (connected == device) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED)
        }
        return true
    }

    @Implementation
    fun sendReport(device: BluetoothDevice, id: Int, data: ByteArray): Boolean {
        if (device != connected) return false
        reports += id to data.copyOf()
        return true
    }

    companion object {
        /** Every report the TV received: report id and bytes, in order. */
        val reports = mutableListOf<Pair<Int, ByteArray>>()
        private var tv = ""

        /**
         * Turns Bluetooth on with [bonded] devices (address to name) paired and the HID profile
         * offered; the first of them is the TV that accepts the connection.
         */
        fun install(context: Context, vararg bonded: Pair<String, String>) {
            reports.clear()
            tv = bonded.first().first
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            shadowOf(adapter).setEnabled(true)
            shadowOf(adapter).setBondedDevices(bonded.map { (address, name) ->
                adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
            }.toSet())
            shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, ReflectionHelpers.callConstructor(
                BluetoothHidDevice::class.java,
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(BluetoothAdapter::class.java, adapter),
            ))
        }
    }
}
