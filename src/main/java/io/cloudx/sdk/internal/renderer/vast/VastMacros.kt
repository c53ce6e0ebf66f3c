package io.cloudx.sdk.internal.renderer.vast

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import kotlin.text.Regex
import kotlin.time.Duration

/**
 * VAST macro substitution.
 *
 * Supported macros: [TIMESTAMP], [CACHEBUSTING], [CONTENTPLAYHEAD], [ASSETURI], [ERRORCODE].
 */
internal object VastMacros {

    private const val TIMESTAMP = "[TIMESTAMP]"
    private const val CACHEBUSTING = "[CACHEBUSTING]"
    private const val CONTENTPLAYHEAD = "[CONTENTPLAYHEAD]"
    private const val ASSETURI = "[ASSETURI]"
    private const val ERRORCODE = "[ERRORCODE]"

    // [UPPERCASE] tokens; after known macros are substituted this pass strips any that remain.
    private val MACRO_TOKEN_REGEX = Regex("""\[[A-Z][A-Z0-9_]*]""")

    /**
     * Substitutes known macros in a tracking URL and strips any remaining unknown tokens.
     * Macro values are URL-encoded, except the error code.
     *
     * @param url  Tracking URL as crawled from the VAST XML.
     * @param values  Current playback/error state for time-varying macros.
     * @param nowEpochMs  Timestamp used for [TIMESTAMP].
     * @param random  Source for [CACHEBUSTING] digit generation.
     */
    fun substitute(
        url: String,
        values: VastMacroValues,
        nowEpochMs: Long = System.currentTimeMillis(),
        random: Random = Random.Default,
    ): String {
        var result = url
        // The value is computed once per call, so every occurrence of a token in the URL gets the
        // same value.
        result = result.replace(TIMESTAMP) { encode(formatTimestamp(nowEpochMs)) }
        // Always eight digits: nextInt gives 0 to 99,999,999, and 42 becomes "00000042".
        result = result.replace(CACHEBUSTING) { String.format(Locale.US, "%08d", random.nextInt(100_000_000)) }
        // A null value leaves its token for the final strip pass, so the URL carries an empty
        // value instead.
        values.contentPlayhead?.let { result = result.replace(CONTENTPLAYHEAD) { encode(formatPlayhead(it)) } }
        values.assetUri?.let { result = result.replace(ASSETURI) { encode(it) } }
        values.errorCode?.let { result = result.replace(ERRORCODE) { it.toString() } }
        // Strip any [UPPERCASE] tokens that were not substituted (e.g. [REASON], [MEDIAPLAYHEAD]).
        result = MACRO_TOKEN_REGEX.replace(result, "")
        return result
    }

    // Replaces the token only when present, so the value is computed lazily.
    private fun String.replace(token: String, value: () -> String): String =
        if (contains(token)) replace(token, value()) else this

    /**
     * ISO 8601 in UTC, e.g. 2024-01-15T10:30:00.000+0000
     */
    private fun formatTimestamp(epochMs: Long): String {
        // A new formatter is built per call, since SimpleDateFormat is not thread-safe; after
        // encoding, "+0000" becomes "%2B0000".
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(epochMs))
    }

    /**
     * Format: HH:MM:SS.mmm
     */
    private fun formatPlayhead(playhead: Duration): String {
        // For example, 3,723,004 ms gives 01:02:03.004; hours past 99 simply take more digits.
        val totalMillis = playhead.inWholeMilliseconds
        val totalSeconds = totalMillis / 1_000
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        val ms = totalMillis % 1_000
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", h, m, s, ms)
    }

    // URL-encodes a macro value as UTF-8.
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

}
