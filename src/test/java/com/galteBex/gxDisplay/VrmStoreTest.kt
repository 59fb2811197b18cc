/*
 * Checks that VrmStore writes the access token to "VrmSecurePrefs" under "accessToken" only in
 * encrypted form, and that a new VrmStore on the same context reads it back. It also checks that
 * once "gxDisplayVrmKey" is gone from the keystore, the token reads as null and its stored entry
 * is removed.
 */
package com.galteBex.gxDisplay

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.vrm.AndroidKeyStoreStandIn
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class VrmStoreTest {
    @Test
    fun tokenIsEncryptedSurvivesARestartAndIsDroppedWhenItCannotBeDecrypted() {
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        val secure = context.getSharedPreferences("VrmSecurePrefs", Context.MODE_PRIVATE)
        VrmStore(context).saveAccessToken("token-4f2a")
        assertFalse(secure.getString("accessToken", "")!!.contains("4f2a"))
        assertEquals("token-4f2a", VrmStore(context).accessToken())

        // The keystore loses the key (as after a reset of the device's keystore).
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("gxDisplayVrmKey")
        assertNull(VrmStore(context).accessToken())
        assertFalse(secure.contains("accessToken"))
    }
}
