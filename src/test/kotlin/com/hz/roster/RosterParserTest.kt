/*
 * Tests RosterParser on a bundled .xls sample and on xlsx workbooks built in memory, and also
 * covers SheetScanner's month-length check and the Text helpers. The xlsx helper zips a
 * content-types part, workbook, relationships, shared strings and one sheet, with an optional
 * single merged range.
 */
package com.hz.roster

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RosterParserTest {

    private fun sample() = RosterParser.parse(javaClass.getResourceAsStream("/sample/roster-sample.xls")!!)

    /** 最小 xlsx：数字写 <v>，文字进 sharedStrings；[merge] 如 "A3:A4"。 */
    private fun xlsx(rows: List<List<Any>>, merge: String? = null): ByteArray {
        // Columns are converted to letters: 0 → A, 25 → Z, 26 → AA, 27 → AB. Only two-letter
        // columns are covered.
        fun col(i: Int) = if (i < 26) "${'A' + i}" else "${'A' + i / 26 - 1}${'A' + i % 26}"
        val shared = ArrayList<String>()
        val data = rows.mapIndexed { r, row ->
            row.mapIndexed { c, v ->
                val ref = "${col(c)}${r + 1}"
                // Int values are written inline. Any other value is appended to the shared strings
                // and referenced by its index, so the first text cell refers to 0.
                if (v is Int) "<c r=\"$ref\"><v>$v</v></c>"
                else { shared += v.toString(); "<c r=\"$ref\" t=\"s\"><v>${shared.size - 1}</v></c>" }
            }.joinToString("", "<row r=\"${r + 1}\">", "</row>")
        }.joinToString("")
        val parts = mapOf(
            "[Content_Types].xml" to "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>",
            "xl/workbook.xml" to "<workbook xmlns:r=\"r\"><sheets><sheet name=\"S\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
            "xl/sharedStrings.xml" to shared.joinToString("", "<sst>", "</sst>") { "<si><t>$it</t></si>" },
            "xl/worksheets/sheet1.xml" to "<worksheet><sheetData>$data</sheetData>" +
                (merge?.let { "<mergeCells><mergeCell ref=\"$it\"/></mergeCells>" } ?: "") + "</worksheet>",
        )
        val out = ByteArrayOutputStream()
        // Each part becomes its own zip entry, opened and closed in turn.
        ZipOutputStream(out).use { z -> parts.forEach { (n, x) -> z.putNextEntry(ZipEntry(n)); z.write(x.toByteArray()); z.closeEntry() } }
        return out.toByteArray()
    }

    @Test fun parsesBundledSample() {
        val p = sample()
        assertEquals(SheetLayout(2026, 10, 1, 2, 31, 4, 14, 3, 11), p.layout)
        assertEquals(11, p.people.size)
        val me = p.findMe("王小雨")!!
        // findMe matches 王小雨 against the raw name 王 小雨, which contains a space.
        assertEquals("王 小雨", me.rawName)
        assertEquals("责任护士", me.group)
        // The test expects 休 (91) and 白 (74) as the first two entries of the inventory.
        assertEquals(listOf("休" to 91, "白" to 74), p.symbolInventory().toList().take(2))
    }

    @Test fun findMeFallsBackToUniqueContainsOnly() {
        val p = sample()
        assertEquals("王小雨", p.findMe("小雨")?.name)
        assertNull(p.findMe("晓"))   // 陈晓东、何晓芳 都含“晓”
    }

    @Test fun parsesXlsxWithSharedStringsAndMerges() {
        val days = (1..28).toList()
        // The sheet is built from a title row, a header with 28 day numbers for February 2026, and
        // two people. 李四 is written with a full-width space and has an empty group cell covered by
        // the A3:A4 merge.
        val bytes = xlsx(listOf(
            listOf("2026年2月 排班"),
            listOf("组", "姓名") + days,
            listOf("A组", "张三") + days.map { if (it % 2 == 1) "白" else "休" },
            listOf("", "李　四") + days.map { "夜/文" },
        ), merge = "A3:A4")
        val p = RosterParser.parse(bytes.inputStream())
        assertEquals(SheetLayout(2026, 2, 1, 2, 28, 2, 3, -1, 2), p.layout)
        // The group cell in the fourth row is empty in the source but reads A组 once the merge has
        // been filled.
        assertEquals("A组", p.sheets[0].cell(0, 3))   // 合并区域被填满
        val li = p.findMe("李四")!!
        assertEquals("A组" to "夜/文", li.group to li.symbolAt(28))
        // 夜/文 splits into two symbols, each counted 28 times. 张三's odd days give 14 白 and his even
        // days 14 休.
        assertEquals(mapOf("夜" to 28, "文" to 28, "白" to 14, "休" to 14), p.symbolInventory())
    }

    @Test fun rejectsFileThatIsNotARoster() {
        val e = assertThrows(IllegalArgumentException::class.java) {
            RosterParser.parse(xlsx(listOf(listOf("购物清单"), listOf("苹果", 3))).inputStream())
        }
        // With no day-number run at all, the error reports the longest run found as 0.
        assertEquals("未能识别日期列，最长连续天数只有 0", e.message)
    }

    @Test fun dayRunMustEqualMonthLength() {
        val sheet = MatrixSheet(listOf(
            listOf("2026年2月"),
            listOf("姓名") + (1..31).map { "$it" },
            listOf("张三"),
        ))
        val e = assertThrows(IllegalArgumentException::class.java) { SheetScanner.scan(sheet) }
        // Thirty-one day columns under a February 2026 title are rejected because that month has
        // 28 days.
        assertEquals("识别到 31 天，但 2026 年 2 月实际有 28 天，请检查表格", e.message)
    }

    @Test fun textHelpers() {
        // normalizeName trims the ends, drops the inner full-width space and turns full-width
        // letters and digits into half-width ones.
        assertEquals("李静AB1", Text.normalizeName(" 李　静ＡＢ１ "))
        // looksLikeName rejects a weekday word, text with digits and a single character.
        assertEquals(listOf(true, false, false, false), listOf("星期一", "星期", "张3", "王").map(Text::looksLikeName))
        // splitMulti splits on / and 、 and drops the empty piece that // would leave.
        assertEquals(listOf("白", "文", "夜"), Text.splitMulti("白//文、夜"))
    }
}
