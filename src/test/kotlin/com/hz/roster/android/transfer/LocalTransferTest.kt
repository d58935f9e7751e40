/*
 * Runs the local transfer end to end over loopback. A Server serves a MigrationPack of a fixed
 * two-day state behind a pairing token, and importPeerPack on the receiving side fetches it,
 * parses it, and then restores it or holds it as pending. The sent counter and status list are the
 * server's callbacks, so tests read how many packs went out and what the server reported. A server
 * sends once, so every receive starts a fresh server.
 */
package com.hz.roster.android.transfer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.MigrationPack
import com.hz.roster.android.data.ShiftDayDto
import com.hz.roster.android.importPeerPack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class LocalTransferTest {
    private val st = AppState(myName = "小王", days = listOf(ShiftDayDto(2026, 3, 1, "白"), ShiftDayDto(2026, 3, 2, "夜")))
    private val status = mutableListOf<String>()
    private var sent = 0
    /**
     * Arguments after the pack: the token, then the callbacks that count sends and collect status
     * lines.
     */
    private fun server(token: String) = LocalTransfer.Server(MigrationPack.build(st, "android", "1.0.0"), token, { sent++ }, { status += it })
    // 测试只连回环地址：服务监听所有网卡，二维码里的地址换成 127.0.0.1 那一类
    private fun loop(ep: LocalTransfer.Endpoint, token: String = ep.token) =
        LocalTransfer.Endpoint(InetAddress.getLoopbackAddress().hostAddress!!, ep.port, token)
    // 扫码页的接收：importPeerPack 拉包、解析，空手机直接恢复
    private fun receive(ep: LocalTransfer.Endpoint, msg: MutableState<String?> = mutableStateOf(null)): AppState? {
        var got: AppState? = null
        // The current state is AppState.EMPTY, so an import goes straight to the callback instead
        // of the pending state.
        runBlocking { importPeerPack(ep, mutableStateOf(true), AppState.EMPTY, { got = it }, mutableStateOf(null), msg) }
        return got
    }

    @Test fun sendOnceOverLoopbackAndReceiveTheState() {
        val token = LocalTransfer.newToken()
        // start returns null when it can't serve; !! fails the test then.
        val ep = server(token).start()!!
        // 二维码画出来再扫回去，得到同一个地址
        val bmp = LocalTransfer.qrBitmap(ep.toQrText())
        // Reads the bitmap's pixels and decodes them with ZXing, proving the QR code drawn can be
        // scanned back.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        val scanned = LocalTransfer.parseQrText(text)!!
        assertEquals(listOf(ep.ip, ep.port, token), listOf(scanned.ip, scanned.port, scanned.token))
        // Text that isn't a transfer code parses to null.
        assertNull(LocalTransfer.parseQrText("https://example.com/x"))

        assertEquals(st.days, receive(loop(scanned))!!.days)
        assertEquals(1, sent)
        // 只发一次：同一个配对码再拉就失败
        assertTrue(LocalTransfer.fetch(loop(scanned)).isFailure)
    }

    @Test fun wrongTokenIsRefusedAndTheServerKeepsWaiting() {
        val s = server("123456")
        val ep = s.start()!!
        val msg = mutableStateOf<String?>(null)
        // The wrong token imports nothing, shows the failure message, and the server logs one
        // refusal without counting a send.
        assertNull(receive(loop(ep, "654321"), msg))
        assertEquals("接收失败：配对码不对", msg.value)
        assertEquals(listOf("有设备用了错误的配对码，已拒绝"), status)
        assertEquals(0, sent)
        // The right token still succeeds afterwards, since a refusal doesn't use up the one send.
        assertTrue(LocalTransfer.fetch(loop(ep)).isSuccess)
        s.stop()
    }

    @Test fun expiredCodeCannotFetch() {
        val s = server("123456")
        val ep = s.start()!!
        s.stop()   // 二维码过期时 TransferPage 就是这样关掉服务
        val msg = mutableStateOf<String?>(null)
        // The import callback throws, so a successful fetch would fail the test.
        runBlocking { importPeerPack(loop(ep), mutableStateOf(true), AppState.EMPTY, { error("imported") }, mutableStateOf(null), msg) }
        assertTrue(msg.value!!.startsWith("接收失败："))
        assertEquals(0, sent)
    }

    @Test fun peerImportRestoresAnEmptyPhoneAtOnceAndAsksOtherwise() {
        var imported: AppState? = null
        val pending = mutableStateOf<AppState?>(null)
        val msg = mutableStateOf<String?>(null)
        runBlocking { importPeerPack(loop(server("1").start()!!), mutableStateOf(true), AppState.EMPTY, { imported = it }, pending, msg) }
        assertEquals(st.days, imported!!.days)
        // The counts come from st: two days, no shift types, no countdowns.
        assertEquals("已自动恢复：2 天排班 · 0 种班型 · 0 个倒数日", msg.value)

        imported = null
        // Passing the non-empty st as the current state makes importPeerPack park the pack in
        // pending and not import it.
        runBlocking { importPeerPack(loop(server("2").start()!!), mutableStateOf(true), st, { imported = it }, pending, msg) }
        assertNull(imported)
        assertEquals(st.days, pending.value!!.days)
    }
}
