package com.valsator.app

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object AuraLinkDiscovery {

    private const val TAG = "ValsaTor"
    private const val GROUP = "239.255.255.250"
    private const val PORT = 54321
    /**
     * An entry is pruned when now minus lastSeen exceeds this value, so a server last seen at t=0
     * survives a prune at t=60000 and is removed at t=60001.
     */
    private const val STALE_MS = 60_000L

    /**
     * Keying by IP makes a repeated announcement replace the entry and refresh lastSeen. The
     * receive thread writes this map while list may read it from other threads.
     */
    private val servers = ConcurrentHashMap<String, AuraLinkServer>()
    /**
     * Volatile so that the write in stop is seen by the receive loop on its own thread.
     */
    @Volatile private var running = false
    private var mcastLock: WifiManager.MulticastLock? = null

    fun start(context: Context) {
        // A second start while the loop is running returns here without creating another socket or
        // lock.
        if (running) return
        running = true
        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The lock is not reference-counted, so the single release in stop frees it. If
            // acquiring fails, the error is only logged and the listener still starts.
            mcastLock = wm.createMulticastLock("auralink").apply { setReferenceCounted(false); acquire() }
        } catch (e: Exception) { Log.w(TAG, "AuraLink multicast lock: ${e.message}") }

        Thread {
            var sock: MulticastSocket? = null
            try {
                val group = InetAddress.getByName(GROUP)
                val netIface = pickWifiInterface()   // may be null
                val s = MulticastSocket(null as SocketAddress?)  // unbound → can set options first
                // Address reuse must be set before bind, which is why the socket is created
                // unbound. It lets other sockets bind the same port.
                s.reuseAddress = true
                // The timeout makes receive return every 2 seconds, so the loop can recheck
                // running and call prune even when no datagrams arrive.
                s.soTimeout = 2000
                // Binding to the wildcard address on the port receives broadcast and multicast
                // datagrams alike.
                s.bind(InetSocketAddress(InetAddress.getByName("0.0.0.0"), PORT))
                sock = s
                if (netIface != null) { try { s.setNetworkInterface(netIface) } catch (_: Exception) {} }
                // Joining is best-effort: a failure is logged and listening continues
                try {
                    if (netIface != null) s.joinGroup(InetSocketAddress(group, PORT), netIface)
                    else s.joinGroup(group)
                } catch (e: Exception) {
                    Log.w(TAG, "AuraLink join (iface) best-effort failed: ${e.message}")
                }
                Log.i(TAG, "AuraLink discovery listening 0.0.0.0:$PORT (bcast+mcast) iface=${netIface?.name ?: "default"}")
                // Datagrams longer than 2048 bytes are cut to the buffer size. Truncated JSON then
                // fails in parse and is dropped.
                val buf = ByteArray(2048)
                while (running) {
                    try {
                        // A fresh packet per receive resets its length to the whole buffer, so a
                        // short earlier datagram does not cap the next one.
                        val p = DatagramPacket(buf, buf.size)
                        s.receive(p)
                        parse(String(p.data, 0, p.length, Charsets.UTF_8))
                    } catch (e: SocketTimeoutException) {
                        // normal — loop to recheck `running`
                    } catch (e: Exception) {
                        Log.w(TAG, "AuraLink recv: ${e.message}")   // log but don't die
                    }
                    // Runs after every datagram, timeout or error, so an expired server disappears
                    // within roughly 2 seconds even on a silent network.
                    prune()
                }
            } catch (e: Exception) {
                Log.e(TAG, "AuraLink discovery failed: ${e.message}")
            } finally {
                try { sock?.close() } catch (_: Exception) {}
            }
        }.apply { isDaemon = true; name = "auralink-discovery" }.start()
    }

    fun stop() {
        running = false
        try { mcastLock?.release() } catch (_: Exception) {}
        mcastLock = null
        servers.clear()
    }

    /** Picks an up, non-loopback, multicast-capable interface with a site-local IPv4
     *  address, so multicast is joined on the LAN interface. */
    private fun pickWifiInterface(): NetworkInterface? {
        return try {
            NetworkInterface.getNetworkInterfaces().asSequence().firstOrNull { ni ->
                ni.isUp && !ni.isLoopback && ni.supportsMulticast() &&
                    ni.inetAddresses.asSequence().any { it is Inet4Address && !it.isLoopbackAddress && it.isSiteLocalAddress }
            }
        } catch (e: Exception) { Log.w(TAG, "AuraLink interface pick: ${e.message}"); null }
    }

    private fun parse(msg: String) {
        try {
            val j = JSONObject(msg)
            // A payload counts only when app equals "AuraLink" and ip is non-empty. Invalid JSON
            // is ignored by the empty catch.
            if (j.optString("app") != "AuraLink") return
            val ip = j.optString("ip")
            if (ip.isEmpty()) return
            val port = j.optInt("http_port", 8080)
            val name = j.optString("device_name", ip)
            // The IP comes from the payload, not the packet's source address. The port defaults to
            // 8080 and the name defaults to the IP.
            servers[ip] = AuraLinkServer(ip, port, name, System.currentTimeMillis())
        } catch (_: Exception) {}
    }

    private fun prune() {
        val now = System.currentTimeMillis()
        // Removing through the entries view deletes the matching keys from the map itself.
        servers.entries.removeAll { now - it.value.lastSeen > STALE_MS }
    }

    /**
     * Returns a new list, sorted case-insensitively by name, of the servers currently in the map.
     */
    fun list(): List<AuraLinkServer> = servers.values.sortedBy { it.name.lowercase() }

    /** Blocking: fetch a server's flat file list as AuraLinkFile items. */
    fun fetchFiles(server: AuraLinkServer): List<AuraLinkFile> {
        val out = mutableListOf<AuraLinkFile>()
        val base = "http://${server.ip}:${server.port}"
        var connection: HttpURLConnection? = null
        try {
            connection = (URL("$base/api/libraries").openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000; readTimeout = 5000
                setRequestProperty("Connection", "close")
            }
            val body = connection.inputStream.bufferedReader().readText()
            // A body without "folders" yields an empty list. If an error occurs partway through,
            // the files already added are still returned.
            val folders = JSONObject(body).optJSONArray("folders") ?: return out
            for (i in 0 until folders.length()) {
                val files = folders.getJSONObject(i).optJSONArray("files") ?: continue
                for (k in 0 until files.length()) {
                    val s = files.getJSONObject(k)
                    val name = s.optString("name"); if (name.isEmpty()) continue
                    // The server's url field is appended to base, so it is expected to be a path.
                    // Size defaults to 0, and entries with an empty name are skipped.
                    out.add(AuraLinkFile(name, base + s.optString("url"), s.optLong("size", 0)))
                }
            }
        } catch (e: Exception) { Log.e(TAG, "AuraLink fetch: ${e.message}") }
        finally { try { connection?.disconnect() } catch (_: Exception) {} }
        return out
    }

    /** Recursive nested tree from one /api/tree call. */
    fun fetchTree(server: AuraLinkServer): List<AuraNode> {
        val base = "http://${server.ip}:${server.port}"
        var connection: HttpURLConnection? = null
        try {
            connection = (URL("$base/api/tree").openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000; readTimeout = 6000
                setRequestProperty("Connection", "close")
            }
            // Any status other than 200 gives an empty list without reading the body.
            if (connection.responseCode != 200) return emptyList()
            val json = JSONObject(connection.inputStream.bufferedReader().readText())
            val folders = json.optJSONArray("folders") ?: return emptyList()
            return (0 until folders.length()).map {
                val f = folders.getJSONObject(it)
                AuraNode(f.optString("name"), isFolder = true, children = parseChildren(f, base))
            }
        } catch (e: Exception) { Log.e(TAG, "AuraLink tree: ${e.message}"); return emptyList() }
        finally { try { connection?.disconnect() } catch (_: Exception) {} }
    }
    /**
     * Lists a node's "dirs" before its "files" and recurses into each dir, so the depth follows
     * the JSON nesting. Dirs are kept even with an empty name, while nameless files are skipped.
     */
    private fun parseChildren(node: JSONObject, base: String): List<AuraNode> {
        val out = mutableListOf<AuraNode>()
        node.optJSONArray("dirs")?.let {
            for (i in 0 until it.length()) {
                val d = it.getJSONObject(i)
                out.add(AuraNode(d.optString("name"), isFolder = true, children = parseChildren(d, base)))
            }
        }
        node.optJSONArray("files")?.let {
            for (i in 0 until it.length()) {
                val s = it.getJSONObject(i); val n = s.optString("name"); if (n.isEmpty()) continue
                out.add(AuraNode(n, isFolder = false, url = base + s.optString("url"), size = s.optLong("size", 0)))
            }
        }
        return out
    }
    /** Flat files → one-level tree. */
    fun filesAsTree(files: List<AuraLinkFile>): List<AuraNode> =
        files.map { AuraNode(it.name, isFolder = false, url = it.url, size = it.size) }
}
