/*
 * Stand-in for an AuraLink media server, for tests and tries on this machine only. It announces
 * itself as the app's discovery expects (JSON datagrams to UDP port 54321 on the loopback address)
 * and serves a real folder over HTTP on 127.0.0.1: GET /api/libraries (flat file list), GET
 * /api/tree (nested folders), and the files under /files/ with HEAD and byte ranges.
 * Run alone: AuraLinkStubServerKt <folder> [name].
 */
package auralink

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class AuraLinkStubServer(private val root: File, private val name: String = "Stub AuraLink") {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = http.address.port
    @Volatile private var running = false
    private var announcer: Thread? = null

    fun start(): AuraLinkStubServer {
        http.createContext("/api/libraries") { ex -> json(ex, JSONObject().put("folders", JSONArray().put(
            JSONObject().put("name", root.name).put("files", JSONArray(root.walkTopDown().filter { it.isFile }.map(::fileJson).toList()))))) }
        http.createContext("/api/tree") { ex -> json(ex, JSONObject().put("folders", JSONArray().put(folderJson(root)))) }
        http.createContext("/files/") { ex -> serveFile(ex) }
        http.start()
        running = true
        announcer = Thread {
            DatagramSocket().use { socket ->
                val msg = JSONObject().put("app", "AuraLink").put("ip", InetAddress.getLoopbackAddress().hostAddress)
                    .put("http_port", port).put("device_name", name).toString().toByteArray()
                while (running) {
                    socket.send(DatagramPacket(msg, msg.size, InetAddress.getLoopbackAddress(), DISCOVERY_PORT))
                    try { Thread.sleep(500) } catch (_: InterruptedException) { break }
                }
            }
        }.apply { isDaemon = true; start() }
        return this
    }

    fun stop() {
        running = false
        announcer?.interrupt()
        http.stop(0)
    }

    private fun relative(f: File) = f.relativeTo(root).invariantSeparatorsPath

    private fun fileJson(f: File) = JSONObject().put("name", f.name).put("size", f.length())
        .put("url", "/files/" + relative(f).split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") })

    private fun folderJson(dir: File): JSONObject {
        val children = dir.listFiles().orEmpty().sortedBy { it.name.lowercase() }
        return JSONObject().put("name", dir.name)
            .put("dirs", JSONArray(children.filter { it.isDirectory }.map(::folderJson)))
            .put("files", JSONArray(children.filter { it.isFile }.map(::fileJson)))
    }

    private fun json(ex: HttpExchange, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A file under the root, whole or the byte range asked for. */
    private fun serveFile(ex: HttpExchange) {
        val path = URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/files/"), "UTF-8")
        val file = File(root, path).canonicalFile
        if (!file.path.startsWith(root.canonicalPath) || !file.isFile) { ex.sendResponseHeaders(404, -1); ex.close(); return }
        val size = file.length()
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
        var from = 0L; var to = size - 1
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) from = size - b.toLong() else { from = a.toLong(); if (b.isNotEmpty()) to = minOf(b.toLong(), size - 1) }
            if (from !in 0 until size || to < from) {
                ex.responseHeaders.add("Content-Range", "bytes */$size"); ex.sendResponseHeaders(416, -1); ex.close(); return
            }
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/$size")
        }
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val length = to - from + 1
        val head = ex.requestMethod == "HEAD"
        if (head) ex.responseHeaders.add("Content-Length", length.toString())
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (head) -1 else length)
        if (!head) RandomAccessFile(file, "r").use { raf ->
            raf.seek(from)
            val buf = ByteArray(64 * 1024); var left = length
            ex.responseBody.use { out ->
                while (left > 0) { val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt()); if (n < 0) break; out.write(buf, 0, n); left -= n }
            }
        }
        ex.close()
    }

    companion object {
        const val DISCOVERY_PORT = 54321
    }
}

fun main(args: Array<String>) {
    val server = AuraLinkStubServer(File(args.firstOrNull() ?: "."), args.getOrNull(1) ?: "Stub AuraLink").start()
    println("AuraLink stub serving ${File(args.firstOrNull() ?: ".").absolutePath} on http://127.0.0.1:${server.port}")
    Thread.currentThread().join()
}
