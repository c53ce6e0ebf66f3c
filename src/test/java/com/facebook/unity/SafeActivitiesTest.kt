/*
 * Checks that the game-request and friend-finder activities start normally only when the launching
 * intent carries a Bundle under the key each one expects; otherwise they finish during create.
 */
package com.facebook.unity

import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SafeActivitiesTest {
    /**
     * A null key gives an intent with no extras; otherwise a Bundle holding message "hi" goes
     * under key, so a started activity's params can be checked for it.
     */
    private fun intent(cls: Class<*>, key: String?) = Intent(RuntimeEnvironment.getApplication(), cls).apply {
        if (key != null) putExtra(key, Bundle().apply { putString("message", "hi") })
    }

    @Test
    fun gameRequestStartsBaseOnlyWithParams() {
        val started = Robolectric.buildActivity(
            SafeFBUnityGameRequestActivity::class.java, intent(SafeFBUnityGameRequestActivity::class.java, "game_request_params")
        ).create().get()
        assertEquals("hi", started.params.getString("message"))
        assertFalse(started.isFinishing)

        val bare = Robolectric.buildActivity(
            SafeFBUnityGameRequestActivity::class.java, intent(SafeFBUnityGameRequestActivity::class.java, null)
        ).create().get()
        // With no extra at all the activity finishes at once.
        assertTrue(bare.isFinishing)
    }

    @Test
    fun friendFinderStartsBaseOnlyWithDialogParams() {
        val cls = SafeFBUnityGamingServicesFriendFinderActivity::class.java
        val started = Robolectric.buildActivity(cls, intent(cls, "dialog_params")).create().get()
        assertEquals("hi", started.params.getString("message"))
        assertFalse(started.isFinishing)

        // A Bundle under the game-request key does not count for this activity: it finishes and
        // params stays null.
        val wrongKey = Robolectric.buildActivity(cls, intent(cls, "game_request_params")).create().get()
        assertTrue(wrongKey.isFinishing)
        assertEquals(null, wrongKey.params)
    }
}
