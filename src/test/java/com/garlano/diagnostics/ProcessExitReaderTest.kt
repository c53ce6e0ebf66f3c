/*
 * Tests ProcessExitReader.getExitRecordsJson against exits injected through the Robolectric
 * activity manager shadow: which records come back after a since time, how reason codes map to
 * names, how traces are capped, and the reply for a null context.
 */
package com.garlano.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ProcessExitReaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Adds an exit for this app's own process; a null trace leaves no trace stream.
     */
    private fun addExit(reason: Int, timestamp: Long, trace: String? = null) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(context.packageName)
                .setReason(reason).setTimestamp(timestamp)
                .setTraceInputStream(trace?.byteInputStream()).build()
        )
    }

    @Test
    fun readsRecordsAfterSinceWithReasonNamesAndCappedAnrTrace() {
        addExit(ApplicationExitInfo.REASON_CRASH, 100)
        addExit(ApplicationExitInfo.REASON_ANR, 200, "x".repeat(5000))
        addExit(ApplicationExitInfo.REASON_LOW_MEMORY, 300, "ignored")
        addExit(999, 400)

        // The crash at exactly 100 is absent, so 100 as since excludes equal timestamps; 4500 is
        // the trace cap.
        val records = JSONObject(ProcessExitReader.getExitRecordsJson(context, 100, 10, 4500))
            .getJSONArray("records")

        val byName = (0 until records.length()).map { records.getJSONObject(it) }.associateBy { it.getString("reasonName") }
        assertEquals(setOf("ANR", "LOW_MEMORY", "UNKNOWN"), byName.keys)
        assertEquals(4500, byName.getValue("ANR").getString("trace").length)
        // A low-memory exit comes back with an empty trace even though one was recorded.
        assertEquals("", byName.getValue("LOW_MEMORY").getString("trace"))
        // An unknown reason code is named UNKNOWN but keeps its number, 999.
        assertEquals(999, byName.getValue("UNKNOWN").getInt("reason"))
    }

    @Test
    fun nullContextGivesEmptyEnvelope() {
        assertEquals("{\"records\":[]}", ProcessExitReader.getExitRecordsJson(null, 0, 10, 100))
    }
}
