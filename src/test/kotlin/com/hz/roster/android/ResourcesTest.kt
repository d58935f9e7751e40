/*
 * Checks that resources resolve to the ids in R and that the FileProvider maps cache files to
 * content URIs.
 */
package com.hz.roster.android

import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun resourceTableKeepsTheIdsOfR() {
        assertEquals("月月排班日历", app.getString(R.string.app_name))
        // getIdentifier looks the id up by name at runtime, so it must equal the compiled R
        // constant.
        assertEquals(R.string.support_email, app.resources.getIdentifier("support_email", "string", app.packageName))
        assertEquals(R.style.Theme_Roster, app.applicationInfo.theme)
    }

    @Test
    fun fileProviderServesTheCacheFolders() {
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", File(app.cacheDir, "share/a.png"))
        // The authority is the package name plus .fileprovider. Files under cacheDir/share are
        // served under the path segment share.
        assertEquals("content://com.hz.roster.app.beta.fileprovider/share/a.png", uri.toString())
    }
}
