/*
 * Runs MainActivity.buildTvInternetOptions on the held activity each time this function is
 * invoked.
 */
package ru.braririo.screen

internal class MainActivityInternetOptions(
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        MainActivity.buildTvInternetOptions(activity)
    }
}
