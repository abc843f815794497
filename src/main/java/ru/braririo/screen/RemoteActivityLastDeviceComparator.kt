package ru.braririo.screen

import android.bluetooth.BluetoothDevice
import kotlin.comparisons.compareValues

// Orders the device with the last used address first.
class RemoteActivityLastDeviceComparator<T>(private val last: String) : Comparator<T> {
    /**
     * compareValues puts false before true, so swapping a and b sorts the matching address first;
     * a non-BluetoothDevice throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as BluetoothDevice).address == last,
        (a as BluetoothDevice).address == last,
    )
}
