/*
 * Stand-in for the 660 surveying device: an SSH server (Apache MINA sshd) that takes the device's
 * password login and runs each exec command with /bin/sh. The device's files lie in a folder
 * (oem/usr/bin/app.conf, oem/usr/bin/RTK660v4, oem/usr/bin/rtk_ntrip,
 * userdata/datafile/db/measure.db): absolute paths under the folder's top-level names are moved
 * into it, so the device's own commands read those files and answer with their real output and
 * exit code.
 */
package stubs

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread
import kr.co.zalderex.areacheck.DeviceLink
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider

class Device660(val root: File, host: String = "127.0.0.1", port: Int = 0) : Closeable {

    private val server = SshServer.setUpDefaultServer().apply {
        this.host = host
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        passwordAuthenticator = PasswordAuthenticator { user, pass, _ -> user == DeviceLink.USER && pass == DeviceLink.PASS }
        commandFactory = CommandFactory { _, cmd -> Shell(inFolder(cmd)) }
        start()
    }

    val port: Int get() = server.port

    /** "/oem/…" → "<root>/oem/…" for each top-level name in the folder. */
    private fun inFolder(cmd: String): String {
        val names = root.list().orEmpty().joinToString("|") { Regex.escape(it) }
        if (names.isEmpty()) return cmd
        return cmd.replace(Regex("(?<![\\w./-])/($names)(?=/)")) { root.absolutePath + it.value }
    }

    override fun close() = server.stop(true)

    private class Shell(private val cmd: String) : Command {
        private lateinit var out: OutputStream
        private lateinit var err: OutputStream
        private lateinit var exit: ExitCallback
        private var process: Process? = null

        override fun setInputStream(i: InputStream) {}
        override fun setOutputStream(o: OutputStream) { out = o }
        override fun setErrorStream(e: OutputStream) { err = e }
        override fun setExitCallback(c: ExitCallback) { exit = c }
        override fun destroy(channel: ChannelSession) { process?.destroy() }

        override fun start(channel: ChannelSession, env: Environment) {
            thread {
                val code = try {
                    val p = ProcessBuilder("/bin/sh", "-c", cmd).start().also { process = it }
                    p.outputStream.close()
                    val e = thread { p.errorStream.copyTo(err); err.flush() }
                    p.inputStream.copyTo(out); out.flush()
                    e.join()
                    p.waitFor()
                } catch (x: Exception) { 1 }
                exit.onExit(code)
            }
        }
    }
}
