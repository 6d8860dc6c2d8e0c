/*
 * Checks that SolarScheduleCache gives London sunrise and sunset on the June solstice within three
 * minutes of known times. It must still give the same answer after its file is overwritten with
 * invalid JSON, and it must give no times at Tromsø's latitude in midnight sun and polar night.
 */
package ca.tallanor.alice.visual

import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SolarScheduleCacheTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Passes when the two times differ by at most three minutes in either direction.
     */
    private fun assertNear(expected: String, actual: LocalTime?) =
        assertTrue("$actual is not near $expected", Duration.between(LocalTime.parse(expected), actual).abs() <= Duration.ofMinutes(3))

    @Test
    fun sunriseAndSunsetForAKnownPlaceAndNoneInPolarDayOrNight() {
        // The "solar" folder does not exist yet under the temporary root.
        val file = File(folder.root, "solar/schedule.json")
        val cache = SolarScheduleCache(file)
        val london = ZoneId.of("Europe/London")
        val midsummer = LocalDate.of(2024, 6, 21)
        val times = cache.timesFor(midsummer, 51.51, -0.13, london)
        assertNear("04:43", times.sunrise)
        assertNear("21:21", times.sunset)
        file.writeText("not json")
        // The same answer is expected even though the file now holds "not json", so a corrupt
        // cache file must not change or break the result.
        assertEquals(times, cache.timesFor(midsummer, 51.51, -0.13, london))
        val tromso = ZoneId.of("Europe/Oslo")
        // At 69.65°N on 21 June the sun does not set, so there is neither sunrise nor sunset.
        assertEquals(SolarScheduleCache.Times(null, null), cache.timesFor(midsummer, 69.65, 18.96, tromso))
        // On 21 December at the same place the sun does not rise, so again both are null.
        assertEquals(SolarScheduleCache.Times(null, null), cache.timesFor(LocalDate.of(2024, 12, 21), 69.65, 18.96, tromso))
    }
}
