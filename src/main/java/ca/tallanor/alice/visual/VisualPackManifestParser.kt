/*
 * Turns manifest JSON text into a VisualPackManifest, rejecting bad input with
 * IllegalArgumentException, and lists the asset paths a parsed manifest names. parse checks fields
 * in a fixed order: format version, id, name, version, selection, then the day and optional night
 * variants, so the first failing check decides the message. Private JSONObject and JSONArray
 * helpers enforce presence and trim strings, while parseVariant and parseAnnualRange build the
 * nested parts. The path helpers only read an already parsed manifest and share no state with
 * parse.
 */
package ca.tallanor.alice.visual

import java.time.Month
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object VisualPackManifestParser {
    const val FORMAT_VERSION = 1

    /**
     * Lowercase letters and digits in groups joined by single hyphens: "spring-2" passes, while
     * "Spring", "-a" and "a--b" fail.
     */
    private val packIdRegex = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")

    fun parse(text: String): VisualPackManifest {
        val root = try {
            JSONObject(text)
        } catch (exception: JSONException) {
            // Wrapping keeps the JSON cause while callers see one exception type for every
            // rejection.
            throw IllegalArgumentException("manifest.json is not valid JSON", exception)
        }

        val formatVersion = root.requiredInt("formatVersion")
        // Only the exact current format is accepted, so any other number, higher or lower, is
        // refused.
        if (formatVersion != FORMAT_VERSION) {
            throw IllegalArgumentException("Unsupported formatVersion $formatVersion")
        }

        val id = root.requiredString("id")
        if (!id.matches(packIdRegex)) {
            throw IllegalArgumentException("Invalid pack id '$id'")
        }
        val name = root.requiredString("name")
        // Length is measured after trimming, so up to 120 characters are allowed.
        if (name.length > 120) {
            throw IllegalArgumentException("Pack name is too long")
        }
        val version = root.requiredInt("version")
        if (version < 1) {
            throw IllegalArgumentException("Pack version must be at least 1")
        }

        val selectionJson = root.requiredObject("selection")
        // Matching ignores case, so "Scheduled" works, and priority falls back to 0 when absent.
        val selection = when (selectionJson.requiredString("type").lowercase()) {
            "standard" -> VisualPackSelection(
                type = VisualPackSelectionType.STANDARD,
                priority = if (selectionJson.has("priority")) selectionJson.getInt("priority") else 0
            )
            "scheduled" -> {
                val scheduleJson = selectionJson.requiredObject("schedule")
                val scheduleType = scheduleJson.requiredString("type").lowercase()
                // Type is lowercased first, so "Annual" also passes.
                if (scheduleType != "annual") {
                    throw IllegalArgumentException("Only annual schedules are supported in Pack V1")
                }
                VisualPackSelection(
                    type = VisualPackSelectionType.SCHEDULED,
                    schedule = parseAnnualRange(
                        start = scheduleJson.requiredString("start"),
                        end = scheduleJson.requiredString("end")
                    ),
                    priority = if (selectionJson.has("priority")) selectionJson.getInt("priority") else 0
                )
            }
            else -> throw IllegalArgumentException("selection.type must be 'standard' or 'scheduled'")
        }

        val variants = root.requiredObject("variants")
        val day = parseVariant(variants.requiredObject("day"))
        // A missing night entry, or one that is not an object, leaves night null.
        val night = variants.optJSONObject("night")?.let(::parseVariant)

        return VisualPackManifest(
            formatVersion = formatVersion,
            id = id,
            name = name,
            version = version,
            selection = selection,
            day = day,
            night = night
        )
    }

    /**
     * A missing key or an empty list counts as absent, so an empty result means every expression
     * has at least one day image.
     */
    fun validateCompleteDay(manifest: VisualPackManifest): List<AliceVisualExpression> =
        AliceVisualExpression.entries.filter { expression ->
            manifest.day.expressions[expression]?.isEmpty() != false
        }

    /**
     * Being a set, a path used by several expressions or by both variants appears once.
     */
    fun imageReferencedPaths(manifest: VisualPackManifest): Set<String> = buildSet {
        fun addVariant(variant: VisualVariantManifest?) {
            variant?.expressions?.values?.flatten()?.forEach(::add)
        }
        addVariant(manifest.day)
        addVariant(manifest.night)
    }

    fun idleVideoReferencedPaths(manifest: VisualPackManifest): Set<String> = buildSet {
        manifest.day.idleVideos.forEach(::add)
        manifest.night?.idleVideos?.forEach(::add)
    }

    fun allReferencedPaths(manifest: VisualPackManifest): Set<String> =
        imageReferencedPaths(manifest) + idleVideoReferencedPaths(manifest)

    /**
     * Only keys equal to a known expression's wireValue are read, so unknown keys are ignored and
     * empty arrays are left out of the map.
     */
    private fun parseVariant(json: JSONObject): VisualVariantManifest {
        val expressionObject = json.requiredObject("expressions")
        val expressions = buildMap<AliceVisualExpression, List<String>> {
            AliceVisualExpression.entries.forEach { expression ->
                val array = expressionObject.optJSONArray(expression.wireValue) ?: return@forEach
                val paths = array.toStringList("expressions.${expression.wireValue}")
                if (paths.isNotEmpty()) put(expression, paths)
            }
        }
        // idleVideos is optional and becomes an empty list when missing.
        val idleVideos = json.optJSONArray("idleVideos")
            ?.toStringList("idleVideos")
            .orEmpty()
        return VisualVariantManifest(expressions = expressions, idleVideos = idleVideos)
    }

    /**
     * Start and end are not ordered against each other, so 12-20 to 01-05 is kept as given.
     */
    private fun parseAnnualRange(start: String, end: String): AnnualDateRange {
        val startDate = parseMonthDay(start)
        val endDate = parseMonthDay(end)
        return AnnualDateRange(
            startMonth = startDate.first,
            startDay = startDate.second,
            endMonth = endDate.first,
            endDay = endDate.second
        )
    }

    private fun parseMonthDay(value: String): Pair<Int, Int> {
        // Each part needs exactly two digits: "3-7" fails, while "03-07" gives month 3, day 7.
        val match = Regex("^(\\d{2})-(\\d{2})$").matchEntire(value)
            ?: throw IllegalArgumentException("Annual schedule dates must use MM-DD")
        val month = match.groupValues[1].toInt()
        val day = match.groupValues[2].toInt()
        if (month !in 1..12) throw IllegalArgumentException("Invalid schedule month $month")
        // maxLength gives February 29 days, so "02-29" is accepted.
        val maxDay = Month.of(month).maxLength()
        if (day !in 1..maxDay) throw IllegalArgumentException("Invalid schedule day $day for month $month")
        return month to day
    }

    private fun JSONObject.requiredString(name: String): String {
        if (!has(name)) throw IllegalArgumentException("Missing '$name'")
        // The trimmed value is returned, so surrounding spaces never reach the manifest.
        return getString(name).trim().also {
            if (it.isEmpty()) throw IllegalArgumentException("'$name' cannot be blank")
        }
    }

    private fun JSONObject.requiredInt(name: String): Int {
        if (!has(name)) throw IllegalArgumentException("Missing '$name'")
        // A value getInt cannot convert raises JSONException rather than IllegalArgumentException.
        return getInt(name)
    }

    private fun JSONObject.requiredObject(name: String): JSONObject {
        if (!has(name)) throw IllegalArgumentException("Missing '$name'")
        return getJSONObject(name)
    }

    /**
     * Each element is trimmed, and one empty element rejects the whole list, with the label naming
     * the field.
     */
    private fun JSONArray.toStringList(label: String): List<String> = buildList {
        for (index in 0 until length()) {
            add(
                getString(index).trim().also { value ->
                    if (value.isEmpty()) throw IllegalArgumentException("$label contains an empty path")
                }
            )
        }
    }
}
