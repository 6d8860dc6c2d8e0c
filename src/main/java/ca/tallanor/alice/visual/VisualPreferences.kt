/*
 * Stores the visual layer's settings in one private SharedPreferences file. Each getter returns a
 * default, or null, when its key is absent, and each setter writes through an editor with apply().
 * Minute-of-day and second values are clamped when written, and the idle-video seconds are clamped
 * again when read. Per-pack flags live under "pack_enabled." keys and free-form values under
 * "bag." keys. removePackState and migratePackId keep the manual pack choice in step with those
 * flags.
 */
package ca.tallanor.alice.visual

import android.content.Context
import android.content.SharedPreferences

class VisualPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("alice_visual_preferences", Context.MODE_PRIVATE)

    fun selectionMode(): VisualSelectionMode = enumValue(KEY_SELECTION_MODE, VisualSelectionMode.AUTO)
    fun setSelectionMode(value: VisualSelectionMode) = prefs.edit().putString(KEY_SELECTION_MODE, value.name).apply()

    fun manualPackId(): String? = prefs.getString(KEY_MANUAL_PACK_ID, null)
    fun setManualPackId(value: String?) {
        prefs.edit().also { editor ->
            if (value == null) editor.remove(KEY_MANUAL_PACK_ID) else editor.putString(KEY_MANUAL_PACK_ID, value)
        }.apply()
    }

    fun lightingMode(): VisualLightingMode = enumValue(KEY_LIGHTING_MODE, VisualLightingMode.FIXED)
    fun setLightingMode(value: VisualLightingMode) = prefs.edit().putString(KEY_LIGHTING_MODE, value.name).apply()

    /**
     * The default of 240 minutes is 04:00. The setter clamps to 0..1439, the last minute of a day,
     * so 1500 is stored as 1439.
     */
    fun visualDayRolloverMinutes(): Int = prefs.getInt(KEY_VISUAL_DAY_ROLLOVER, 240)
    fun setVisualDayRolloverMinutes(value: Int) = prefs.edit().putInt(KEY_VISUAL_DAY_ROLLOVER, value.coerceIn(0, 23 * 60 + 59)).apply()

    /**
     * The defaults are 360 (06:00) and 1260 (21:00). The two values are stored independently, so
     * nothing here keeps day start before night start.
     */
    fun dayStartMinutes(): Int = prefs.getInt(KEY_DAY_START, 6 * 60)
    fun setDayStartMinutes(value: Int) = prefs.edit().putInt(KEY_DAY_START, value.coerceIn(0, 23 * 60 + 59)).apply()

    fun nightStartMinutes(): Int = prefs.getInt(KEY_NIGHT_START, 21 * 60)
    fun setNightStartMinutes(value: Int) = prefs.edit().putInt(KEY_NIGHT_START, value.coerceIn(0, 23 * 60 + 59)).apply()

    fun idleVideosEnabled(): Boolean = prefs.getBoolean(KEY_IDLE_VIDEOS_ENABLED, true)
    fun setIdleVideosEnabled(value: Boolean) = prefs.edit().putBoolean(KEY_IDLE_VIDEOS_ENABLED, value).apply()

    /**
     * Clamping on read also covers values stored outside these setters, so a stored 90 reads as
     * 60.
     */
    fun idleVideoStartDelaySeconds(): Int = prefs.getInt(KEY_IDLE_VIDEO_START_DELAY_SECONDS, 0).coerceIn(0, 60)
    fun setIdleVideoStartDelaySeconds(value: Int) = prefs.edit().putInt(KEY_IDLE_VIDEO_START_DELAY_SECONDS, value.coerceIn(0, 60)).apply()

    fun idleVideoGapMinSeconds(): Int = prefs.getInt(KEY_IDLE_VIDEO_GAP_MIN_SECONDS, 2).coerceIn(0, 60)
    fun idleVideoGapMaxSeconds(): Int = prefs.getInt(KEY_IDLE_VIDEO_GAP_MAX_SECONDS, 5).coerceIn(0, 60)
    /**
     * The max is clamped to at least the clamped min, so (10, 3) is stored as 10 and 10, and (-5,
     * 80) as 0 and 60.
     */
    fun setIdleVideoGapSeconds(minSeconds: Int, maxSeconds: Int) {
        val safeMin = minSeconds.coerceIn(0, 60)
        val safeMax = maxSeconds.coerceIn(safeMin, 60)
        prefs.edit()
            .putInt(KEY_IDLE_VIDEO_GAP_MIN_SECONDS, safeMin)
            .putInt(KEY_IDLE_VIDEO_GAP_MAX_SECONDS, safeMax)
            .apply()
    }

    /**
     * The key is "pack_enabled." plus the id. A pack with no stored flag reports the caller's
     * default, which is true unless one is given.
     */
    fun packEnabled(packId: String, default: Boolean = true): Boolean = prefs.getBoolean("pack_enabled.$packId", default)
    fun setPackEnabled(packId: String, enabled: Boolean) = prefs.edit().putBoolean("pack_enabled.$packId", enabled).apply()

    /**
     * Drops the pack's flag. If the pack was the manual choice, it also clears that choice and
     * resets selection to AUTO in the same editor.
     */
    fun removePackState(packId: String) {
        val editor = prefs.edit().remove("pack_enabled.$packId")
        if (manualPackId() == packId) {
            editor.remove(KEY_MANUAL_PACK_ID).putString(KEY_SELECTION_MODE, VisualSelectionMode.AUTO.name)
        }
        editor.apply()
    }

    /**
     * The enabled flag moves only when one was stored, so an unset pack stays unset under its new
     * id. The manual choice follows the new id, and selection mode is left unchanged.
     */
    fun migratePackId(oldPackId: String, newPackId: String) {
        val editor = prefs.edit()
        val oldKey = "pack_enabled.$oldPackId"
        if (prefs.contains(oldKey)) {
            editor.putBoolean("pack_enabled.$newPackId", prefs.getBoolean(oldKey, true))
            editor.remove(oldKey)
        }
        if (manualPackId() == oldPackId) editor.putString(KEY_MANUAL_PACK_ID, newPackId)
        editor.apply()
    }

    fun bagValue(key: String): String? = prefs.getString("bag.$key", null)
    fun setBagValue(key: String, value: String?) {
        prefs.edit().also { editor ->
            if (value == null) editor.remove("bag.$key") else editor.putString("bag.$key", value)
        }.apply()
    }

    fun cachedSolarLatitude(): Double? = readDouble(KEY_SOLAR_LAT)
    fun cachedSolarLongitude(): Double? = readDouble(KEY_SOLAR_LON)
    /**
     * Coordinates are stored as toString text. readDouble turns a missing or unparsable entry into
     * null, and each coordinate is read on its own.
     */
    fun setCachedSolarLocation(latitude: Double, longitude: Double) {
        prefs.edit()
            .putString(KEY_SOLAR_LAT, latitude.toString())
            .putString(KEY_SOLAR_LON, longitude.toString())
            .apply()
    }

    private fun readDouble(key: String): Double? {
        val raw = prefs.getString(key, null) ?: return null
        return raw.toDoubleOrNull()
    }

    /**
     * Returns fallback for an absent key or for a stored name that enumValueOf rejects, instead of
     * throwing.
     */
    private inline fun <reified T : Enum<T>> enumValue(key: String, fallback: T): T {
        val raw = prefs.getString(key, null) ?: return fallback
        return runCatching { enumValueOf<T>(raw) }.getOrDefault(fallback)
    }

    private companion object {
        const val KEY_SELECTION_MODE = "selection_mode"
        const val KEY_MANUAL_PACK_ID = "manual_pack_id"
        const val KEY_LIGHTING_MODE = "lighting_mode"
        const val KEY_VISUAL_DAY_ROLLOVER = "visual_day_rollover_minutes"
        const val KEY_DAY_START = "day_start_minutes"
        const val KEY_NIGHT_START = "night_start_minutes"
        const val KEY_IDLE_VIDEOS_ENABLED = "idle_videos_enabled"
        const val KEY_IDLE_VIDEO_START_DELAY_SECONDS = "idle_video_start_delay_seconds"
        const val KEY_IDLE_VIDEO_GAP_MIN_SECONDS = "idle_video_gap_min_seconds"
        const val KEY_IDLE_VIDEO_GAP_MAX_SECONDS = "idle_video_gap_max_seconds"
        const val KEY_SOLAR_LAT = "solar_latitude"
        const val KEY_SOLAR_LON = "solar_longitude"
    }
}
