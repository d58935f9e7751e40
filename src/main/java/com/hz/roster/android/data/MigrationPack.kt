/*
 * Converts roster state to and from a self-describing JSON migration pack, and also accepts plain
 * legacy backups on import. build exports the state through AppStore, stamps a CRC32 of that exact
 * string, and pretty-prints the pack. parse first checks the magic field to choose between pack
 * and legacy decoding. For packs it then checks formatVersion and checksum before handing the
 * embedded string back to AppStore. merge is separate and combines an already parsed state with
 * the current one by calendar date.
 */
package com.hz.roster.android.data

import java.util.zip.CRC32
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * 跨平台迁移数据包（Android ↔ 鸿蒙）
 *
 * 不同于"完整备份文件"（原样还原），这是一个带元信息的迁移包：
 * 不仅能还原全部排班，还知道它是从哪个平台导出的、有多少数据、用校验码防止损坏。
 *
 * 数据包格式（自描述 JSON）：
 * {
 *   "magic": "MOONROSTER_MIGRATE",   // 魔数，用来识别这是迁移包
 *   "formatVersion": 1,              // 格式版本号；比当前版本新的包不会被导入
 *   "platform": "android",           // 导出平台："android" | "harmony"
 *   "appVersion": "1.0.0",           // 导出时的 App 版本（方便排障）
 *   "exportedAt": 1718457600000,     // 导出时间戳（毫秒）
 *   "counts": {...},                 // 数据规模：排班日、班次目录、同事、倒数日、闹钟的数量
 *   "checksum": "a1b2c3d4",          // state JSON 正文 的 CRC32（十六进制，小写）── 防传输中损坏
 *   "state": "{...}"                 // state 字段：排班状态导出后的 JSON 字符串
 * }
 */
@Serializable
data class MigrationPack(
    val magic: String = MAGIC,
    val formatVersion: Int = FORMAT_VERSION,
    val platform: String = "android",
    val appVersion: String = "",
    val exportedAt: Long = 0L,
    val counts: MigrationCounts = MigrationCounts(),
    val checksum: String = "",
    val state: String = "",
) {
    companion object {
        const val MAGIC = "MOONROSTER_MIGRATE" // 魔数
        const val FORMAT_VERSION = 1 // 当前格式版本号
        const val FILE_SUFFIX = ".roster" // 数据包后缀名
        /**
         * encodeDefaults makes every field appear in the output, even when left at its default.
         * ignoreUnknownKeys lets parse accept packs or backups that carry extra top-level keys.
         */
        private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
        private val pretty = Json { encodeDefaults = true; ignoreUnknownKeys = true; prettyPrint = true }


        // ── 打包（导出）──
        /** 把一份排班状态导出为迁移包 JSON 字符串。 */
        fun build(state: AppState, platform: String, appVersion: String): String {
            // The checksum covers this exact string, and the same string is stored unchanged in
            // state. parse recomputes the CRC over pack.state, so any re-encoding between the two
            // steps would break verification.
            val stateJson = AppStore.exportJson(state)
            val checksum = crc32(stateJson)
            val pack = MigrationPack(
                platform = platform,
                appVersion = appVersion,
                exportedAt = System.currentTimeMillis(),
                counts = MigrationCounts(state.days.size, state.catalog.size, state.mates.size, state.countdowns.size, state.alarms.size),
                checksum = checksum,
                state = stateJson,
            )
            return pretty.encodeToString(MigrationPack.serializer(), pack) // 用带缩进的格式化 JSON，人才能读
        }

        /** 平台标识对应的中文显示名 */
        fun platformLabel(p: String) = when (p) {
            "android" -> "安卓版"
            "harmony" -> "鸿蒙版"
            else -> "未知来源"
        }

        // ── 校验码──
        // 用 java.util.zip.CRC32 算校验码；
        // 校验码对不上说明包被破坏，不会导错半个排班表。
        fun crc32(text: String): String {
            val crc = CRC32() // 每次都要新建，避免上次计算残留
            crc.update(text.toByteArray(Charsets.UTF_8))
            // toHexString gives lowercase hex with no leading zeros, so a CRC of 0x0000abcd
            // becomes "abcd". Both build and parse use this function, so the stored and recomputed
            // strings always have the same form.
            return java.lang.Long.toHexString(crc.value)
        }

        // ── 解包（导入）──
        /**
         * 解析一个文件内容。
         * 自动断定它是迁移包还是旧的完整备份文件（向后兼容：老导出能继续导入）。
         */
        fun parse(text: String): Parsed {
            val raw = text.trim()
            // A cheap pre-check: arrays or plain text are rejected here, before full JSON parsing
            // is attempted.
            if (!raw.startsWith("{")) return Parsed(err = "这不是有效的排班数据包")//肯定不是包或备份文件
            val head = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull()//解析JSON取出顶层键值对
                ?: return Parsed(err = "数据包格式损坏，无法解析")//让系统分析数据包中存放的文本是否为一个有效的JSON文本，同时取出顶层JSON里的键值对

            val magic = head["magic"]?.jsonPrimitive?.contentOrNull//取出 magic 字段的 JSON 原始值，转成字符串
            // A missing or non-string magic also lands here, so the whole file is treated as a
            // legacy backup and decoded directly as state.
            if (magic != MAGIC) {//不是迁移包，看看是不是旧的完整备份文件
                val st = AppStore.importJson(raw) ?: return Parsed(err = "这不是有效的排班备份文件")
                if (!looksLikeRealBackup(st)) return Parsed(err = "这不是有效的排班备份文件")
                return Parsed(state = st)
            }

            //是包了
            val pack = runCatching { json.decodeFromString<MigrationPack>(raw) }.getOrNull()//尝试把JSON解析成MigrationPack
                ?: return Parsed(err = "数据包内容不完整")

            //格式版本比当前新的包无法读取
            if (pack.formatVersion > FORMAT_VERSION) return Parsed(err = "数据包来自更新版本，请先把应用更新到最新版")
            //校验码
            if (pack.checksum.isNotEmpty() && crc32(pack.state) != pack.checksum) {
                return Parsed(err = "数据包校验失败，可能在传输中损坏，请重新导出一次")
            }
            val st = AppStore.importJson(pack.state) ?: return Parsed(err = "数据包内容无法识别")
            if (!looksLikeRealBackup(st)) return Parsed(err = "数据包里没有排班数据，可能选错了文件")
            return Parsed(state = st, meta = pack)
        }


        /** 轻量安检：所有排班相关数据都为空时，基本是选错了文件。 */
        private fun looksLikeRealBackup(st: AppState): Boolean {
            // A single non-empty field is enough to pass. Only a state that is empty in every
            // listed field is rejected.
            return st.days.isNotEmpty() || st.catalog.isNotEmpty() || st.countdowns.isNotEmpty() ||
                    st.mates.isNotEmpty() || st.alarms.isNotEmpty() || st.cycle != null ||
                    st.rosterYear > 0 || st.myName.isNotBlank() || st.details.isNotEmpty()
        }
        // ── 实用合并──
        /**
         * 与现有排班“自然合并”。
         *
         * 规则：当日期冲突时，导入方的值覆盖现值；现值独有的日期保留。其他配置一律用导入包。
         */
        private fun mergeKey(d: ShiftDayDto) = "${d.year}-${d.month}-${d.day}"

        /**
         * Example: current has days 1-1 and 1-2, and incoming has 1-2 and 1-3. The result is 1-1
         * from current, then 1-2 and 1-3 from incoming. All non-day fields come only from
         * incoming.
         */
        fun merge(current: AppState, incoming: AppState): AppState {
            // Only incoming days are keyed. Duplicate dates inside incoming are all kept, while a
            // current day is dropped whenever its date appears in incoming.
            val inKeys = incoming.days.mapTo(mutableSetOf()) { mergeKey(it) }
            // 排班日数 = 导入包新日子 + 现有没在导入包里碰过的旧日子
            val allOfDays = (incoming.days + current.days.filterNot { mergeKey(it) in inKeys })
                .sortedWith(compareBy({ it.year }, { it.month }, { it.day }))//sortedWith排序，按年月日排
            return incoming.copy(days = allOfDays)
        }

    }

    /** 解析结果都列这：成功 state 不为 null；错误时写 err */
    data class Parsed(val state: AppState? = null, val meta: MigrationPack? = null, val err: String? = null) {
        val ok: Boolean get() = state != null
        /**
         * A successful result without pack metadata means the file was a legacy backup.
         */
        val fromLegacy: Boolean get() = state != null && meta == null
    }
}
