package ca.tallanor.alice.visual

import java.time.LocalDate

/** Annual recurring date range. Ranges that wrap past the end of the year are supported. */
data class AnnualDateRange(
    val startMonth: Int,
    val startDay: Int,
    val endMonth: Int,
    val endDay: Int,
) {
    fun contains(date: LocalDate): Boolean {
        // Encodes a date as month*100+day, e.g. March 5 becomes 305, so integer order matches
        // calendar order.
        val value = date.monthValue * 100 + date.dayOfMonth
        val start = startMonth * 100 + startDay
        val end = endMonth * 100 + endDay
        return if (start <= end) {
            value in start..end
        } else {
            // Start after end means the range wraps the new year, e.g. 12-20 to 01-05.
            value >= start || value <= end
        }
    }

    fun display(): String = "%02d-%02d – %02d-%02d".format(startMonth, startDay, endMonth, endDay)
}
