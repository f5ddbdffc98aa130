// The Application that tests and the start command run the app in under Robolectric (named in
// robolectric.properties): it installs the AndroidKeyStore stand-in before any activity runs.
package com.valridex.share.stubs

import android.app.Application
import androidx.lifecycle.ViewModelProvider

class StubApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        // AndroidViewModelFactory keeps the first Application it sees; Robolectric gives each test
        // a new one, so the view models of a later test would use the first test's data.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
            isAccessible = true
            set(null, null)
        }
        super.onCreate()
    }
}
