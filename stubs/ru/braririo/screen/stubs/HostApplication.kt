// Stand-in for what the device gives every app under Robolectric: installs the key store stand-in
// and the device's playback sound before any of the project's code runs.
package ru.braririo.screen.stubs

import android.app.Application
import org.robolectric.shadows.ShadowAudioRecord

class HostApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        ShadowAudioRecord.setSource(ScreenCaptureSound)
        super.onCreate()
    }
}
