package com.ly.cloudpc

import androidx.lifecycle.ViewModelProvider
import com.ly.cloudpc.stubs.AndroidKeyStoreStandIn

/**
 * Before MainActivity starts in a test: the keystore stand-in, and a ViewModel factory for this test's App
 * (the factory's singleton would keep the first test's Application; each Robolectric test has its own).
 */
fun prepareAppUnderTest() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    AndroidKeyStoreStandIn.install()
}
