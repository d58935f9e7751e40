/*
 * Saves the roster app's state as JSON in the app's private files directory, and `load` returns it
 * after checks and repairs. `load` reads the state file and renames an unreadable one aside. It
 * then runs a chain of upgrades on the decoded state and saves after each one that changes
 * something. `save` may first copy the current file into a set of up to five backups, limited to
 * one new backup per 12 hours, and then overwrites the file. Importing a roster goes `parseUri` or
 * `parseAsset` → `ParsedRoster` → `matchPerson` → `buildState`, which lays the whole sheet over
 * the previous state.
 */
package com.hz.roster.android.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.hz.roster.CellSheet
import com.hz.roster.CycleDetector
import com.hz.roster.ParsedPerson
import com.hz.roster.RosterParser
import com.hz.roster.SheetLayout
import com.hz.roster.Text
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import jxl.read.biff.BiffException
import kotlinx.serialization.json.Json

/**
 * 本地持久化 —— 状态、备份、主题背景图都在这里读写。
 * 另外负责导入：读个排班表进来，选出"我"，再起一份 [AppState]。
 */
object AppStore {

    private const val FILE_NAME = "roster-state.json"
    private const val THEME_FILE = "theme-bg.jpg"

    /**
     * `ignoreUnknownKeys` lets files with fields `AppState` doesn't declare still decode.
     * `encodeDefaults` writes every field, so exports and backups carry full values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    fun load(context: Context): AppState {
        // Any exception while reading or decoding falls through to the `run` block. A file that
        // doesn't exist is not an error and yields `EMPTY` directly.
        val loaded = runCatching {
            val f = File(context.filesDir, FILE_NAME)
            if (!f.exists()) AppState.EMPTY
            else json.decodeFromString(AppState.serializer(), f.readText())
        }.getOrNull() ?: run {
            runCatching {
                val f = File(context.filesDir, FILE_NAME)
                if (f.exists()) {
                    val ts = System.currentTimeMillis()
                    // The unreadable file gets a millisecond-stamped name, so the later `save`
                    // doesn't overwrite it and each failure keeps its own copy. If the rename
                    // fails, loading still continues with `EMPTY`.
                    val bad = File(context.filesDir, "roster-state.corrupt-$ts.json")
                    f.renameTo(bad)
                }
            }
            AppState.EMPTY
        }
        // 没有 userId 就补一个：uuid 去掉连字符，截 16 hex。
        val withId = if (loaded.userId.isBlank()) {
            // A UUID has 32 hex digits once the hyphens are removed; only the first 16 are kept.
            loaded.copy(userId = UUID.randomUUID().toString().replace("-", "").take(16))
        } else loaded
        // Data-class equality means the file is written only when something actually changed.
        if (withId != loaded) save(context, withId)

        // catalog 为空 → 用默认值填上，让设置能看到。
        val withCat = if (withId.catalog.isEmpty()) withId.copy(catalog = AppState.DEFAULT_CATALOG) else withId
        if (withCat != withId) save(context, withCat)

        // 清掉曾经误塞的预设规则（与预设完全相同的那些）。
        val purged = withCat.rules.filterNot { r ->
            r.id in AppState.DEFAULT_RULES.map { it.id } &&
                AppState.DEFAULT_RULES.any { it == r }
        }
        // The flag is set the first time through even when nothing was purged, so that state
        // differs and gets saved once.
        val cleaned = if (purged.size != withCat.rules.size || !withCat.yueRulesSeeded)
            withCat.copy(rules = purged, yueRulesSeeded = true)
        else withCat
        if (cleaned != withCat) save(context, cleaned)

        // 已有排班但没 cycle → 跑个周期识别，把能识别的结果填上。
        if (cleaned.hasData && cleaned.cycle == null) {
            // If two days share a date, `associate` keeps the code of the last one.
            val dayMap = cleaned.days.associate { it.date to it.code }
            val det = CycleDetector.detect(dayMap)
            if (det != null) {
                val migrated = cleaned.copy(
                    cycle = CycleDto(
                        seq = det.seq,
                        anchorYear = det.anchorDate.year,
                        anchorMonth = det.anchorDate.monthValue,
                        anchorDay = det.anchorDate.dayOfMonth,
                        period = det.period,
                        matchRate = det.matchRate,
                    ),
                )
                save(context, migrated)
                return migrated
            }
        }

        // mates 超过 10 个说明整张表的同事都塞进了关注列表：挪到 allMates，关注列表清空。
        if (cleaned.mates.size > 10) {
            val migrated = cleaned.copy(mates = emptyList(), allMates = cleaned.mates)
            save(context, migrated)
            return migrated
        }

        // 老数据升级：旧默认色灰得看不出，刷回新默认色。用户改过色就不动。
        if (cleaned.catalog.isNotEmpty() && cleaned.catalog.all { it.color == "#C9C9C0" }) {
            val patched = cleaned.catalog.map { c ->
                AppState.DEFAULT_CATALOG.firstOrNull { it.code == c.code }?.let {
                    c.copy(color = it.color)
                } ?: c
            }
            val migrated = cleaned.copy(catalog = patched)
            save(context, migrated)
            return migrated
        }

        // 老数据升级：清除 cycle seq 里误塞的空白项；清完为空就去掉 cycle。
        if (cleaned.cycle?.seq?.any { it.isBlank() } == true) {
            val fixedSeq = cleaned.cycle!!.seq.filter { it.isNotBlank() }
            val migrated = cleaned.copy(
                cycle = if (fixedSeq.isEmpty()) null else cleaned.cycle!!.copy(seq = fixedSeq),
            )
            save(context, migrated)
            return migrated
        }
        return cleaned
    }

    /**
     * All failures here, from encoding to writing, are swallowed, and the caller gets no signal
     * either way.
     */
    fun save(context: Context, state: AppState) {
        runCatching {
            val cur = File(context.filesDir, FILE_NAME)
            val text = json.encodeToString(AppState.serializer(), state)
            // 先把现状拷一份进 backups 轮转，再覆盖
            if (cur.exists()) rotateBackup(context, cur)
            cur.writeText(text)
        }
    }

    // 距离上次备份超过 12 小时才再备一份，最多留 5 份。
    private const val BACKUP_INTERVAL_MS = 12L * 60 * 60 * 1000
    private const val BACKUP_KEEP = 5
    private const val BACKUP_DIR = "backups"

    /**
     * The directory is created whenever it is missing, so every caller, including `listBackups`,
     * can open files in it directly.
     */
    private fun backupDir(context: Context): File =
        File(context.filesDir, BACKUP_DIR).also { if (!it.exists()) it.mkdirs() }

    /** 轮转备份：state-1.json 是最新，state-5.json 是最老。
     *  若最新一份距今不足 12 小时则直接跳过。 */
    private fun rotateBackup(context: Context, cur: File) {
        val dir = backupDir(context)
        val newest = File(dir, "state-1.json")
        if (newest.exists() &&
            System.currentTimeMillis() - newest.lastModified() < BACKUP_INTERVAL_MS
        ) return
        // Renaming runs from slot 4 down to slot 1, so no rename lands on a file that hasn't moved
        // yet. With slots 1–3 present: 3→4, 2→3, 1→2, then the current file is copied into slot 1.
        File(dir, "state-$BACKUP_KEEP.json").delete()
        for (n in (BACKUP_KEEP - 1) downTo 1) {
            val f = File(dir, "state-$n.json")
            if (f.exists()) f.renameTo(File(dir, "state-${n + 1}.json"))
        }
        runCatching { cur.copyTo(newest, overwrite = true) }
    }

    /**
     * One backup slot as shown to the user. Its fields come from decoding that slot's file.
     */
    data class BackupEntry(
        val index: Int,          // 1 最新 .. 5 最老
        val timeMs: Long,        // last modified
        val days: Int,           // 当时的 ShiftDayDto 数量
        val myName: String,
    )

    fun listBackups(context: Context): List<BackupEntry> {
        val dir = backupDir(context)
        /**
         * Missing or undecodable slots are skipped, so the returned indexes can have gaps.
         */
        return (1..BACKUP_KEEP).mapNotNull { n ->
            val f = File(dir, "state-$n.json")
            if (!f.exists()) return@mapNotNull null
            val st = runCatching {
                json.decodeFromString(AppState.serializer(), f.readText())
            }.getOrNull() ?: return@mapNotNull null
            BackupEntry(n, f.lastModified(), st.days.size, st.myName)
        }
    }

    /**
     * Returns `null` if the slot is missing or anything throws; the `return null` leaves the whole
     * function.
     */
    fun restoreBackup(context: Context, index: Int): AppState? = runCatching {
        val f = File(backupDir(context), "state-$index.json")
        if (!f.exists()) return null
        val restored = json.decodeFromString(AppState.serializer(), f.readText())
        // 把当前态另存一份 state-0-tmp.json，再轮转备份
        val cur = File(context.filesDir, FILE_NAME)
        if (cur.exists()) {
            // `state-0-tmp.json` lies outside slots 1–5, so `listBackups` never shows it, and each
            // restore overwrites it. The rotation that follows can shift the slots, but the
            // restored content is already in memory.
            cur.copyTo(File(backupDir(context), "state-0-tmp.json"), overwrite = true)
            rotateBackup(context, cur)
        }
        // This writes directly instead of calling `save`, so a second rotation can't push the
        // just-saved current state further back.
        File(context.filesDir, FILE_NAME).writeText(
            json.encodeToString(AppState.serializer(), restored)
        )
        restored
    }.getOrNull()

    /**
     * It uses the same `Json` config as the state file, so `importJson` and `load` accept its
     * output.
     */
    fun exportJson(state: AppState): String = json.encodeToString(AppState.serializer(), state)

    /** 从备份 JSON 还原，解析不了就返 null。 */
    fun importJson(raw: String): AppState? = runCatching {
        json.decodeFromString(AppState.serializer(), raw)
    }.getOrNull()

    /**
     * Returns `false` only when an exception is thrown.
     */
    fun exportTo(context: Context, state: AppState, uri: Uri): Boolean =
        runCatching {
            context.contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(exportJson(state).toByteArray(Charsets.UTF_8))
            }
        }.isSuccess

    /**
     * Gives `null` when the stream can't be opened, the text doesn't decode, or reading throws.
     */
    fun importFrom(context: Context, uri: Uri): AppState? =
        runCatching {
            context.contentResolver.openInputStream(uri)
                ?.use { stream -> stream.readBytes().decodeToString() }
                ?.let { text -> importJson(text) }
        }.getOrNull()

    /**
     * The state file is reset to `EMPTY` rather than deleted. The next `load` then assigns a new
     * `userId` and the default catalog.
     */
    fun clear(context: Context) {
        runCatching {
            File(context.filesDir, FILE_NAME)
                .writeText(json.encodeToString(AppState.serializer(), AppState.EMPTY))
        }
        runCatching { File(context.filesDir, THEME_FILE).delete() }
        runCatching { File(context.filesDir, BACKUP_DIR).deleteRecursively() }
    }

    /** 把 URI 指向的图片压一压存进 filesDir，作主题背景。
     *  压到 ≤1080px 宽、JPEG quality 85。 */
    fun saveThemeImage(context: Context, uri: Uri): Boolean = runCatching {
        // A `return false` here leaves the function itself, so `getOrDefault` only covers
        // exceptions.
        val input = context.contentResolver.openInputStream(uri) ?: return false
        val src = input.use { BitmapFactory.decodeStream(it) } ?: return false
        val scaled = if (src.width > 1080) {
            val w = 1080
            // Integer maths keeps the aspect ratio: 4000×3000 gives h = 3000×1080/4000 = 810.
            // Narrower images keep their size but are still re-encoded as JPEG 85.
            val h = src.height * w / src.width
            Bitmap.createScaledBitmap(src, w, h, true)
        } else src
        FileOutputStream(File(context.filesDir, THEME_FILE)).use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }
        true
    }.getOrDefault(false)

    /** 有没有自定义背景，有就给路径。 */
    fun themeImageFile(context: Context): File? {
        val f = File(context.filesDir, THEME_FILE)
        return if (f.exists()) f else null
    }

    /** 解析导入进来的文件，喂给 [RosterParser]。
     *  解析失败但能取到原始表格 → 抛 [NeedAnnotate] 让 UI 送人进标注。 */
    fun parseUri(context: Context, uri: Uri): ParsedRoster {
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法读取该文件")
        // The whole file is read into memory so the same bytes can be parsed twice: once by
        // `parse`, and again by `loadSheets` on failure.
        val bytes = stream.use { it.readBytes() }
        if (bytes.isEmpty()) throw IllegalArgumentException("这个文件是空的")
        // Any `Throwable` from parsing is caught. If `loadSheets` finds sheets, `NeedAnnotate`
        // carries them with the original message; otherwise the original exception is rethrown
        // unchanged.
        try {
            return ParsedRoster(RosterParser.parse(ByteArrayInputStream(bytes)))
        } catch (e: Throwable) {
            // 试着取原始表格给用户标注；取不到就把原错误抛出去。
            val sheets = runCatching { RosterParser.loadSheets(bytes) }.getOrDefault(emptyList())
            if (sheets.isNotEmpty()) {
                throw NeedAnnotate(sheets, e.message ?: "未能识别表格结构")
            }
            throw e
        }
    }

    /** 用户标注好 layout 后，按它再解析一次。 */
    fun fromLayout(sheets: List<CellSheet>, layout: SheetLayout, sheetIndex: Int): ParsedRoster =
        ParsedRoster(RosterParser.fromLayout(sheets, layout, sheetIndex))

    /** 解析 assets 里内置的排班表。 */
    @Throws(IOException::class, BiffException::class)
    fun parseAsset(context: Context, assetName: String): ParsedRoster {
        // The stream is closed once parsing finishes; IO and BIFF exceptions go straight to the
        // caller.
        val stream = context.assets.open(assetName)
        val parser = stream.use { RosterParser.parse(it) }
        return ParsedRoster(parser)
    }

    /** 把一个 [ParsedPerson] 变成队友档；autoDetect 为真时顺带识别其周期。 */
    fun buildMate(roster: ParsedRoster, person: ParsedPerson, autoDetect: Boolean = true): MateDto {
        val layout = roster.parser.layout
        // For a multi-entry cell, the first part becomes the code and the multi flag is set. If
        // splitting yields nothing, the raw cell text is used.
        fun daysOf(p: ParsedPerson): List<ShiftDayDto> = p.days.map { (day, raw) ->
            val parts = Text.splitMulti(raw)
            ShiftDayDto(layout.year, layout.month, day, parts.firstOrNull() ?: raw, parts.size > 1)
        }
        val days = daysOf(person)
        val cycleDto = if (autoDetect) {
            // Cycle detection gets the raw cell values keyed by date, not the split codes.
            val dayMap = person.days.mapKeys { layout.dateOf(it.key) }
            CycleDetector.detect(dayMap)?.let { det ->
                CycleDto(det.seq, det.anchorDate.year, det.anchorDate.monthValue,
                    det.anchorDate.dayOfMonth, det.period, det.matchRate)
            }
        } else null
        return MateDto(
            id = UUID.randomUUID().toString(), name = person.name, post = person.group ?: "",
            days = days, cycle = cycleDto,
        )
    }

    /** 在导入解析结果里匹配"我"；直接查不中时按别名组再找一圈。 */
    fun matchPerson(roster: ParsedRoster, myName: String): ParsedPerson? {
        if (myName.isBlank()) return null
        // The direct lookup uses the untrimmed name. The alias search trims it and compares
        // case-insensitively, skipping the name itself.
        roster.parser.findMe(myName)?.let { return it }
        val target = myName.trim()
        val group = AppState.NAME_ALIASES.firstOrNull { g ->
            g.any { it.equals(target, ignoreCase = true) }
        } ?: return null
        for (alt in group) {
            if (alt.equals(target, ignoreCase = true)) continue
            roster.parser.findMe(alt)?.let { return it }
        }
        return null
    }

    /** 选出自己之后，把整张表起成一份可工作的 [AppState]。 */
    fun buildState(
        roster: ParsedRoster,
        person: ParsedPerson,
        base: AppState,
        blankRule: String = base.blankRule,
    ): AppState {
        val layout = roster.parser.layout
        // 表上名字和昵称在同一别名组里时显示昵称，否则用表上的名字。
        val who = if (base.nickname.isBlank()) "" else base.nickname
        val sameAlias = AppState.NAME_ALIASES.any { g ->
            g.any { it.equals(person.name.trim(), ignoreCase = true) } &&
                g.any { it.equals(who.trim(), ignoreCase = true) }
        }
        // For example, if the sheet's name and the nickname sit in one alias group, the nickname
        // is shown. With a blank nickname, the sheet's trimmed name is normally used.
        val displayName = if (sameAlias) who else person.name.trim()

        // 从这份表里收集出现过的符号，默认库里有的用默认定义。
        val inventory = roster.parser.symbolInventory()
        // The catalog is rebuilt only from codes seen in this sheet; the old catalog is not
        // consulted. An unknown code becomes `ShiftTypeDto(code, code)`.
        val newCatalog = inventory.keys.map { code ->
            AppState.DEFAULT_CATALOG.firstOrNull { it.code == code } ?: ShiftTypeDto(code, code)
        }

        fun daysOf(p: ParsedPerson): List<ShiftDayDto> = p.days.map { (day, raw) ->
            val parts = Text.splitMulti(raw)
            ShiftDayDto(layout.year, layout.month, day, parts.firstOrNull() ?: raw, parts.size > 1)
        }

        // Only the user's days are sorted by day; mates keep the parser's order.
        val days = daysOf(person).sortedBy { it.day }
        val cycleDto = if (base.autoDetectCycle) {
            val dayMap = person.days.mapKeys { layout.dateOf(it.key) }
            CycleDetector.detect(dayMap)?.let { det ->
                CycleDto(det.seq, det.anchorDate.year, det.anchorDate.monthValue,
                    det.anchorDate.dayOfMonth, det.period, det.matchRate)
            }
        } else null

        // 其他人都起队友档，各自带上识别出的周期。
        val mates = roster.people.filter { it.name != person.name }.map { p ->
            val mDays = daysOf(p)
            // Mates always get cycle detection, whatever `autoDetectCycle` says. Anyone whose name
            // equals the user's is excluded by the filter above.
            val mapped = p.days.mapKeys { layout.dateOf(it.key) }
            val det = CycleDetector.detect(mapped)
            MateDto(
                id = UUID.randomUUID().toString(),
                name = p.name,
                post = p.group ?: "",
                days = mDays,
                cycle = det?.let {
                    CycleDto(it.seq, it.anchorDate.year, it.anchorDate.monthValue,
                        it.anchorDate.dayOfMonth, it.period, it.matchRate)
                },
            )
        }

        // 已关注的队友按姓名对上新档，沿用旧 id。
        val merged = base.mates.mapNotNull { old ->
            val cand = mates.firstOrNull { it.name == old.name } ?: return@mapNotNull null
            // Followed mates keep their old id, so anything holding that id still resolves.
            // Followed names missing from the new sheet are dropped.
            cand.copy(id = old.id)
        }

        // 没有可沿用的关注对象时，按名字自动关注一位同事（名字为空即不启用）。
        val autoFollowName = ""
        // With `autoFollowName` empty, `auto` is always `null`, so the followed list is exactly
        // `merged`.
        val auto = if (merged.isEmpty() && autoFollowName.isNotBlank()) {
            mates.firstOrNull { Text.normalizeName(it.name).contains(autoFollowName) }
        } else null

        // Every field not listed here is carried over from `base` unchanged.
        return base.copy(
            myName = displayName,
            rosterYear = layout.year, rosterMonth = layout.month,
            days = days,
            catalog = newCatalog,
            cycle = cycleDto,
            mates = if (auto != null) listOf(auto) else merged,
            allMates = mates,
            importedAt = System.currentTimeMillis(),
            // Only the blank-day rule and the import flag come from the caller.
            blankRule = blankRule,
            importInProgress = false,
        )
    }

    /** 表结构认不出时抛出，带上原始表格让用户手动标注。 */
    class NeedAnnotate(val sheets: List<CellSheet>, message: String) : Exception(message)

    /** 一次导入的解析结果：解析器本身，以及从它取出的人员和年月。 */
    class ParsedRoster(val parser: RosterParser) {
        /**
         * Each getter reads through the parser on every access; nothing is cached.
         */
        val people: List<ParsedPerson> get() = parser.people
        val count: Int get() = people.size
        val year: Int get() = parser.layout.year
        val month: Int get() = parser.layout.month
    }
}
