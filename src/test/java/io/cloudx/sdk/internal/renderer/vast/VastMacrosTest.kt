/*
 * Checks VAST tracking-URL macro substitution and the mute control size in small and large
 * containers.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import org.junit.Assert.assertEquals
import org.junit.Test

class VastMacrosTest {
    @Test
    fun substitutesKnownMacrosEncodedAndStripsUnknown() {
        val url = "https://t.example/e?ts=[TIMESTAMP]&cb=[CACHEBUSTING]&ph=[CONTENTPLAYHEAD]" +
            "&a=[ASSETURI]&err=[ERRORCODE]&r=[REASON]"
        // A playhead of 3,723,004 ms is 1 h 2 min 3 s 4 ms, which becomes 01:02:03.004 with its
        // colons encoded.
        val values = VastMacroValues(3_723_004.milliseconds, "https://cdn/v.mp4?x=1", 402)
        val random = object : Random() {
            // With randomness fixed at 42, the cachebuster shows up zero-padded to eight digits.
            override fun nextBits(bitCount: Int) = 42
            override fun nextInt(until: Int) = 42
        }
        assertEquals(
            "https://t.example/e?ts=1970-01-01T00%3A00%3A01.000%2B0000&cb=00000042&ph=01%3A02%3A03.004" +
                "&a=https%3A%2F%2Fcdn%2Fv.mp4%3Fx%3D1&err=402&r=",
            VastMacros.substitute(url, values, nowEpochMs = 1_000, random = random)
        )
        // Without values, playhead and error code become empty, like the unknown REASON above.
        assertEquals("e?ph=&err=", VastMacros.substitute("e?ph=[CONTENTPLAYHEAD]&err=[ERRORCODE]", VastMacroValues()))
    }

    @Test
    fun muteControlShrinksToSmallContainers() {
        assertEquals(MuteControlLayout(touchTargetPx = 50, insetPx = 0), calculateMuteControlLayout(300, 50, 2f))
        assertEquals(MuteControlLayout(touchTargetPx = 96, insetPx = 8), calculateMuteControlLayout(1080, 1920, 2f))
    }
}
