package ru.braririo.screen

import android.bluetooth.BluetoothDevice
import kotlin.comparisons.compareValues

// Orders the device with the last used address first.
class RemoteActivityLastDeviceComparator(private val last: String) : Comparator<BluetoothDevice> {
    /**
     * compareValues puts false before true, so swapping a and b sorts the matching address first.
     */
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int = compareValues(
        b.address == last,
        a.address == last,
    )
}
