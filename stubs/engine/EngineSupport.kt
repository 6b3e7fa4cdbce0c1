// Docker engine stand-in: an in-memory Docker daemon, used because no Docker daemon can run on these
// machines. It runs no process: a started container is a record, its log says what the engine did.
package dockerstub

import kotlinx.serialization.json.*
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.security.SecureRandom
import java.time.Instant
import java.util.zip.GZIPInputStream

data class FileEntry(val name: String, val bytes: ByteArray, val isDirectory: Boolean)

data class ImageRecord(val id: String, val tags: List<String>, val buildArgs: Map<String, String> = mapOf(),
                       val files: List<FileEntry> = listOf(), val from: String? = null, val cmd: List<String>? = null,
                       val created: Long = now()) {
    val size get() = files.sumOf { it.bytes.size.toLong() }
}

/** [ports] maps a container port such as "80/tcp" to its published host port. */
data class ContainerRecord(val id: String, val name: String, val image: String, val imageId: String, val command: List<String>,
                           val state: String, val ports: Map<String, Int>, val log: List<String>, val created: Long = now(), val startedAt: Long = 0)

internal typealias Q = Map<String, List<String>>
internal fun Q.one(k: String) = this[k]?.firstOrNull()
internal fun Q.flag(k: String) = one(k) == "1" || one(k) == "true"

internal class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val header: Pair<String, String>? = null)
internal fun json(v: Any?, code: Int = 200) = Reply(code, j(v).toString().toByteArray())
internal fun err(code: Int, msg: String) = json(mapOf("message" to msg), code)
internal fun stream(vararg lines: JsonElement) = Reply(200, lines.joinToString("") { "$it\r\n" }.toByteArray())

/** Turns maps, lists, strings, numbers and booleans into JSON. */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { "${it.key}" to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive("$v")
}
internal fun obj(vararg p: Pair<String, Any?>) = j(mapOf(*p))

internal fun now() = System.currentTimeMillis() / 1000
internal fun iso(s: Long) = if (s == 0L) "0001-01-01T00:00:00Z" else Instant.ofEpochSecond(s).toString()
private val rnd = SecureRandom()
internal fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
internal fun short(id: String) = id.removePrefix("sha256:").take(12)

/** Image references as the engine keeps them: "alpine" is "alpine:latest"; docker.io/library/ is dropped. */
internal fun ref(name: String): String = name.removePrefix("docker.io/").removePrefix("library/").let { if (':' in it.substringAfterLast('/')) it else "$it:latest" }
internal fun tagged(name: String, tag: String?) = ref(if (tag.isNullOrEmpty()) name else "$name:$tag")

/** A path inside an image, without its leading and trailing slashes: "." and "/" are "". */
internal fun clean(path: String) = Path.of("/$path").normalize().toString().trim('/')
/** The entries at [path] (a cleaned one) and below it. */
internal fun List<FileEntry>.under(path: String) = filter { path.isEmpty() || it.name == path || it.name.startsWith("$path/") }

/** Reads a tar, gzip-compressed or not (ustar, with PAX long names). */
internal fun readTar(data: ByteArray): List<FileEntry> {
    // Only gzip is unpacked here; the Docker engine also accepts build contexts compressed with
    // bzip2 or xz.
    val b = if (data.size > 1 && data[0] == 0x1f.toByte() && data[1] == 0x8b.toByte()) GZIPInputStream(data.inputStream()).readBytes() else data
    val out = mutableListOf<FileEntry>()
    var pos = 0
    var longName: String? = null
    while (pos + 512 <= b.size && (pos until pos + 512).any { b[it] != 0.toByte() }) {
        fun str(off: Int, len: Int) = String(b, pos + off, len).substringBefore('\u0000')
        val size = str(124, 12).trim().ifEmpty { "0" }.toInt(8)
        val body = b.copyOfRange(pos + 512, pos + 512 + size)
        val type = b[pos + 156].toInt().toChar()
        val name = longName ?: listOf(if (str(257, 5) == "ustar") str(345, 155) else "", str(0, 100)).filter { it.isNotEmpty() }.joinToString("/")
        longName = null
        pos += 512 + (size + 511) / 512 * 512
        // Symlink and hard-link entries are dropped and GNU long names are not read, whereas the
        // Docker engine keeps symlinks and links in a build context and reads GNU long names.
        when (type) {
            'x' -> longName = String(body).lines().firstOrNull { " path=" in it }?.substringAfter(" path=")
            '0', '\u0000', '7', '5' -> out += FileEntry(name.removePrefix("./").trimEnd('/'), body, type == '5')
        }
    }
    return out.filter { it.name.isNotEmpty() && it.name != "." }
}

/** Writes entries as a ustar archive; directories get a trailing slash. */
internal fun writeTar(entries: List<FileEntry>, mtime: Long = now()) = ByteArrayOutputStream().apply {
    for (e in entries) {
        val h = ByteArray(512)
        fun put(off: Int, s: String) = s.toByteArray().copyInto(h, off)
        put(0, e.name + if (e.isDirectory) "/" else ""); put(100, "%07o".format(if (e.isDirectory) 493 else 420)); put(108, "0000000"); put(116, "0000000")
        put(124, "%011o".format(e.bytes.size)); put(136, "%011o".format(mtime)); put(156, if (e.isDirectory) "5" else "0")
        put(257, "ustar\u000000"); put(148, "        ")
        put(148, "%06o\u0000 ".format(h.sumOf { it.toInt() and 0xff }))
        write(h); write(e.bytes); write(ByteArray((512 - e.bytes.size % 512) % 512))
    }
    write(ByteArray(1024))
}.toByteArray()
