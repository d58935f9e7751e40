/*
 * Robolectric checks of licence storage and the free-import gate, all against the application's
 * shared preferences. A malformed code must not activate or persist, a stored code that doesn't
 * verify reads back raw but gives no license, and ProGate counts recorded imports against one free
 * import.
 */
package com.hz.roster.android.data

import android.content.Context
import com.hz.roster.LicenseVerifier
import com.hz.roster.android.ProGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun activateFailsWithoutAKeyAndStoresNothing() {
        LicenseStore.clear(ctx)
        // Each input, from empty to a three-part dotted string, must return Fail and leave nothing
        // stored.
        for (raw in listOf("", "  ", "ROSTER-0000-0000", "a.b.c")) {
            assertTrue(raw, LicenseStore.activate(ctx, raw) is LicenseVerifier.Result.Fail)
        }
        assertEquals("", LicenseStore.rawCode(ctx))
        assertNull(LicenseStore.license(ctx))
    }

    @Test fun storedInvalidCodeCountsAsNoLicence() {
        LicenseStore.clear(ctx)
        // Writes the preference directly, skipping activate, so license() has to reject the code
        // on read.
        ctx.getSharedPreferences("roster-license", Context.MODE_PRIVATE).edit().putString("code", "bogus").commit()
        assertEquals("bogus", LicenseStore.rawCode(ctx))
        assertNull(LicenseStore.license(ctx))
        LicenseStore.clear(ctx)
        assertEquals("", LicenseStore.rawCode(ctx))
    }

    @Test fun proGateCountsFreeImports() {
        assertEquals(1, ProGate.freeImportsLeft(ctx))
        ProGate.recordImport(ctx)
        ProGate.recordImport(ctx)
        // Two imports against one free allowance: the remaining count stops at 0.
        assertEquals(2 to 0, ProGate.importCount(ctx) to ProGate.freeImportsLeft(ctx))
    }
}
