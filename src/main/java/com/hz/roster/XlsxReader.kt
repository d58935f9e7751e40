/*
 * Reads an XLSX workbook from a stream and turns each worksheet into a dense grid of cell text.
 * read first loads every .xml and .rels ZIP entry into memory by entry name, then parses shared
 * strings and the sheet order, and then parses each sheet. parseSheet builds a sparse
 * row-to-column map, fans merged-cell text out over each merge range, and flattens the result into
 * rows padded with empty strings. All XML goes through docOf, and a part that fails to parse
 * yields an empty list or a null sheet rather than an exception.
 */
package com.hz.roster

import org.w3c.dom.Element

/**
 * 轻量 XLSX 读取器（纯 Kotlin，零第三方依赖）。
 *
 * 本读取器只依赖 xlsx 的基础结构：
 *   - xl/sharedStrings.xml 共享文本（可选）
 *   - xl/workbook.xml + xl/_rels/workbook.xml.rels 工作表顺序（可选）
 *   - xl/worksheets/sheetN.xml 各工作表的 sheetData
 *   - 各 sheet 的单元格类型：s=共享字符串索引 / inlineStr=内联字符串 / b=布尔 / 其余按原始值
 *   - mergeCells 区域：把首格内容扇出到合并范围填满，模拟"渲染后视觉"
 *
 * 不读样式（含颜色/边框），只保留单元格文字与布局。
 */
object XlsxReader {

    /** [head] 是文件前若干字节——只用来判 ZIP 魔数（不消耗实际流）。 */
    fun isXlsx(head: ByteArray): Boolean =
        head.size >= 4 &&
        head[0] == 0x50.toByte() && head[1] == 0x4B.toByte()

    /**
     * 读取 xlsx 输入流，返回所有非空工作表。
     *
     * 仅保留 `.xml` / `.rels` 条目；读取失败的条目按空内容处理。
     * 解析失败的 sheet 跳过、不影响其他 sheet。
     */
    fun read(input: java.io.InputStream): List<CellSheet> {
        // Maps each ZIP entry name to its bytes, and every later lookup uses full paths such as
        // "xl/sharedStrings.xml".
        val parts = HashMap<String, ByteArray>(16)

        // Wraps the stream in a buffer only when it is not already buffered; zin.use closes the
        // caller's stream as well.
        val zin = java.util.zip.ZipInputStream(if (input is java.io.BufferedInputStream) input else java.io.BufferedInputStream(input, 8192))
        zin.use {
            while (true) {
                val e = it.nextEntry ?: break
                val n = e.name
                // 仅保留工作表解析需要的结构类型，其余条目跳过（不入内存）。
                val wanted = n.endsWith(".xml") || n.endsWith(".rels")
                if (!wanted) { it.closeEntry(); continue }
                // An unreadable entry is stored as zero bytes, so docOf returns null for it and
                // that part counts as missing.
                val data = runCatching { it.readBytes() }.getOrElse { ByteArray(0) }
                parts[n] = data
                it.closeEntry()
            }
        }
        if (parts.isEmpty()) return emptyList()

        // Sheet cells of type "s" hold a position in this list, so its order must match the order
        // of the si elements.
        val shared = parts["xl/sharedStrings.xml"]?.let { parseSharedStrings(it) } ?: emptyList()
        // 按 workbook.xml 的 <sheets> 顺序排；取不到顺序时退化为字典序
        val rel = parseSheetOrder(parts["xl/workbook.xml"], parts["xl/_rels/workbook.xml.rels"])
        // The sorted fallback compares as text, so "sheet10.xml" sorts before "sheet2.xml".
        val names = if (rel.isNotEmpty()) rel else
            parts.keys.filter { it.startsWith("xl/worksheets/") && it.endsWith(".xml") }.sorted()

        // A path without an entry, or a sheet that parses to null, is dropped silently.
        val sheets = names.mapNotNull { path ->
            parts[path]?.let { parseSheet(it, shared) }
        }
        // 过滤空 sheet（整体无文本）
        return sheets.filter { s -> s.rows > 0 && s.columns > 0 }
    }

    // ---------- sharedStrings ----------

    private fun parseSharedStrings(xml: ByteArray): List<String> {
        val doc = docOf(xml) ?: return emptyList()
        val out = ArrayList<String>()
        val si = doc.getElementsByTagName("si")
        for (i in 0 until si.length) {
            val el = si.item(i) as? Element
            // 非元素节点也占一个索引位
            if (el == null) { out.add(""); continue }
            // si 下有 t（直接文本）或多个 r（富文本分段） → 全部 t 文本拼接
            val rTs = el.getElementsByTagName("t")
            val sb = StringBuilder()
            // Appends every t descendant of the si element at any depth, in document order.
            for (j in 0 until rTs.length) sb.append(rTs.item(j).textContent ?: "")
            out.add(sb.toString())
        }
        return out
    }

    // ---------- workbook 顺序 ----------

    private fun parseSheetOrder(workbook: ByteArray?, rels: ByteArray?): List<String> {
        // Without both parts no order can be built, and read then falls back to the sorted
        // worksheet paths.
        if (workbook == null || rels == null) return emptyList()
        // rels: Relationship Id → Target (如 "worksheets/sheet1.xml")
        val rMap = HashMap<String, String>()
        docOf(rels)?.also { d ->
            val rNl = d.getElementsByTagName("Relationship")
            for (i in 0 until rNl.length) {
                val rel = rNl.item(i) as? Element ?: continue
                val id = rel.getAttribute("Id"); val t = rel.getAttribute("Target")
                if (id.isNotEmpty() && t.isNotEmpty())
                    // A relative target such as "worksheets/sheet1.xml" becomes
                    // "xl/worksheets/sheet1.xml", and an absolute "/xl/worksheets/sheet2.xml"
                    // loses only its leading slash, so both match the keys in parts.
                    rMap[id] = (if (t.startsWith("/")) t.removePrefix("/") else "xl/$t").replace("/./", "/")
            }
        }
        // workbook.xml：<sheet r:id="rIdX"> → 对应 target
        val order = ArrayList<String>()
        docOf(workbook)?.also { d ->
            val sNl = d.getElementsByTagName("sheet")
            for (i in 0 until sNl.length) {
                val sh = sNl.item(i) as? Element ?: continue
                var rid: String? = null
                for (a in 0 until sh.attributes.length) {
                    val at = sh.attributes.item(a)
                    // With namespace awareness off, the attribute name keeps its prefix, such as
                    // "r:id", so any prefix ending in ":id" matches, and the first match wins.
                    if (at.nodeName == "id" || at.nodeName.endsWith(":id")) { rid = at.nodeValue; break }
                }
                // A sheet whose id has no matching relationship is left out of the order.
                rid?.let { rMap[it] }?.let { order.add(it) }
            }
        }
        return order
    }

    // ---------- 单 sheet ----------

    private fun parseSheet(xml: ByteArray, shared: List<String>): CellSheet? {
        val doc = docOf(xml) ?: return null
        // Stores only non-empty cells, keyed by 0-based row and then 0-based column.
        val cellValues = HashMap<Int, HashMap<Int, String>>()
        var maxRow = -1; var maxCol = -1

        val rows = doc.getElementsByTagName("row")
        var rowSeq = 0
        for (i in 0 until rows.length) {
            val row = rows.item(i) as? Element ?: continue
            val rStr = row.getAttribute("r")
            // r is 1-based, so r="3" gives index 2, and a following row without r gets index 3.
            val r = rStr.toIntOrNull()?.let { it - 1 } ?: rowSeq
            rowSeq = r + 1
            val cells = row.getElementsByTagName("c")
            var cSeq = 0
            for (j in 0 until cells.length) {
                val c = cells.item(j) as? Element ?: continue
                val ref = c.getAttribute("r")
                // A cell without a reference takes the column after the previous cell in the same
                // row, starting at 0.
                val col = if (ref.isNotEmpty()) colOf(ref) else cSeq
                cSeq = col + 1
                val t = c.getAttribute("t")
                val vEl = c.getElementsByTagName("v").item(0)
                val v = vEl?.textContent?.trim() ?: ""
                // A shared-string index that is not a number or is out of range yields an empty
                // string.
                val value: String = when (t) {
                    "s" -> v.toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
                    "inlineStr" -> {
                        val tEl = c.getElementsByTagName("t")
                        val sb = StringBuilder()
                        for (k in 0 until tEl.length) sb.append(tEl.item(k).textContent ?: "")
                        sb.toString()
                    }
                    "b" -> if (v == "1") "TRUE" else "FALSE"
                    else -> v
                }
                // Empty values are neither stored nor allowed to widen the grid bounds.
                if (value.isNotEmpty()) {
                    cellValues.getOrPut(r) { HashMap() }[col] = value
                    if (r > maxRow) maxRow = r
                    if (col > maxCol) maxCol = col
                }
            }
        }

        // mergeCells：把左上角内容扇出到合并区域（模拟渲染后可视效果）
        val mNl = doc.getElementsByTagName("mergeCell")
        for (i in 0 until mNl.length) {
            val mc = mNl.item(i) as? Element ?: continue
            val ref = mc.getAttribute("ref")  // "A1:C2"
            val parts = ref.split(":")
            if (parts.size != 2) continue
            val (c1, r1) = cellOf(parts[0])
            val (c2, r2) = cellOf(parts[1])
            // A merge range is filled only when its top-left cell has text, and that range then
            // widens the bounds.
            val v = cellValues[r1]?.get(c1) ?: continue
            for (r in r1..r2) for (c in c1..c2) {
                val row = cellValues.getOrPut(r) { HashMap() }
                // Non-empty cells inside the range keep their own text.
                if (row[c].isNullOrEmpty()) row[c] = v
            }
            if (r2 > maxRow) maxRow = r2
            if (c2 > maxCol) maxCol = c2
        }

        // A sheet with no text returns null here.
        if (maxRow < 0 || maxCol < 0) return null
        // Builds maxRow+1 rows of maxCol+1 columns each, and any cell missing from the map becomes
        // "".
        val out = ArrayList<List<String>>(maxRow + 1)
        for (r in 0..maxRow) {
            val row = cellValues[r]
            out.add((0..maxCol).map { row?.get(it) ?: "" })
        }
        return MatrixSheet(out)
    }

    // ---------- helpers ----------

    private fun docOf(xml: ByteArray): org.w3c.dom.Document? = runCatching {
        // Creates a new factory for every call.
        javax.xml.parsers.DocumentBuilderFactory.newInstance().apply {
            // 关闭命名空间感知方便按无前缀名查 t / v / row 等
            isNamespaceAware = false
            // 不展开实体引用
            isExpandEntityReferences = false
            // 禁止 DOCTYPE 声明，防 XXE；不支持该特性的解析器忽略此设置
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }.newDocumentBuilder().parse(java.io.ByteArrayInputStream(xml))
    }.getOrNull()

    /** "A1" / "B12" / "AC3" 等 → 0-indexed 列号。 */
    private fun colOf(ref: String): Int {
        var n = 0
        for (ch in ref) {
            when (ch) {
                in 'A'..'Z' -> n = n * 26 + (ch - 'A' + 1)
                in 'a'..'z' -> n = n * 26 + (ch - 'a' + 1)
                else -> if (ch.isDigit()) break  // 行号开始后停
            }
        }
        // A reference with no letters gives column 0.
        return (n - 1).coerceAtLeast(0)
    }

    /** "C3" → Pair(col, row)；0-indexed。 */
    private fun cellOf(ref: String): Pair<Int, Int> {
        val col = colOf(ref)
        // Takes the text after the leading letters, so "C3" becomes row 2, and a row part that is
        // not a number becomes row 0.
        val rowStr = ref.dropWhile { it.isLetter() }
        val row = rowStr.toIntOrNull()?.minus(1) ?: 0
        return col to row
    }
}
