/*
 * Passes two strings and a two-boolean callback straight to the activity's requestNearbyComputer
 * and returns the Closeable it yields.
 */
package ru.braririo.screen

import java.io.Closeable

internal class MainActivityNearbyComputerRequest(
    private val receiver: MainActivity,
) : Function3<String, String, Function2<Boolean, Boolean, Unit>, Closeable> {
    override fun invoke(
        first: String, second: String, callback: Function2<Boolean, Boolean, Unit>,
    ): Closeable = receiver.requestNearbyComputer(first, second, callback)
}
