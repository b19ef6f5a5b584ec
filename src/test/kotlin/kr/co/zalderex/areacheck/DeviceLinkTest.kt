package kr.co.zalderex.areacheck

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Device660

@RunWith(RobolectricTestRunner::class)
class DeviceLinkTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * DeviceLink.port is shared state, so each test sets it again for its own server.
     */
    private fun device(dir: File) = Device660(dir).also { DeviceLink.port = it.port }

    /**
     * The !! makes the test fail when the block does not throw at all.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()!!.let {
        assertTrue(it.toString(), it is LinkException); it.message!!
    }

    @Test fun fetchStoresTheDevicesDatabaseAndRemembersIt() {
        val db = sampleDb(tmp.newFile())
        device(device660(tmp.newFolder(), db)).use {
            val store = Store(app)
            var got = 0L
            // got keeps the last byte count reported, which must end equal to the whole file's
            // length.
            store.remember(DeviceLink.fetch("127.0.0.1", store::dbFileFor) { n, _ -> got = n })
            val last = store.last()!!
            assertEquals(listOf("660A0123", "127.0.0.1", "4.2.1"), listOf(last.sn, last.ip, last.ver))
            assertArrayEquals(db.readBytes(), last.db.readBytes())
            assertEquals(db.length(), got)
            // The remembered md5 must be the lowercase hex MD5 of the served file.
            assertEquals(MessageDigest.getInstance("MD5").digest(db.readBytes()).joinToString("") { "%02x".format(it) }, last.md5)
            assertEquals("127.0.0.1", store.lastIp)
        }
    }

    @Test fun fetchGivesUpWhenTheFileKeepsChanging() {
        val dir = device660(tmp.newFolder(), null)
        // Each reader of /proc/self/stat sees its own process, so md5sum and cat never agree.
        Files.createSymbolicLink(File(dir, "userdata/datafile/db/measure.db").toPath(), Paths.get("/proc/self/stat"))
        val dest = File(tmp.root, "got/measure.db")
        device(dir).use {
            assertTrue(failure { DeviceLink.fetch("127.0.0.1", { dest }) }.startsWith("받은 파일이 장비의 것과 계속 다릅니다"))
        }
        // A failed fetch must leave neither the target file nor its ".part" file behind.
        assertFalse(dest.exists() || File(dest.path + ".part").exists())
    }

    @Test fun aDeviceThatIsNo660OrHasNoRecordsIsRefused() {
        device(tmp.newFolder()).use {
            // A folder without the device's files is refused as not a 660.
            assertEquals("127.0.0.1  660 장비가 아닙니다", failure { DeviceLink.fetch("127.0.0.1", { File(tmp.root, "x") }) })
        }
        device(device660(tmp.newFolder(), null)).use {
            assertTrue(failure { DeviceLink.fetch("127.0.0.1", { File(tmp.root, "x") }) }.startsWith("측정 기록 파일이 없습니다"))
        }
    }

    @Test fun diagnosisNamesTheStageThatFailed() {
        val lo = InetAddress.getByName("127.0.0.1")
        // Takes a free port and closes it at once, so nothing listens there and the link fails at
        // the network stage.
        DeviceLink.port = ServerSocket(0, 1, lo).use { it.localPort }
        assertTrue(failure { DeviceLink.tcpCheck("127.0.0.1") }.startsWith("[1단계 망] 127.0.0.1 는 있으나 SSH(22)가 닫혀 있습니다"))

        ServerSocket(0, 5, lo).use { ss ->
            thread(isDaemon = true) { runCatching { while (true) ss.accept().use { it.getOutputStream().write("HELLO\r\n".toByteArray()) } } }
            DeviceLink.port = ss.localPort
            assertTrue(failure { DeviceLink.open("127.0.0.1", 3000) }.startsWith("[2단계 SSH] 127.0.0.1 접속 실패"))
        }

        // Loopback is on no network of the phone, so precheck refuses it.
        assertTrue(DeviceLink.precheck("127.0.0.1")!!.contains("폰이 붙은 어느 망에도 없는 주소"))
        // With /16 only "10.0" is compared, so these match; with /24, "10.0.5" and "10.0.9"
        // differ.
        assertTrue(DeviceLink.sameNet("10.0.5.7", "10.0.9.3", 16))
        assertFalse(DeviceLink.sameNet("10.0.5.7", "10.0.9.3", 24))
        // Prefix 0 is expected to give false even for the same address.
        assertFalse(DeviceLink.sameNet("10.0.5.7", "10.0.5.7", 0))
        assertFalse(DeviceLink.sameNet("10.0.5.7", "10.0.5.8", 32))
    }

    @Test fun scanFindsTheDeviceAndNothingElse() {
        device(device660(tmp.newFolder(), sampleDb(tmp.newFile()))).use {
            val found = CopyOnWriteArrayList<DeviceInfo>()
            var total = 0
            // The pair's first part is the prefix to scan; total keeps the last total the progress
            // callback reported.
            DeviceLink.scan(listOf("127.0.0" to "127.0.0.254"), { _, t -> total = t }, { found += it })
            assertEquals(253, total)
            assertEquals(listOf("127.0.0.1" to "660A0123"), found.map { it.ip to it.sn })
            assertTrue(found.single().dbSize > 0)
        }
    }
}
