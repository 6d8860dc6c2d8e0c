package ca.tallanor.alice.visual

import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import org.json.JSONObject

/**
 * Local sunrise and sunset for the solar lighting mode, computed on the phone with NOAA's sunrise
 * equation. The file keeps the last answer, keyed by date, coordinates and zone; a missing or
 * unreadable file is a miss and is rewritten.
 */
class SolarScheduleCache(private val file: File) {
    /** Null sunrise and sunset mean the sun does not cross the horizon that day (polar day or night). */
    data class Times(
        val sunrise: LocalTime?,
        val sunset: LocalTime?,
    )

    fun timesFor(date: LocalDate, latitude: Double, longitude: Double, zoneId: ZoneId): Times {
        val key = "$date|$latitude|$longitude|${zoneId.id}"
        runCatching {
            val cached = JSONObject(file.readText(Charsets.UTF_8))
            if (cached.getString("key") == key) {
                return Times(cached.localTime("sunrise"), cached.localTime("sunset"))
            }
        }
        val times = compute(date, latitude, longitude, zoneId)
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(
                JSONObject()
                    .put("key", key)
                    .put("sunrise", times.sunrise?.toString() ?: JSONObject.NULL)
                    .put("sunset", times.sunset?.toString() ?: JSONObject.NULL)
                    .toString(),
                Charsets.UTF_8,
            )
        }
        return times
    }

    /**
     * NOAA's approximation: fractional year, equation of time and declination at local noon, then
     * the hour angle of the sun at -0.833° (refraction and the sun's radius). Event times are
     * minutes from UTC midnight of the date.
     */
    private fun compute(date: LocalDate, latitude: Double, longitude: Double, zoneId: ZoneId): Times {
        val gamma = 2.0 * PI / 365.0 * (date.dayOfYear - 1 - longitude / 360.0)
        val equationOfTime = 229.18 * (
            0.000075 + 0.001868 * cos(gamma) - 0.032077 * sin(gamma) -
                0.014615 * cos(2 * gamma) - 0.040849 * sin(2 * gamma)
            )
        val declination = 0.006918 - 0.399912 * cos(gamma) + 0.070257 * sin(gamma) -
            0.006758 * cos(2 * gamma) + 0.000907 * sin(2 * gamma) -
            0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma)
        val phi = Math.toRadians(latitude)
        val cosHourAngle = cos(Math.toRadians(90.833)) / (cos(phi) * cos(declination)) - tan(phi) * tan(declination)
        if (cosHourAngle !in -1.0..1.0) return Times(null, null)
        val hourAngle = Math.toDegrees(acos(cosHourAngle))
        val midnight = date.atStartOfDay(ZoneOffset.UTC)
        fun local(minutes: Double): LocalTime =
            midnight.plusSeconds((minutes * 60.0).toLong()).withZoneSameInstant(zoneId).toLocalTime()
        return Times(
            sunrise = local(720.0 - 4.0 * (longitude + hourAngle) - equationOfTime),
            sunset = local(720.0 - 4.0 * (longitude - hourAngle) - equationOfTime),
        )
    }

    private fun JSONObject.localTime(name: String): LocalTime? =
        if (isNull(name)) null else LocalTime.parse(getString(name))
}
