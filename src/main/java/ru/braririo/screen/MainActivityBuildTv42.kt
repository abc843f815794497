package ru.braririo.screen

/**
 * Wraps the static buildTvInternetOptions call so it can be passed as a no-argument callback.
 */
internal class MainActivityBuildTv42(
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        MainActivity.buildTvInternetOptions(activity)
    }
}
