package kr.co.zalderex.areacheck

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Saved fetches. Each device has its own folder under files/devices:
 *
 *   files/devices/<SN or IP>/
 *     measure.db               ← the fetched database
 *     info.properties          ← serial, IP, version, fetch time, md5 and note of the fetch
 */
class Store(ctx: Context) {

    private val root = File(ctx.filesDir, "devices")
    private val prefs = ctx.getSharedPreferences("area_check", Context.MODE_PRIVATE)

    fun dbFileFor(info: DeviceInfo): File = File(File(root, keyOf(info)), "measure.db")

    /** Folder name for a device: its serial number, or its IP when the serial is empty, made file-name safe. */
    private fun keyOf(info: DeviceInfo): String {
        val raw = info.sn.ifEmpty { info.ip }
        return raw.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }

    var lastIp: String
        get() = prefs.getString("last_ip", "") ?: ""
        set(v) = prefs.edit().putString("last_ip", v).apply()

    var lastKey: String
        get() = prefs.getString("last_key", "") ?: ""
        set(v) = prefs.edit().putString("last_key", v).apply()

    /** Record everything about a successful fetch, and remember it as the last-used device. */
    fun remember(r: DeviceLink.Fetched) {
        // The folder is not created here. FileOutputStream throws if it does not already exist,
        // for example because measure.db was never written.
        val dir = File(root, keyOf(r.info))
        val p = Properties()
        p["sn"] = r.info.sn
        p["ip"] = r.info.ip
        p["ver"] = r.info.ver
        // Epoch milliseconds. all() sorts on this value, newest first.
        p["fetched"] = System.currentTimeMillis().toString()
        p["md5"] = r.md5
        p["note"] = r.note
        FileOutputStream(File(dir, "info.properties")).use { p.store(it, "660 area check") }
        lastIp = r.info.ip
        // Stores the folder name, because last() matches it against Saved.dir.name.
        lastKey = dir.name
    }

    class Saved(
        val dir: File,
        val sn: String,
        val ip: String,
        val ver: String,
        val fetchedAt: Long,
        val md5: String,
        val note: String
    ) {
        val db: File get() = File(dir, "measure.db")
        val label: String get() = sn.ifEmpty { ip }
    }

    /**
     * Only folders that hold a measure.db are listed. If the devices folder is missing,
     * listFiles() returns null and the result is empty.
     */
    fun all(): List<Saved> =
        (root.listFiles() ?: emptyArray())
            .filter { File(it, "measure.db").isFile }
            .map { dir ->
                val p = Properties()
                // If info.properties is missing or unreadable, the fields keep their defaults:
                // empty strings and fetchedAt 0, so that entry sorts last.
                runCatching { FileInputStream(File(dir, "info.properties")).use { p.load(it) } }
                Saved(
                    dir = dir,
                    sn = p.getProperty("sn", ""),
                    ip = p.getProperty("ip", ""),
                    ver = p.getProperty("ver", ""),
                    fetchedAt = p.getProperty("fetched", "0").toLongOrNull() ?: 0L,
                    md5 = p.getProperty("md5", ""),
                    note = p.getProperty("note", "")
                )
            }
            .sortedByDescending { it.fetchedAt }

    fun last(): Saved? {
        val all = all()
        // Falls back to the newest fetch when lastKey is empty or its folder no longer qualifies.
        return all.firstOrNull { it.dir.name == lastKey } ?: all.firstOrNull()
    }

    /**
     * Rescans the disk on every call.
     */
    fun byDir(name: String): Saved? = all().firstOrNull { it.dir.name == name }
}
