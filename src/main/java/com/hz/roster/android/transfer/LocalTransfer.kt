/*
 * Moves a data pack from an old phone to a new one over the local network, with no server in
 * between. The sender makes a six-digit token with zero-padded %06d formatting and starts a
 * Server. The Server binds a random port and serves on a daemon thread, and the returned Endpoint
 * is turned into text by toQrText and into an image by qrBitmap. The receiver converts the scanned
 * text back into an Endpoint with parseQrText, then calls fetch off the main thread, which sends
 * GET /token over a raw socket. The first request with the right token gets the pack, after which
 * the server closes itself.
 */
package com.hz.roster.android.transfer

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom

/**
 * 换机直传：旧手机在局域网里开一个一次性的小 HTTP 服务，新手机扫码后凭配对码拉走数据包。
 * 不经过任何服务器；数据包只发一次，发完（或页面关掉、二维码过期时 stop）服务就关。
 */
object LocalTransfer {

    /**
     * This prefix marks QR codes made by this app. parseQrText requires the scanned text to start
     * with it and returns null otherwise.
     */
    private const val QR_PREFIX = "moonroster-transfer://"

    /** 二维码里带的地址：ip、端口、配对码 */
    class Endpoint(val ip: String, val port: Int, val token: String) {
        /**
         * The produced text has the form prefix + ip:port/token, which is exactly the shape the
         * regex in parseQrText accepts.
         */
        fun toQrText(): String = "$QR_PREFIX$ip:$port/$token"
    }

    /** 6 位数字配对码 */
    fun newToken(): String = "%06d".format(SecureRandom().nextInt(1_000_000))

    /** 扫到的文字 → 地址；不是本应用的码返回 null */
    fun parseQrText(text: String): Endpoint? {
        // The input is trimmed before matching. The host may not contain a colon, slash or
        // whitespace, the port is 1 to 5 digits, and the token is made of word characters. Any
        // other shape returns null.
        val m = Regex("""^${Regex.escape(QR_PREFIX)}([^:/\s]+):(\d{1,5})/(\w+)$""").find(text.trim()) ?: return null
        return Endpoint(m.groupValues[1], m.groupValues[2].toIntOrNull() ?: return null, m.groupValues[3])
    }

    /** 把文字画成二维码 */
    fun qrBitmap(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 1))
        // The matrix is flattened row by row: index i maps to x = i % width and y = i / width,
        // which is the layout setPixels expects with stride = width. Set modules become opaque
        // black, and -1 is opaque white (0xFFFFFFFF).
        val px = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) 0xFF000000.toInt() else -1 }
        return Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, m.width, 0, 0, m.width, m.height) }
    }

    /** 本机局域网 IPv4 地址；没有局域网网卡时退回回环地址 */
    private fun lanAddress(): String? = runCatching {
        // Only IPv4 addresses on interfaces that are up are considered. A site-local
        // (private-range) address is preferred, then any non-loopback address, then loopback. Any
        // exception during enumeration makes the whole result null.
        val addrs = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
        (addrs.firstOrNull { it.isSiteLocalAddress } ?: addrs.firstOrNull { !it.isLoopbackAddress }
            ?: InetAddress.getLoopbackAddress())?.hostAddress
    }.getOrNull()

    /**
     * 发送端。[pack] 只发给带对了 [token] 的一次请求；发完回调 [onSent] 并自行关闭。
     * [onStatus] 报告过程中的提示（回调在服务线程上）。
     */
    class Server(
        private val pack: String,
        private val token: String,
        private val onSent: () -> Unit,
        private val onStatus: (String) -> Unit,
    ) {
        // The field is volatile because stop() can run on the caller's thread while serve() calls
        // stop() on the server thread after sending.
        @Volatile private var socket: ServerSocket? = null

        /** 开始监听；拿不到地址或端口时返回 null */
        fun start(): Endpoint? {
            // The IP is needed only for the QR text; without one, start gives up before binding
            // anything.
            val ip = lanAddress() ?: return null
            // 监听所有网卡、随机端口；地址只用来放进二维码
            val ss = runCatching { ServerSocket().apply { bind(InetSocketAddress(0)) } }.getOrNull() ?: return null
            socket = ss
            // The thread is a daemon, so an idle listener does not keep the process alive.
            Thread({ serve(ss) }, "LocalTransfer").apply { isDaemon = true }.start()
            return Endpoint(ip, ss.localPort, token)
        }

        fun stop() {
            // Closing the ServerSocket makes a blocked accept() throw. serve() turns that into a
            // null result and breaks out of its loop.
            runCatching { socket?.close() }
            socket = null
        }

        private fun serve(ss: ServerSocket) {
            while (!ss.isClosed) {
                // A failed accept, including one caused by stop(), ends the loop, so the thread
                // exits once the socket is closed.
                val client = runCatching { ss.accept() }.getOrNull() ?: break
                // A failure while handling one connection, such as the 10-second read timeout set
                // on the client socket, is reported through onStatus. The loop then waits for the
                // next client.
                runCatching {
                    client.use { c ->
                        c.soTimeout = 10_000
                        // 请求行形如 "GET /<配对码> HTTP/1.1"，其余请求头不用
                        val line = c.getInputStream().bufferedReader().readLine().orEmpty()
                        // The path is the second space-separated token of the request line. It is
                        // empty when the client sent no line at all, so such a request is refused
                        // like a wrong token.
                        val path = line.split(" ").getOrNull(1).orEmpty()
                        val out = c.getOutputStream()
                        // A wrong token gets a 403 response, and the server keeps listening so
                        // that the correct phone can still connect.
                        if (path != "/$token") {
                            out.write(response("403 Forbidden", "配对码不对"))
                            out.flush()
                            onStatus("有设备用了错误的配对码，已拒绝")
                            return@use
                        }
                        onStatus("新手机已连接，正在发送…")
                        out.write(response("200 OK", pack))
                        out.flush()
                        // stop() runs before onSent so that no second client can receive the pack
                        // after it has been sent once.
                        stop()
                        onSent()
                    }
                }.onFailure { onStatus("发送失败：${it.message}") }
            }
        }

        // Content-Length counts UTF-8 bytes, not characters; 配对码不对, for example, is 5 characters
        // but 15 bytes. Connection: close tells the client that the body ends when the socket
        // closes.
        private fun response(status: String, body: String): ByteArray {
            val b = body.toByteArray(Charsets.UTF_8)
            return ("HTTP/1.1 $status\r\nContent-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${b.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8) + b
        }
    }

    /**
     * 拉取数据包正文（阻塞，放在 IO 线程调用）。
     * 用裸 Socket 而不是 HttpURLConnection：系统默认禁止明文 HTTP，局域网直传走不了。
     */
    fun fetch(ep: Endpoint): Result<String> = runCatching {
        // use() closes the socket on every path, and runCatching turns connect, timeout and
        // protocol errors into a failed Result.
        Socket().use { s ->
            s.connect(InetSocketAddress(ep.ip, ep.port), 5_000)
            // The connect timeout is 5 s, and each read may then wait up to 15 s for data.
            s.soTimeout = 15_000
            s.getOutputStream().apply {
                // The request asks for Connection: close, so the server closes after the body and
                // readBytes() below can return at end of stream.
                write("GET /${ep.token} HTTP/1.1\r\nHost: ${ep.ip}:${ep.port}\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8))
                flush()
            }
            val raw = s.getInputStream().readBytes().toString(Charsets.UTF_8)
            // Head and body are split at the first blank line. The status code is the second token
            // of the status line: HTTP/1.1 403 Forbidden gives 403, which throws with the server's
            // body text as the message.
            val head = raw.substringBefore("\r\n\r\n")
            val body = raw.substringAfter("\r\n\r\n", "")
            if (head.split(" ").getOrNull(1) != "200") throw IOException(body.ifBlank { "旧手机拒绝了请求" })
            body
        }
    }
}
