/*
 * Checks that MetadataProvider reports the build's adapter, network SDK and minimum SDK versions
 * and lists seven supported ad formats in a fixed order.
 */
package io.cloudx.adapter.inmobi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetadataProviderTest {
    @Test
    fun describesVersionsAndFormats() {
        assertEquals(BuildConfig.ADAPTER_VERSION_NAME, MetadataProvider.adapterVersion)
        assertEquals(BuildConfig.INMOBI_SDK_VERSION_NAME, MetadataProvider.networkSdkVersion)
        assertEquals(BuildConfig.MINIMUM_SDK_VERSION_CODE, MetadataProvider.minimumSdkVersionCode)
        val formats = MetadataProvider.extras.getStringArrayList("supportedAdFormats")
        assertEquals(
            listOf("BANNER", "MREC", "INTERSTITIAL", "REWARDED", "NATIVE", "NATIVE_BANNER", "NATIVE_MREC"),
            formats
        )
        // Clearing the returned list leaves the provider's list at seven entries, so each read of
        // extras yields a separate list.
        formats!!.clear()
        assertNotSame(formats, MetadataProvider.extras.getStringArrayList("supportedAdFormats"))
        assertEquals(7, MetadataProvider.extras.getStringArrayList("supportedAdFormats")!!.size)
    }
}
