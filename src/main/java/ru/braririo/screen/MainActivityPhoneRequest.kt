/*
 * Forwards a code string and a callback taking two booleans to the activity's requestPhone,
 * returning nothing.
 */
package ru.braririo.screen

internal class MainActivityPhoneRequest(
    private val receiver: MainActivity,
) : Function2<String, Function2<Boolean, Boolean, Unit>, Unit> {
    override fun invoke(code: String, callback: Function2<Boolean, Boolean, Unit>) {
        receiver.requestPhone(code, callback)
    }
}
