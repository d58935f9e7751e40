/*
 * Checks that an empty string, plain text and a dot-separated junk string all verify to Fail.
 */
package com.hz.roster

import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseVerifierTest {

    @Test fun garbageFails() {
        for (raw in listOf("", "not-a-licence", "a.b.c")) {
            assertTrue(raw, LicenseVerifier.verify(raw, 0) is LicenseVerifier.Result.Fail)
        }
    }
}
