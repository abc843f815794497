// Stand-in for what the device gives every app under Robolectric: installs the key store stand-in
// before any of the project's code runs.
package ru.braririo.screen.stubs

import android.app.Application

class HostApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        super.onCreate()
    }
}
