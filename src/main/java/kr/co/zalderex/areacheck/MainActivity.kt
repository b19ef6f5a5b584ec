/*
 * Fetches a device's measure.db over the phone's own network, remembers each fetched device in
 * Store and lists the measurements of one device. onCreate builds a single scrolling column of
 * views, installs the network hook, then shows the saved devices and the last device's list.
 * fetch, findDevices and showList do their network or file work on a plain Thread and touch views
 * only inside runOnUiThread. Every step reports through the one status line via say, so each new
 * message replaces the last. Rows lead onward: a found device fetches from it, a saved device
 * shows its list, and a measurement opens DetailActivity.
 */
package kr.co.zalderex.areacheck

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.Inet4Address
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 장비에서 측정 기록(measure.db)을 받고, 받아 둔 장비와 그 측정 목록을 보여 준다.
 * 위에서부터 IP 줄, 장비 찾기, 상태 줄, 찾은 장비, 받아 둔 장비, 측정 목록 순이다.
 */
class MainActivity : Activity() {

    /**
     * Holds the saved devices, the last used IP and the file each device's database is written to.
     * It is created first in onCreate because the IP field and the lists read it.
     */
    private lateinit var store: Store
    private lateinit var ipEdit: EditText
    private lateinit var status: TextView
    private lateinit var foundBox: LinearLayout
    private lateinit var savedBox: LinearLayout
    private lateinit var listHead: TextView
    private lateinit var listBox: LinearLayout
    /** 화면이 닫히면 true — 돌고 있는 스캔이 멈춘다. */
    @Volatile private var closed = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        store = Store(this)
        // Runs before any view exists, so DeviceLink.netFor is already set when the first fetch or
        // scan can start.
        useOwnNetwork()
        val pad = Ui.dp(this, 12)
        val root = Ui.col(this).apply { setPadding(pad, pad, pad, pad) }

        // Prefilled from the last IP that Store kept, so a repeat fetch needs only the button.
        ipEdit = EditText(this).apply { setText(store.lastIp); hint = "660 의 IP"; setSingleLine() }
        val fetchBtn = Button(this).apply { text = "받기"; setOnClickListener { fetch(ipEdit.text.toString().trim()) } }
        root.addView(Ui.row(this).apply { addView(ipEdit, Ui.weight()); addView(fetchBtn, Ui.wrap()) }, Ui.matchW())
        root.addView(Button(this).apply { text = "장비 찾기"; setOnClickListener { findDevices() } }, Ui.matchW())
        status = Ui.text(this, "", 14f, Ui.SUB)
        foundBox = Ui.col(this)
        savedBox = Ui.col(this)
        listHead = Ui.text(this, "", 17f, bold = true).apply { setPadding(0, pad, 0, pad / 2) }
        listBox = Ui.col(this)
        root.addView(status, Ui.matchW())
        root.addView(foundBox, Ui.matchW())
        root.addView(Ui.text(this, "받아 둔 장비", 17f, bold = true).apply { setPadding(0, pad, 0, pad / 2) }, Ui.matchW())
        root.addView(savedBox, Ui.matchW())
        root.addView(listHead, Ui.matchW())
        root.addView(listBox, Ui.matchW())
        setContentView(ScrollView(this).apply { addView(root) })

        showSaved()
        // 마지막으로 쓴 장비의 목록을 바로 연다
        store.last()?.let { showList(it) }
    }

    /**
     * Set before super so that a scan still running on its thread sees the stop check turn true.
     */
    override fun onDestroy() { closed = true; super.onDestroy() }

    /** 660 주소가 든 폰의 망(Wi-Fi)으로 잇게 한다 — 그 망에 인터넷이 없어도 SSH 가 그리로 간다. */
    private fun useOwnNetwork() {
        // With no ConnectivityManager the hook is never set, and DeviceLink keeps whatever it does
        // without it.
        val cm = applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        DeviceLink.netFor = { ip ->
            cm.allNetworks.firstOrNull { n ->
                cm.getLinkProperties(n)?.linkAddresses.orEmpty().any {
                    // An address with no host string is compared as an empty string rather than
                    // skipped with an error.
                    it.address is Inet4Address && DeviceLink.sameNet(it.address.hostAddress ?: "", ip, it.prefixLength)
                }
            }?.socketFactory
        }
    }

    private fun say(text: String, color: Int = Ui.SUB) {
        status.text = text
        status.setTextColor(color)
    }

    /** 망 진단 → 받기(진행 표시) → 기록 → 그 장비의 목록. 실패는 단계별 글로 보여 준다. */
    private fun fetch(ip: String) {
        // precheck returns a refusal message, or null when the address may be tried. Only a
        // refusal stops here, before any thread starts.
        DeviceLink.precheck(ip)?.let { say(it, Ui.WARN); return }
        say("$ip 에 잇는 중 …")
        Thread {
            try {
                // The progress callback comes from the worker thread and is posted to the UI.
                // Sizes use integer KB, so 1536 of 4096 bytes reads "1 / 4 KB".
                val r = DeviceLink.fetch(ip, store::dbFileFor) { got, total ->
                    runOnUiThread { say("받는 중 … ${got / 1024} / ${total / 1024} KB") }
                }
                // Remembered before the UI update so that store.last() below returns this device.
                store.remember(r)
                runOnUiThread {
                    // Falls back to the typed IP when the device reported no serial number; the
                    // fetch note goes on a second line only if it is non-empty.
                    say("${r.info.sn.ifEmpty { ip }} 에서 ${r.size / 1024} KB 받았습니다" +
                        if (r.note.isNotEmpty()) "\n${r.note}" else "", Ui.INK)
                    showSaved()
                    store.last()?.let { showList(it) }
                }
            } catch (e: Exception) {
                // A LinkException already carries a message for the user; any other exception is
                // turned into words by DeviceLink.why.
                val m = if (e is LinkException) e.message.orEmpty() else DeviceLink.why(e)
                runOnUiThread { say(m, Ui.WARN) }
            }
        }.start()
    }

    /** 폰이 붙은 /24 망들을 훑어 660 을 찾는다. 찾은 장비를 누르면 그 장비에서 받는다. */
    private fun findDevices() {
        // Each prefix is a pair whose first part is the network prefix that is shown with ".*". An
        // empty list means there is nothing to scan.
        val prefixes = DeviceLink.localPrefixes()
        if (prefixes.isEmpty()) { say("찾아볼 Wi-Fi 망이 없습니다. 660 의 Wi-Fi 에 먼저 붙으세요.", Ui.WARN); return }
        // Clears the rows of a previous scan, so only this scan's finds are counted at the end.
        foundBox.removeAllViews()
        say("장비 찾는 중 … ${prefixes.joinToString { it.first + ".*" }}")
        Thread {
            // Arguments in order: progress (done of total), one call per device found, and a stop
            // check that reads closed.
            DeviceLink.scan(prefixes, { done, total ->
                runOnUiThread { say("장비 찾는 중 … $done / $total") }
            }, { d -> runOnUiThread { foundBox.addView(deviceRow(d), Ui.matchW()) } }, { closed })
            runOnUiThread {
                // The result is counted from the rows foundBox holds when this runs, not from a
                // separate counter.
                val n = foundBox.childCount
                say(if (n == 0) "660 을 찾지 못했습니다" else "660 ${n}대를 찾았습니다 — 눌러서 받으세요", Ui.INK)
            }
        }.start()
    }

    /** 장비 한 줄 — 굵은 제목과 작은 설명, 누르면 [click]. */
    private fun entry(title: String, sub: String, click: () -> Unit): View = Ui.col(this).apply {
        setPadding(0, Ui.dp(context, 6), 0, Ui.dp(context, 6))
        addView(Ui.text(context, title, 16f, bold = true))
        addView(Ui.text(context, sub, 13f, Ui.SUB))
        setOnClickListener { click() }
    }

    private fun deviceRow(d: DeviceInfo): View {
        // A negative dbSize means the device has no record file; otherwise the size is shown in
        // whole KB.
        val db = if (d.dbSize < 0) "기록 없음" else "기록 ${d.dbSize / 1024} KB"
        return entry("${d.sn.ifEmpty { "일련번호 없음" }}   ${d.ip}", "버전 ${d.ver.ifEmpty { "-" }} · $db") {
            // Writes the IP into the field first, so it is visible and matches the fetch it
            // starts.
            ipEdit.setText(d.ip); fetch(d.ip)
        }
    }

    private fun showSaved() {
        // Rebuilt from scratch on every call, so calling it after each fetch never duplicates
        // rows.
        savedBox.removeAllViews()
        val all = store.all()
        if (all.isEmpty()) savedBox.addView(Ui.text(this, "아직 받은 장비가 없습니다", 14f, Ui.SUB))
        // Times are formatted in the phone's time zone with the Korean locale.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA)
        for (s in all) savedBox.addView(entry("${s.label}   ${s.ip}",
            "받은 때 ${fmt.format(Date(s.fetchedAt))} · 버전 ${s.ver.ifEmpty { "-" }}" +
                if (s.note.isNotEmpty()) "\n${s.note}" else "") { showList(s) }, Ui.matchW())
    }

    /** 받아 둔 장비의 측정 목록 — 최근 측정이 먼저, 목록에 없는 측정은 뒤에. */
    private fun showList(s: Store.Saved) {
        // The heading changes at once, while the rows arrive later from the reading thread.
        listHead.text = "${s.label} 측정 기록"
        listBox.removeAllViews()
        Thread {
            // Catches any failure of the read, including a file that is not a database, so the
            // thread never crashes.
            val r = runCatching { MeasureDb.read(s.db) }
            runOnUiThread {
                // Shows the exception's own message, or the wording from DeviceLink.why when it
                // has none.
                r.onFailure { listBox.addView(Ui.text(this, it.message ?: DeviceLink.why(it), 15f, Ui.WARN)) }
                r.onSuccess { res ->
                    val all = res.measures + res.orphans
                    // An empty list still gets a line, so the section never looks unfinished.
                    if (all.isEmpty()) listBox.addView(Ui.text(this, "측정 기록이 없습니다", 15f, Ui.SUB))
                    for (m in all) listBox.addView(measureRow(s, m), Ui.matchW().apply { bottomMargin = Ui.dp(this@MainActivity, 6) })
                }
            }
        }.start()
    }

    private fun measureRow(s: Store.Saved, m: Measure): View = Ui.col(this).apply {
        // The background colour tells area records from distance records.
        setBackgroundColor(if (m.isArea) Ui.AREA_BG else Ui.DIST_BG)
        val p = Ui.dp(context, 8)
        setPadding(p, p, p, p)
        addView(Ui.text(context, "${m.kind}   ${m.day}  ${m.time}", 15f, bold = true))
        addView(Ui.text(context, "${m.summary()}   · 점 ${m.pts.size}개", 15f, Ui.ACCENT))
        setOnClickListener {
            // DetailActivity reopens the record from these four extras: db path, fname, orphan
            // flag and device label.
            startActivity(Intent(context, DetailActivity::class.java)
                .putExtra(DetailActivity.EXTRA_DB, s.db.path)
                .putExtra(DetailActivity.EXTRA_FNAME, m.fname)
                .putExtra(DetailActivity.EXTRA_ORPHAN, m.isOrphan)
                .putExtra(DetailActivity.EXTRA_DEVICE, s.label))
        }
    }
}
