/*
 * Keeps a catalog of artwork packs. Some are bundled in the APK assets and others are imported
 * into app storage. The manager decides which pack and which day or night lighting are active, and
 * turns each expression request into one image plus its idle videos. Every setter writes
 * VisualPreferences and then calls refresh, which rebuilds the whole VisualPackCatalogState from
 * disk and preferences and publishes it through the state flow; resolveFrame reads that snapshot.
 * Imports are copied into a cache staging area, extracted under count, size and path limits,
 * checked against their manifest, trimmed to referenced files and renamed into the pack root. Both
 * the daily pack choice and the per-expression image choice draw from shuffled bags: pack bags
 * persist in preferences, while image bags and resolved frames live only in memory.
 */
package ca.tallanor.alice.visual

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import ca.tallanor.alice.aep.AliceActivity
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.ArrayDeque
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException

/**
 * Construction runs the first refresh, so it throws when the APK has no readable Core Alice pack.
 */
class VisualPackManager(
    context: Context,
    private val preferences: VisualPreferences = VisualPreferences(context.applicationContext),
) {
    /**
     * Only the application context is kept, so a passed-in Activity is not retained here.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Imported packs live in one directory each, named by manifest id; staging sits in the cache
     * and is wiped at the start of every install.
     */
    private val packRoot = File(appContext.filesDir, "alice-packs")
    private val stagingRoot = File(appContext.cacheDir, "alice-pack-staging")
    private val locationManager = appContext.getSystemService(LocationManager::class.java)
    private val solarScheduleCache = SolarScheduleCache(File(appContext.filesDir, "alice-visual/solar-schedule.json"))
    private val _state = MutableStateFlow(VisualPackCatalogState())
    val state: StateFlow<VisualPackCatalogState> = _state.asStateFlow()

    /**
     * Incremented on every refresh and stored in the published state, so each snapshot carries its
     * own number.
     */
    private var generation = 0L
    /**
     * Pack and lighting actually on screen. They can lag behind the state's active values until
     * resolveFrame reaches a switching moment.
     */
    private var displayedPackId: String? = null
    private var displayedLighting: VisualLightingVariant? = null
    /**
     * Keyed by pack id, resolved lighting name and expression wire value joined with "|". The
     * leading pack id lets clearRuntimePackState remove a pack's entries by prefix.
     */
    private val variantBags = mutableMapOf<String, ArrayDeque<String>>()
    private val variantLast = mutableMapOf<String, String>()
    /**
     * Same key as the bags plus the presentation revision.
     */
    private val frameCache = mutableMapOf<String, VisualResolvedFrame>()

    /**
     * Migration runs before the first refresh, so preferences already use the core id when
     * selection first reads them.
     */
    init {
        packRoot.mkdirs()
        stagingRoot.mkdirs()
        migrateLegacyBuiltInLayout()
        refresh(statusMessage = null)
    }

    /**
     * Moves stored settings from the legacy id to the core id and deletes any imported copy under
     * the legacy id. The deletion happens only when that directory exists.
     */
    private fun migrateLegacyBuiltInLayout() {
        preferences.migratePackId(LEGACY_MAIN_PACK_ID, CORE_PACK_ID)
        File(packRoot, LEGACY_MAIN_PACK_ID)
            .takeIf(File::exists)
            ?.deleteRecursively()
    }

    /**
     * Re-lists and re-parses the asset manifests on every call; nothing is cached. Bundled packs
     * get no rootDir, report zero storage and count as enabled unless a preference says otherwise.
     */
    private fun loadBundledApkPacks(): List<InstalledVisualPack> {
        val root = BUNDLED_PACKS_ASSET_ROOT
        // A failing or empty asset listing yields no packs, and loadPacks then rejects the catalog
        // for lacking the core pack.
        val packIds = runCatching {
            appContext.assets.list(root).orEmpty()
                .filter { it.isNotBlank() }
        }.getOrDefault(emptyList())
        // A broken bundled pack is skipped without hiding the others.
        return packIds.mapNotNull { directory ->
            runCatching {
                // For example "bundled-packs/core-alice"; manifest and artwork paths are resolved
                // under this prefix.
                val assetRoot = "$root/$directory"
                val manifestText = appContext.assets.open("$assetRoot/manifest.json")
                    .bufferedReader()
                    .use { it.readText() }
                val parsed = VisualPackManifestParser.parse(manifestText)
                val missing = VisualPackManifestParser.validateCompleteDay(parsed)
                // The thrown exception is caught by the surrounding runCatching, which drops only
                // this pack.
                require(missing.isEmpty()) {
                    "Bundled pack day artwork is incomplete: ${missing.joinToString { it.wireValue }}"
                }
                InstalledVisualPack(
                    manifest = parsed,
                    rootDir = null,
                    builtIn = true,
                    enabled = preferences.packEnabled(parsed.id, true),
                    storageBytes = 0L,
                    apkAssetRoot = assetRoot,
                )
            }.getOrNull()
        }
    }

    /**
     * Legacy id plus every bundled id that loaded successfully. A bundled pack whose manifest
     * fails to load is not reserved.
     */
    private fun reservedPackIds(): Set<String> =
        buildSet {
            add(LEGACY_MAIN_PACK_ID)
            loadBundledApkPacks().forEach { add(it.id) }
        }

    /**
     * Any exception from installPack becomes a failed result carrying its message. finishImport
     * runs on the main thread for both outcomes before the result is returned.
     */
    suspend fun importPack(uri: Uri): PackInstallResult =
        withContext(Dispatchers.IO) {
            val result = runCatching { installPack(uri) }
                .getOrElse { PackInstallResult(false, it.message ?: "Pack import failed") }
            withContext(Dispatchers.Main) {
                finishImport(result)
            }
            result
        }

    suspend fun deletePack(packId: String): PackInstallResult =
        withContext(Dispatchers.IO) {
            // Checked against the last published state. Bundled packs also have no directory under
            // the pack root.
            if (_state.value.packs.any { it.id == packId && it.builtIn }) {
                return@withContext PackInstallResult(false, "Built-in visual packs cannot be deleted", packId)
            }
            val target = File(packRoot, packId)
            if (!target.exists()) {
                return@withContext PackInstallResult(false, "Pack is not installed", packId)
            }
            // deleteRecursively returns false when any file could not be removed, which can leave
            // part of the pack behind. Preferences are cleared only on full success.
            val removed = target.deleteRecursively()
            if (removed) {
                preferences.removePackState(packId)
                withContext(Dispatchers.Main) {
                    clearDeletedPack(packId)
                }
                PackInstallResult(true, "Deleted visual pack", packId)
            } else {
                PackInstallResult(false, "Could not delete visual pack", packId)
            }
        }

    /**
     * Re-evaluates the visual date and lighting against the current clock and keeps whatever
     * status message is showing.
     */
    fun refreshForTime() = refresh(statusMessage = _state.value.statusMessage)

    fun setSelectionMode(mode: VisualSelectionMode) {
        preferences.setSelectionMode(mode)
        refresh("Appearance selection set to ${mode.name.lowercase()}")
    }

    /**
     * Passing null clears the manual id but leaves the mode. selectActivePack then finds no manual
     * pack and uses automatic selection.
     */
    fun setManualPack(packId: String?) {
        preferences.setManualPackId(packId)
        if (packId != null) {
            preferences.setSelectionMode(VisualSelectionMode.MANUAL)
        }
        // The name comes from the last published state, so a pack not yet in it is shown by its
        // raw id.
        val name = packId?.let { selectedId -> findPack(selectedId)?.name ?: selectedId }
        refresh(name?.let { "Using $it" })
    }

    fun setLightingMode(mode: VisualLightingMode) {
        preferences.setLightingMode(mode)
        refresh("Lighting set to ${mode.displayName()}")
    }

    /**
     * Both values are minutes after midnight, for example 420 for 07:00 and 1260 for 21:00, read
     * by fixedLighting.
     */
    fun setFixedLightingTimes(dayStartMinutes: Int, nightStartMinutes: Int) {
        preferences.setDayStartMinutes(dayStartMinutes)
        preferences.setNightStartMinutes(nightStartMinutes)
        refresh("Fixed lighting times updated")
    }

    /**
     * Read by visualDate to decide when the appearance day changes.
     */
    fun setVisualDayRollover(minutes: Int) {
        preferences.setVisualDayRolloverMinutes(minutes)
        refresh("Daily appearance rollover updated")
    }

    fun setIdleVideosEnabled(enabled: Boolean) {
        preferences.setIdleVideosEnabled(enabled)
        refresh(if (enabled) "Idle videos enabled" else "Idle videos disabled")
    }

    fun setIdleVideoTiming(
        startDelaySeconds: Int,
        gapMinSeconds: Int,
        gapMaxSeconds: Int,
    ) {
        preferences.setIdleVideoStartDelaySeconds(startDelaySeconds)
        preferences.setIdleVideoGapSeconds(gapMinSeconds, gapMaxSeconds)
        refresh("Idle video timing updated")
    }

    /**
     * Any pack, core included, can be excluded. selectActivePack still returns core when no
     * enabled standard pack remains.
     */
    fun setPackEnabled(packId: String, enabled: Boolean) {
        if (packId == CORE_PACK_ID && !enabled) {
            preferences.setPackEnabled(packId, false)
        } else {
            preferences.setPackEnabled(packId, enabled)
        }
        // Looked up in the previous state.
        val name = findPack(packId)?.name ?: packId
        val status = if (enabled) "Included $name in automatic selection" else "Excluded $name from automatic selection"
        refresh(status)
    }

    /**
     * Changes only the message; the generation is not incremented.
     */
    fun clearStatusMessage() {
        _state.value = _state.value.copy(statusMessage = null)
    }

    /**
     * Repeated calls with the same revision return the cached frame. A new presentationRevision
     * misses the cache and draws the next image from the variant bag.
     */
    fun resolveFrame(
        expressionWire: String?,
        presentationRevision: Long,
        activity: AliceActivity,
    ): VisualResolvedFrame {
        val expression = AliceVisualExpression.fromWire(expressionWire)
        val snapshot = _state.value
        val targetPackId = snapshot.activePackId
        val targetLighting = snapshot.activeLighting

        // The displayed pack only switches when it disappeared or at an idle, neutral moment.
        val displayedAvailable = displayedPackId?.let { id -> snapshot.packs.any { it.id == id } } == true
        val atAppearanceBoundary =
            activity == AliceActivity.IDLE && expression == AliceVisualExpression.NEUTRAL
        if (displayedPackId == null || !displayedAvailable || atAppearanceBoundary) {
            displayedPackId = targetPackId
            displayedLighting = targetLighting
        }

        // Falls back to the target values when nothing has been displayed.
        val packId = displayedPackId ?: targetPackId
        val lighting = displayedLighting ?: targetLighting
        // If the displayed pack is gone, the target pack is used, then core.
        val pack = snapshot.packs.firstOrNull { it.id == packId }
            ?: snapshot.packs.firstOrNull { it.id == targetPackId }
            ?: corePack()
        // Pack id, lighting name, expression wire value and revision joined by "|". The pack id
        // prefix is what clearRuntimePackState matches on.
        val cacheKey = listOf(pack.id, lighting.name, expression.wireValue, presentationRevision.toString())
            .joinToString("|")
        frameCache[cacheKey]?.let { return it }
        // The chosen pack at the chosen lighting comes first, then core in day light for the same
        // expression, then core's neutral day image. Only a core pack without neutral day art
        // reaches the error.
        val resolved = resolveFromPack(pack, lighting, expression)
            ?: resolveFromPack(corePack(), VisualLightingVariant.DAY, expression)
            ?: resolveFromPack(corePack(), VisualLightingVariant.DAY, AliceVisualExpression.NEUTRAL)
            ?: error("Built-in Core Alice has no neutral asset")
        frameCache[cacheKey] = resolved
        // mutableMapOf keeps insertion order, so the 40 most recently added frames survive. They
        // are re-inserted in the same order.
        if (frameCache.size > 80) {
            frameCache.entries.toList().takeLast(40).let {
                frameCache.clear(); it.forEach { (key, value) -> frameCache[key] = value }
            }
        }
        return resolved
    }

    /**
     * Every failure surfaces as an exception that importPack turns into a failed result.
     */
    @Throws(IOException::class, JSONException::class)
    private fun installPack(uri: Uri): PackInstallResult {
        // Wiped first so files from an earlier failed import cannot mix into this one.
        stagingRoot.deleteRecursively()
        stagingRoot.mkdirs()
        val archive = File(stagingRoot, "import.alicepack")
        // A null stream from the resolver becomes an IllegalArgumentException. The whole stream is
        // copied before the size limit below is checked.
        appContext.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(archive).use { output -> input.copyTo(output) }
        } ?: throw IllegalArgumentException("Could not open selected pack")
        // 300 MiB is 314,572,800 bytes, matching MAX_ARCHIVE_BYTES.
        require(archive.length() <= MAX_ARCHIVE_BYTES) { "Pack archive exceeds 300 MB" }

        val extracted = File(stagingRoot, "extracted")
        extracted.mkdirs()
        safelyExtract(archive, extracted)

        val manifestFile = File(extracted, "manifest.json")
        require(manifestFile.isFile) { "Pack is missing manifest.json" }
        require(manifestFile.length() <= MAX_MANIFEST_BYTES) { "manifest.json is too large" }
        val manifest = VisualPackManifestParser.parse(manifestFile.readText(Charsets.UTF_8))
        // Keeps an import from taking a bundled id; loadPacks would ignore such a directory
        // anyway.
        require(manifest.id !in reservedPackIds()) { "'${manifest.id}' is reserved for APK/reference content" }
        val missing = VisualPackManifestParser.validateCompleteDay(manifest)
        require(missing.isEmpty()) {
            "Day artwork is incomplete: missing ${missing.joinToString { it.wireValue }}"
        }
        // Images and idle videos are checked differently, so one path may not belong to both sets.
        val imagePaths = VisualPackManifestParser.imageReferencedPaths(manifest)
        val idleVideoPaths = VisualPackManifestParser.idleVideoReferencedPaths(manifest)
        require(imagePaths.intersect(idleVideoPaths).isEmpty()) { "An asset path cannot be both an image and an idle video" }
        // Each path is validated before it is joined to the extraction root, so a file outside
        // that root is never opened. Images are also decoded for bounds.
        imagePaths.forEach { relativePath ->
            validateAssetPath(relativePath)
            val asset = File(extracted, relativePath)
            require(asset.isFile) { "Referenced asset is missing: $relativePath" }
            validateAssetType(relativePath, idleVideo = false)
            validateImageDecodable(asset, relativePath)
        }
        idleVideoPaths.forEach { relativePath ->
            validateAssetPath(relativePath)
            val asset = File(extracted, relativePath)
            require(asset.isFile) { "Referenced asset is missing: $relativePath" }
            validateAssetType(relativePath, idleVideo = true)
        }
        // Only referenced assets and the manifest stay, so storageBytes later counts just those.
        pruneUnreferenced(extracted, imagePaths + idleVideoPaths)

        val destination = File(packRoot, manifest.id)
        // An existing install whose manifest cannot be read counts as absent. The new pack then
        // overwrites it and is re-enabled.
        val current = destination.takeIf(File::isDirectory)?.let(::loadManifestFromDir)
        // An equal version passes, so the same version can be reinstalled.
        if (current != null && manifest.version < current.version) {
            throw IllegalArgumentException(
                "Installed ${current.name} is version ${current.version}; selected pack is older version ${manifest.version}",
            )
        }

        // Swap the new pack in, keeping the old one as a backup until the rename succeeds.
        val preparedDestination = File(stagingRoot, "prepared-${manifest.id}")
        // Clears leftovers of a previous attempt so the rename target is free.
        if (preparedDestination.exists()) preparedDestination.deleteRecursively()
        if (!extracted.renameTo(preparedDestination)) {
            throw IllegalArgumentException("Could not prepare pack installation")
        }
        val backup = File(stagingRoot, "backup-${manifest.id}")
        // If there is no old pack, no backup is made.
        if (destination.exists() && !destination.renameTo(backup)) {
            throw IllegalArgumentException("Could not stage existing pack for update")
        }
        if (!preparedDestination.renameTo(destination)) {
            // Puts the old pack back so a failed rename does not leave the id uninstalled.
            if (backup.exists()) backup.renameTo(destination)
            throw IllegalStateException("Could not install pack")
        }
        backup.deleteRecursively()
        // Only first installs are enabled here; updates keep the user's include or exclude choice.
        if (current == null) preferences.setPackEnabled(manifest.id, true)
        // On failure this cleanup is skipped, and staging remains until the next install wipes it.
        stagingRoot.deleteRecursively()
        return PackInstallResult(true, "Installed ${manifest.name}${manifest.version}", manifest.id)
    }

    /**
     * Enforces an entry count, per-file and total decompressed sizes, and a containment check on
     * every entry before any bytes are written.
     */
    @Throws(IOException::class)
    private fun safelyExtract(archive: File, destination: File) {
        var totalBytes = 0L
        var entryCount = 0
        // Targets are compared in canonical form, so "..", "." and symlinked segments are resolved
        // before the containment test.
        val destinationRoot = destination.canonicalFile
        val seenTargets = mutableSetOf<String>()
        ZipInputStream(BufferedInputStream(FileInputStream(archive))).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entryCount += 1
                // Directory entries count toward the 1,000 limit too.
                require(entryCount <= MAX_ARCHIVE_ENTRIES) { "Pack contains too many files" }
                // Backslashes become forward slashes, so Windows-style names are checked and
                // placed the same as Unix ones.
                val safeName = entry.name.replace('\\', '/')
                require(safeName.isNotBlank() && !safeName.startsWith("/") && '\u0000' !in safeName) {
                    "Unsafe archive entry"
                }
                val target = File(destination, safeName)
                val canonicalTarget = target.canonicalFile
                // The separator suffix stops a sibling such as "extracted2" from passing as a path
                // inside "extracted".
                val insideDestination = canonicalTarget.path == destinationRoot.path ||
                    canonicalTarget.path.startsWith(destinationRoot.path + File.separator)
                require(insideDestination) { "Unsafe archive path: ${entry.name}" }
                // Rejects two entries landing on one file, for example "a/b.png" and "a\\b.png",
                // or "a/./b.png" and "a/b.png".
                require(seenTargets.add(canonicalTarget.path)) { "Duplicate archive entry: ${entry.name}" }

                if (entry.isDirectory) {
                    canonicalTarget.mkdirs()
                } else {
                    canonicalTarget.parentFile?.mkdirs()
                    FileOutputStream(canonicalTarget).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var fileBytes = 0L
                        while (true) {
                            val read = zip.read(buffer)
                            // read returns -1 at the end of the current entry.
                            if (read <= 0) break
                            fileBytes += read
                            totalBytes += read
                            // Sizes are counted from the bytes actually decompressed, not from
                            // entry headers. They are checked before writing, so the chunk over
                            // the limit is never written.
                            require(fileBytes <= MAX_SINGLE_FILE_BYTES) { "Asset is too large: ${entry.name}" }
                            require(totalBytes <= MAX_EXPANDED_BYTES) { "Expanded pack exceeds 600 MB" }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                zip.closeEntry()
            }
        }
    }

    /**
     * Loads packs before selection because selection needs the list. Both selection and lighting
     * use one clock reading, so the visual date and the lighting agree. Selection may write bag
     * values and lighting may cache a location, so refresh is not read-only.
     */
    internal fun refresh(statusMessage: String?) {
        val packs = loadPacks()
        val now = LocalDateTime.now()
        val active = selectActivePack(packs, now)
        val lighting = determineLighting(now)
        val nextGeneration = generation + 1L
        generation = nextGeneration
        _state.value = VisualPackCatalogState(
            packs = packs,
            activePackId = active.id,
            activePackName = active.name,
            activeLighting = lighting,
            selectionMode = preferences.selectionMode(),
            lightingMode = preferences.lightingMode(),
            manualPackId = preferences.manualPackId(),
            visualDayRolloverMinutes = preferences.visualDayRolloverMinutes(),
            dayStartMinutes = preferences.dayStartMinutes(),
            nightStartMinutes = preferences.nightStartMinutes(),
            idleVideoSettings = IdleVideoPlaybackSettings(
                enabled = preferences.idleVideosEnabled(),
                startDelaySeconds = preferences.idleVideoStartDelaySeconds(),
                gapMinSeconds = preferences.idleVideoGapMinSeconds(),
                gapMaxSeconds = preferences.idleVideoGapMaxSeconds(),
            ),
            statusMessage = statusMessage,
            generation = nextGeneration,
        )
    }

    /**
     * Bundled packs come first in their asset order, followed by imported packs sorted by id.
     */
    private fun loadPacks(): List<InstalledVisualPack> {
        val bundled = loadBundledApkPacks()
        require(bundled.any { it.id == CORE_PACK_ID }) {
            "APK is missing the required Core Alice visual pack"
        }
        val bundledIds = bundled.mapTo(mutableSetOf(), InstalledVisualPack::id)
        val imported = packRoot.listFiles()
            ?.filter(File::isDirectory)
            ?.mapNotNull { root ->
                val manifest = loadManifestFromDir(root) ?: return@mapNotNull null
                // Imported directories whose manifest is unreadable, reuses a bundled id or lacks
                // complete day art are skipped without any message.
                if (manifest.id in bundledIds) return@mapNotNull null
                val missing = VisualPackManifestParser.validateCompleteDay(manifest)
                if (missing.isNotEmpty()) return@mapNotNull null
                InstalledVisualPack(
                    manifest = manifest,
                    rootDir = root,
                    builtIn = false,
                    enabled = preferences.packEnabled(manifest.id, true),
                    storageBytes = root.walkTopDown().filter(File::isFile).sumOf(File::length),
                )
            }
            ?.sortedBy { it.id }
            .orEmpty()
        return bundled + imported
    }

    /**
     * Null when the file is missing, exceeds 512 KiB or fails to parse.
     */
    private fun loadManifestFromDir(root: File): VisualPackManifest? =
        runCatching {
            val manifestFile = File(root, "manifest.json")
            if (!manifestFile.isFile || manifestFile.length() > MAX_MANIFEST_BYTES) null
            else VisualPackManifestParser.parse(manifestFile.readText(Charsets.UTF_8))
        }.getOrNull()

    /**
     * Precedence is the manual pack, then enabled scheduled packs of the highest priority covering
     * the visual date, then enabled standard packs, then core. The manual pack is used even when
     * disabled.
     */
    private fun selectActivePack(packs: List<InstalledVisualPack>, now: LocalDateTime): InstalledVisualPack {
        val byId = packs.associateBy { it.id }
        if (preferences.selectionMode() == VisualSelectionMode.MANUAL) {
            // A manual id that matches no loaded pack falls through to automatic selection.
            preferences.manualPackId()?.let { selectedId ->
                byId[selectedId]?.let { return it }
            }
        }

        val visualDate = visualDate(now)
        val scheduled = packs.filter { pack ->
            pack.enabled &&
                pack.selection.type == VisualPackSelectionType.SCHEDULED &&
                pack.selection.schedule?.contains(visualDate) == true
        }
        if (scheduled.isNotEmpty()) {
            // For example, with priorities 2, 5 and 5, only the two priority-5 packs are drawn
            // from. They use the bag "scheduled-5", separate from other priority levels.
            val maxPriority = scheduled.maxOf { it.selection.priority }
            val precedence = scheduled.filter { it.selection.priority == maxPriority }
            return selectDailyFromBag("scheduled-$maxPriority", precedence, visualDate)
        }

        val standards = packs.filter {
            it.enabled && it.selection.type == VisualPackSelectionType.STANDARD
        }
        // Core is returned here even when it has been excluded.
        return if (standards.isEmpty()) corePack() else selectDailyFromBag("standard", standards, visualDate)
    }

    // Stored bag value: date | current id | last id | remaining ids | candidate signature.
    private fun selectDailyFromBag(
        group: String,
        candidates: List<InstalledVisualPack>,
        date: LocalDate,
    ): InstalledVisualPack {
        // Sorting makes the signature independent of list order.
        val candidateIds = candidates.map { it.id }.sorted()
        val signature = candidateIds.joinToString(",")
        // Each group name maps to its own stored bag via a short hash.
        val key = shortHash(group)
        val parts = preferences.bagValue(key).orEmpty().split(*charArrayOf())
        val storedDate = parts.getOrNull(0)
        val currentId = parts.getOrNull(1)
        val lastId = parts.getOrNull(2).orEmpty()
        // Ids that are no longer candidates are dropped from the stored bag.
        var remaining = parts.getOrNull(3).orEmpty()
            .split(',')
            .filter { it in candidateIds }
            .toMutableList()
        val storedSignature = parts.getOrNull(4).orEmpty()

        // When the candidate set changes, unseen candidates are appended in random order. Today's
        // pick and the last pick are left out so they do not come up again right away.
        if (storedSignature != signature) {
            val newCandidates = candidateIds
                .filter { it !in remaining && it != currentId && it != lastId }
                .shuffled()
            remaining.addAll(newCandidates)
        }

        // Same visual date with today's pick still eligible: the pick is kept. The rewrite stores
        // the pruned bag and the new signature.
        if (storedDate == date.toString() && currentId in candidateIds) {
            preferences.setBagValue(
                key,
                listOf(date.toString(), currentId ?: "", lastId, remaining.joinToString(","), signature)
                    .joinToString("|"),
            )
            return candidates.first { it.id == currentId }
        }

        // Refills with every candidate. If the first equals the last pick, the first two are
        // swapped; for example, last C and shuffle C,A,B gives A,C,B.
        if (remaining.isEmpty()) {
            remaining = candidateIds.shuffled(Random(System.nanoTime())).toMutableList()
            if (remaining.size > 1 && remaining.first() == lastId) {
                val first = remaining[0]
                remaining[0] = remaining[1]
                remaining[1] = first
            }
        }
        // The pick is stored as both today's id and the last id, which is what the swap above
        // compares against.
        val selected = remaining.removeAt(0)
        preferences.setBagValue(
            key,
            listOf(date.toString(), selected, selected, remaining.joinToString(","), signature)
                .joinToString("|"),
        )
        return candidates.first { it.id == selected }
    }

    /**
     * Before the rollover time the previous day counts. With rollover 240 (04:00), 02:30 belongs
     * to the prior visual date.
     */
    private fun visualDate(now: LocalDateTime): LocalDate {
        val rollover = minutesToTime(preferences.visualDayRolloverMinutes())
        return if (now.toLocalTime().isBefore(rollover)) now.toLocalDate().minusDays(1) else now.toLocalDate()
    }

    /**
     * Solar mode falls back to fixed times when no coordinates or no sunrise and sunset are
     * available.
     */
    private fun determineLighting(now: LocalDateTime): VisualLightingVariant =
        when (preferences.lightingMode()) {
            VisualLightingMode.ALWAYS_DAY -> VisualLightingVariant.DAY
            VisualLightingMode.ALWAYS_NIGHT -> VisualLightingVariant.NIGHT
            VisualLightingMode.FIXED -> fixedLighting(now.toLocalTime())
            VisualLightingMode.SOLAR -> solarLighting(now) ?: fixedLighting(now.toLocalTime())
        }

    /**
     * Day covers the interval [day, night). When the interval wraps midnight, it is the complement
     * of [night, day). Equal times mean always day.
     */
    private fun fixedLighting(time: LocalTime): VisualLightingVariant {
        val day = preferences.dayStartMinutes()
        val night = preferences.nightStartMinutes()
        // Minute of day; for example, 21:05 gives 1265.
        val minute = time.hour * 60 + time.minute
        if (day == night) return VisualLightingVariant.DAY
        val isDay =
            if (day < night) minute >= day && minute < night
            else !(minute < day && minute >= night)
        return if (isDay) VisualLightingVariant.DAY else VisualLightingVariant.NIGHT
    }

    /**
     * A fresh fix is rounded and cached. Without one, the last cached coordinates are used.
     * Sunrise is inclusive and sunset exclusive, using today's date in the system time zone.
     */
    private fun solarLighting(now: LocalDateTime): VisualLightingVariant? {
        val location = bestAvailableLocation()
        val latitude = location?.let { solarCoordinate(it.latitude) }
        val longitude = location?.let { solarCoordinate(it.longitude) }
        if (latitude != null && longitude != null) {
            preferences.setCachedSolarLocation(latitude, longitude)
        }
        // Returns null, and so falls back to fixed times, only when there is neither a fix nor a
        // cached coordinate.
        val effectiveLatitude = latitude ?: preferences.cachedSolarLatitude() ?: return null
        val effectiveLongitude = longitude ?: preferences.cachedSolarLongitude() ?: return null
        val times = solarScheduleCache.timesFor(
            date = now.toLocalDate(),
            latitude = effectiveLatitude,
            longitude = effectiveLongitude,
            zoneId = ZoneId.systemDefault(),
        )
        // Missing sunrise or sunset from the schedule cache also falls back to fixed times.
        val sunrise = times.sunrise ?: return null
        val sunset = times.sunset ?: return null
        val timeOfDay = now.toLocalTime()
        return if (!timeOfDay.isBefore(sunrise) && timeOfDay.isBefore(sunset)) {
            VisualLightingVariant.DAY
        } else {
            VisualLightingVariant.NIGHT
        }
    }

    /**
     * Either location permission is enough. Each provider is asked for its last known fix, and the
     * newest fix by timestamp wins.
     */
    private fun bestAvailableLocation(): Location? {
        val hasPermission =
            appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (!hasPermission) return null
        return runCatching {
            listOf(
                LocationManager.FUSED_PROVIDER,
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
            ).mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
                .maxByOrNull { it.time }
        }.getOrNull()
    }

    /**
     * Returns null only when the pack has no usable image, which sends resolveFrame to its core
     * fallbacks.
     */
    private fun resolveFromPack(
        pack: InstalledVisualPack,
        desiredLighting: VisualLightingVariant,
        expression: AliceVisualExpression,
    ): VisualResolvedFrame? {
        // Night art is considered only when night is wanted.
        val nightPaths = if (desiredLighting == VisualLightingVariant.NIGHT) {
            pack.manifest.night?.expressions?.get(expression).orEmpty()
        } else {
            emptyList()
        }
        val dayPaths = pack.manifest.day.expressions[expression].orEmpty()
        val neutralDayPaths = pack.manifest.day.expressions[AliceVisualExpression.NEUTRAL].orEmpty()
        // For example, night wanted but no night art for this expression: the day art for the
        // expression is used, otherwise neutral day art, and the returned lighting is DAY.
        val (lighting, paths) = when {
            nightPaths.isNotEmpty() -> VisualLightingVariant.NIGHT to nightPaths
            dayPaths.isNotEmpty() -> VisualLightingVariant.DAY to dayPaths
            neutralDayPaths.isNotEmpty() -> VisualLightingVariant.DAY to neutralDayPaths
            else -> VisualLightingVariant.DAY to emptyList()
        }
        if (paths.isEmpty()) return null
        // The bag key uses the lighting actually chosen, not the requested one.
        val selectedPath = takeVariant("${pack.id}|${lighting.name}|${expression.wireValue}", paths)
        // Bundled asset paths are not checked for existence. An imported file that is missing
        // yields null.
        val imageAsset = pack.apkAssetRoot?.let { VisualImageAsset.ApkAsset("$it/$selectedPath") }
            ?: pack.rootDir?.let { root ->
                File(root, selectedPath)
                    .takeIf(File::isFile)
                    ?.let(VisualImageAsset::FileAsset)
            }
            ?: return null
        // Night idle videos are only used when the night artwork itself was chosen.
        val videoPaths = when {
            // Night wanted with day art as fallback yields no idle videos at all, not day videos.
            desiredLighting == VisualLightingVariant.DAY -> pack.manifest.day.idleVideos
            desiredLighting == VisualLightingVariant.NIGHT && lighting == VisualLightingVariant.NIGHT ->
                pack.manifest.night?.idleVideos.orEmpty()
            else -> emptyList()
        }
        // Bundled video paths are used as listed; imported ones are kept only if the file exists.
        val idleVideos = pack.apkAssetRoot?.let { root ->
            videoPaths.map { path -> VisualVideoAsset.ApkAsset("$root/$path") }
        } ?: pack.rootDir?.let { root ->
            videoPaths.mapNotNull { path ->
                File(root, path).takeIf(File::isFile)?.let(VisualVideoAsset::FileAsset)
            }
        }.orEmpty()
        return VisualResolvedFrame(
            packId = pack.id,
            packName = pack.name,
            lighting = lighting,
            expression = expression,
            asset = imageAsset,
            idleVideos = idleVideos,
        )
    }

    // Shuffled bag per key, avoiding an immediate repeat of the last variant.
    private fun takeVariant(key: String, choices: List<String>): String {
        // A single choice skips the bag and is not recorded as last.
        if (choices.size == 1) return choices.first()
        // A bag holding a path no longer offered is replaced with an empty one. Newly added paths
        // only appear after the current bag runs out.
        val bag = variantBags[key]?.takeIf { it.all { id -> id in choices } }
            ?: ArrayDeque<String>().also { variantBags[key] = it }
        if (bag.isEmpty()) {
            val shuffled = choices.shuffled().toMutableList()
            // Avoids repeating the previous pick across a refill, the same swap as the daily pack
            // bag.
            if (shuffled.size > 1 && shuffled.first() == variantLast[key]) {
                val first = shuffled[0]; shuffled[0] = shuffled[1]; shuffled[1] = first
            }
            bag.addAll(shuffled)
        }
        return bag.removeFirst().also { variantLast[key] = it }
    }

    /**
     * Reloads the bundled manifests from assets on each call.
     */
    private fun corePack(): InstalledVisualPack {
        return loadBundledApkPacks().firstOrNull { it.id == CORE_PACK_ID }
            ?: error("APK is missing the required Core Alice visual pack")
    }

    /**
     * Searches only the last published state.
     */
    private fun findPack(packId: String): InstalledVisualPack? =
        _state.value.packs.firstOrNull { it.id == packId }

    /**
     * Leaves displayedPackId alone. resolveFrame replaces it once the pack is missing from state.
     */
    internal fun clearRuntimePackState(packId: String) {
        val prefix = "$packId|"
        variantBags.keys.removeAll { it.startsWith(prefix) }
        variantLast.keys.removeAll { it.startsWith(prefix) }
        frameCache.keys.removeAll { it.startsWith(prefix) }
    }

    @Throws(IOException::class)
    private fun pruneUnreferenced(root: File, referencedPaths: Set<String>) {
        val allowedFiles = referencedPaths.map { File(root, it).canonicalPath }.toSet() +
            File(root, "manifest.json").canonicalPath
        root.walkBottomUp().forEach { file ->
            if (file == root) return@forEach
            if (file.isFile && file.canonicalPath !in allowedFiles) file.delete()
            if (file.isDirectory && file.list().isNullOrEmpty()) file.delete()
        }
    }

    /**
     * Requires a relative, forward-slash path without ".", ".." or empty segments. For example,
     * "faces/happy.webp" passes, while "faces/../x" and "a//b" fail.
     */
    private fun validateAssetPath(path: String) {
        require(!path.startsWith('/') && '\\' !in path && '\u0000' !in path && path.split('/').none { it == ".." || it == "." || it.isBlank() }) {
            "Unsafe asset path: $path"
        }
    }

    private fun validateAssetType(path: String, idleVideo: Boolean) {
        // Text after the last dot, lower-cased; empty when there is no dot.
        val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val valid = if (idleVideo) extension == "" else extension == "" || extension == "png"
        require(valid) { if (idleVideo) "Idle video must be MP4: $path" else "Still image must be WebP or PNG: $path" }
    }

    /**
     * inJustDecodeBounds reads only the header, without allocating pixels. An undecodable file
     * leaves the width at -1 and is rejected.
     */
    private fun validateImageDecodable(file: File, relativePath: String) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Image cannot be decoded: $relativePath" }
        require(bounds.outWidth <= MAX_IMAGE_DIMENSION && bounds.outHeight <= MAX_IMAGE_DIMENSION) {
            "Image dimensions are too large: $relativePath"
        }
    }

    // Rounds to two decimals before the coordinate is used or cached.
    private fun solarCoordinate(value: Double): Double = Math.rint(value * 100.0) / 100.0

    /**
     * Accepts 0 to 1439; for example, 1439 is 23:59. 1440 would ask for hour 24, and LocalTime.of
     * throws.
     */
    private fun minutesToTime(minutes: Int): LocalTime = LocalTime.of(minutes / 60, minutes % 60)
    /**
     * Uses the first 8 bytes of the SHA-256 digest of the group name.
     */
    private fun shortHash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .take(8)
            .joinToString("") { "".format(it) }

    /**
     * Lower-case labels used only in status messages.
     */
    private fun VisualLightingMode.displayName(): String =
        when (this) {
            VisualLightingMode.ALWAYS_DAY -> "always day"
            VisualLightingMode.ALWAYS_NIGHT -> "always night"
            VisualLightingMode.FIXED -> "automatic fixed time"
            VisualLightingMode.SOLAR -> "automatic solar"
        }

    /**
     * Sizes are in bytes: 300 MiB compressed archive, 600 MiB total decompressed, 150 MiB per file
     * and 512 KiB per manifest.
     */
    companion object {
        const val CORE_PACK_ID = "core-alice"
        private const val LEGACY_MAIN_PACK_ID = "alice-main"
        private const val BUNDLED_PACKS_ASSET_ROOT = "bundled-packs"
        private const val MAX_ARCHIVE_BYTES = 300L * 1024L * 1024L
        private const val MAX_EXPANDED_BYTES = 600L * 1024L * 1024L
        private const val MAX_SINGLE_FILE_BYTES = 150L * 1024L * 1024L
        private const val MAX_MANIFEST_BYTES = 512L * 1024L
        private const val MAX_ARCHIVE_ENTRIES = 1_000
        private const val MAX_IMAGE_DIMENSION = 8192
    }
}
