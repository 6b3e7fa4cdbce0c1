// Docker engine stand-in: an in-memory Docker daemon, used because no Docker daemon can run on these
// machines. It runs no process: a started container is a record, its log says what the engine did.
package dockerstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.Executors

private val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64" else "amd64"

class DockerEngineStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newFixedThreadPool(4)
    private val imgs = LinkedHashMap<String, ImageRecord>()
    private val cons = LinkedHashMap<String, ContainerRecord>()
    private val pushed = LinkedHashSet<String>()
    private var seq = 0
    private var nextPort = 32767

    val port: Int get() = server.address.port
    val images: List<ImageRecord> get() = synchronized(this) { imgs.values.toList() }
    val containers: List<ContainerRecord> get() = synchronized(this) { cons.values.toList() }
    val registry: Set<String> get() = synchronized(this) { pushed.toSet() }

    fun start() = apply { server.executor = pool; server.createContext("/", ::serve); server.start() }
    fun stop() { server.stop(0); pool.shutdownNow() }

    private fun serve(ex: HttpExchange) = try {
        val body = ex.requestBody.readBytes()
        val q = (ex.requestURI.rawQuery ?: "").split('&').map { it.split('=', limit = 2).map { s -> URLDecoder.decode(s, "UTF-8") } }
            .groupBy({ it[0] }, { it.getOrElse(1) { "" } })
        val path = ex.requestURI.path.replace(Regex("^/v[0-9.]+/"), "/")
        val r = try { synchronized(this) { route(ex.requestMethod, path, q, body) } } catch (e: Exception) { err(500, "$e") }
        ex.responseHeaders.apply {
            add("Api-Version", "1.41"); add("Docker-Experimental", "false"); add("OSType", "linux"); add("Content-Type", r.type)
            r.header?.let { add(it.first, it.second) }
        }
        val data = r.body.takeIf { it.isNotEmpty() && ex.requestMethod != "HEAD" && r.code != 204 }
        ex.sendResponseHeaders(r.code, data?.size?.toLong() ?: -1)
        data?.let(ex.responseBody::write)
    } finally { ex.close() }

    private fun route(m: String, p: String, q: Q, body: ByteArray): Reply = when {
        p == "/_ping" -> Reply(200, "OK".toByteArray(), "text/plain; charset=utf-8")
        p == "/version" -> json(mapOf("Version" to "20.10-stub", "ApiVersion" to "1.41", "MinAPIVersion" to "1.12", "Os" to "linux", "Arch" to arch))
        p == "/info" -> json(mapOf("Containers" to cons.size, "Images" to imgs.size, "ServerVersion" to "20.10-stub", "OSType" to "linux",
            "OperatingSystem" to "Docker engine stand-in", "Architecture" to arch, "IndexServerAddress" to "https://index.docker.io/v1/"))
        p == "/images/json" -> json(imgs.values.map {
            mapOf("Id" to it.id, "RepoTags" to it.tags, "Created" to it.created, "Size" to it.size, "Labels" to null, "Containers" to -1)
        })
        p == "/images/create" -> pull(q)
        // Searches only the tags pushed to this server, matching the term as a plain substring.
        // Docker Engine instead forwards a search to a registry such as Docker Hub.
        p == "/images/search" -> json(pushed.map { it.substringBeforeLast(':') }.distinct().filter { q.one("term").orEmpty() in it }
            .take(q.one("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: 25)
            .map { mapOf("name" to it, "description" to "", "star_count" to 0, "is_official" to false, "is_automated" to false) })
        p == "/build" -> build(q, body)
        p.startsWith("/images/") -> p.removePrefix("/images/")
            .let { imageOp(m, if (m == "DELETE") it else it.substringBeforeLast('/'), it.substringAfterLast('/'), q) }
        p == "/containers/create" -> create(q, body)
        // Only the all flag is read. Filters and the other list parameters are ignored, unlike
        // Docker Engine.
        p == "/containers/json" -> json(cons.values.filter { q.flag("all") || it.state == "running" }.map(::summary))
        p.startsWith("/containers/") -> p.split('/').let { containerOp("$m ${it.getOrElse(3) { "" }}", it[2], q) }
        else -> err(404, "page not found")
    }

    // ---- images ----

    private fun findImage(name: String) = imgs.values.firstOrNull { ref(name) in it.tags }
        ?: imgs.values.singleOrNull { name.isNotEmpty() && it.id.startsWith("sha256:" + name.removePrefix("sha256:")) }

    private fun newImage(tags: List<String>, args: Map<String, String> = mapOf(), files: List<FileEntry> = listOf(), from: String? = null,
                         cmd: List<String>? = null) =
        ImageRecord("sha256:" + hex(32), listOf(), args, files, from, cmd).also { imgs[it.id] = it; tags.forEach { t -> tag(it.id, t) } }

    private fun tag(id: String, t: String) { // a tag names one image: tagging moves it
        imgs.replaceAll { _, i -> i.copy(tags = i.tags - t) }
        imgs[id] = imgs.getValue(id).let { it.copy(tags = it.tags + t) }
    }

    private fun imageOp(m: String, name: String, action: String, q: Q): Reply {
        if (m == "POST" && action == "push") return push(tagged(name, q.one("tag")))
        val img = findImage(name) ?: return err(404, "No such image: $name")
        return when (if (m == "DELETE") m else "$m $action") {
            "GET json" -> json(mapOf("Id" to img.id, "RepoTags" to img.tags, "Created" to iso(img.created), "Size" to img.size,
                "Architecture" to arch, "Os" to "linux", "Config" to mapOf("Cmd" to img.cmd, "Env" to listOf<String>())))
            "POST tag" -> Reply(201).also { tag(img.id, tagged(q.one("repo").orEmpty(), q.one("tag"))) }
            "DELETE" -> removeImage(img, name, q.flag("force"))
            else -> err(404, "page not found")
        }
    }

    /** Removing a tag removes only that tag; the image goes with its last tag (or when named by id). */
    private fun removeImage(img: ImageRecord, name: String, force: Boolean): Reply {
        val untag = ref(name).takeIf { it in img.tags }?.let(::listOf) ?: img.tags
        val left = img.tags - untag.toSet()
        val user = cons.values.firstOrNull { it.imageId == img.id }
        if (left.isEmpty() && user != null && !force) return err(409, "conflict: container ${short(user.id)} uses image $name")
        if (left.isEmpty()) imgs.remove(img.id) else imgs[img.id] = img.copy(tags = left)
        return json(untag.map { mapOf("Untagged" to it) } + listOfNotNull(mapOf("Deleted" to img.id).takeIf { left.isEmpty() }))
    }

    /**
     * Never contacts a registry. Any name not held locally becomes a new, empty image with a
     * random id, where Docker Engine fails for an image the registry does not have.
     */
    private fun pull(q: Q): Reply {
        val t = tagged(q.one("fromImage") ?: return err(400, "fromImage is required"), q.one("tag"))
        val repo = t.substringBeforeLast(':')
        val had = imgs.values.any { t in it.tags }
        if (!had) newImage(listOf(t))
        return stream(obj("status" to "Pulling from " + (if ('/' in repo) repo else "library/$repo"), "id" to t.substringAfterLast(':')),
            obj("status" to "Digest: sha256:" + hex(32)), obj("status" to "Status: " + (if (had) "Image is up to date" else "Downloaded newer image") + " for $t"))
    }

    private fun push(t: String): Reply {
        val head = obj("status" to "The push refers to repository [${t.substringBeforeLast(':')}]")
        if (imgs.values.none { t in it.tags }) "An image does not exist locally with the tag: $t".let {
            return stream(head, obj("errorDetail" to obj("message" to it), "error" to it))
        }
        pushed += t
        return stream(head, obj("status" to "${t.substringAfterLast(':')}: digest: sha256:${hex(32)} size: 528"))
    }

    /** Builds from the context tar: each COPY or ADD places its sources in the image, CMD is kept; the rest is only echoed. */
    private fun build(q: Q, body: ByteArray): Reply {
        val context = readTar(body)
        val want = q.one("dockerfile")?.ifEmpty { null } ?: "Dockerfile" // matched as given, else by file name
        val df = context.firstOrNull { it.name == want.removePrefix("./") }
            ?: context.firstOrNull { !it.isDirectory && it.name.substringAfterLast('/') == want.substringAfterLast('/') }
            ?: return err(500, "Cannot locate specified Dockerfile: $want")
        val steps = String(df.bytes).replace(Regex("\\\\\r?\n"), " ").lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        // Only the first FROM is recorded, so a multi-stage Dockerfile is not built stage by stage
        // as Docker builds it.
        val from = steps.firstOrNull { it.startsWith("FROM ", true) }?.split(Regex("\\s+"))?.get(1) ?: return err(400, "Dockerfile has no FROM")
        val args = q.one("buildargs")?.let { Json.parseToJsonElement(it).jsonObject }.orEmpty()
            .mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }.toMap()
        val tags = q["t"].orEmpty().filter { it.isNotEmpty() }.map(::ref)
        val files = LinkedHashMap<String, FileEntry>()
        var cmd: List<String>? = null
        // Only COPY, ADD and CMD change the image. RUN and every other instruction are echoed as
        // steps but never executed, and ADD neither fetches URLs nor unpacks archives as it does
        // in Docker.
        for ((op, rest) in steps.map { it.split(Regex("\\s+"), 2).let { w -> w[0].uppercase() to w.getOrElse(1) { "" } } }) {
            if (op == "CMD") cmd = if (rest.startsWith("[")) Json.parseToJsonElement(rest).jsonArray.map { it.jsonPrimitive.content } else listOf("/bin/sh", "-c", rest)
            if (op != "COPY" && op != "ADD") continue
            val words = rest.split(Regex("\\s+")).filter { !it.startsWith("--") }
            val to = clean(words.last())
            for (src in words.dropLast(1)) {
                val p = clean(src)
                val under = context.under(p).ifEmpty { return err(500, "COPY failed: file not found in build context: stat $src: file does not exist") }
                val file = under.singleOrNull { it.name == p && !it.isDirectory }
                for (f in under) {
                    val name = when { // a directory's contents go to the destination; a file goes into one ending in "/" or taking several sources
                        file == null -> f.name.removePrefix(p).trimStart('/')
                        words.last().endsWith("/") || words.size > 2 -> p.substringAfterLast('/')
                        else -> ""
                    }.let { listOf(to, it).filter(String::isNotEmpty).joinToString("/") }
                    if (name.isNotEmpty()) files[name] = f.copy(name = name)
                }
            }
        }
        val img = newImage(tags, args, files.values.toList(), from, cmd)
        return stream(*(steps.mapIndexed { i, s -> obj("stream" to "Step ${i + 1}/${steps.size} : $s\n") } + obj("aux" to obj("ID" to img.id)) +
            obj("stream" to "Successfully built ${short(img.id)}\n") + tags.map { obj("stream" to "Successfully tagged $it\n") }).toTypedArray())
    }

    // ---- containers ----

    /** Full id, name, or unique id prefix. */
    private fun findContainer(id: String) = cons[id] ?: cons.values.firstOrNull { it.name == id.removePrefix("/") }
        ?: cons.values.singleOrNull { id.isNotEmpty() && it.id.startsWith(id) }

    private fun create(q: Q, body: ByteArray): Reply {
        val cfg = Json.parseToJsonElement(String(body).ifBlank { "{}" }).jsonObject
        val image = (cfg["Image"] as? JsonPrimitive)?.contentOrNull ?: return err(400, "Config has no Image")
        val img = findImage(image) ?: return err(404, "No such image: $image")
        // Containers without a name get stub_N names instead of the adjective_name pairs Docker
        // generates.
        val name = q.one("name")?.removePrefix("/")?.ifEmpty { null } ?: generateSequence { "stub_${++seq}" }.first { findContainer(it) == null }
        if (cons.values.any { it.name == name }) return err(409, "Conflict: the name \"/$name\" is in use")
        val cmd = (cfg["Cmd"] as? JsonArray)?.map { it.jsonPrimitive.content }?.ifEmpty { null } ?: img.cmd.orEmpty()
        // A binding without a host port gets the next number counting up from 32768 at create
        // time. Docker Engine picks a free host port only when the container starts.
        val ports = ((cfg["HostConfig"] as? JsonObject)?.get("PortBindings") as? JsonObject).orEmpty().mapValues { (_, v) ->
            ((v as? JsonArray)?.firstOrNull() as? JsonObject)?.get("HostPort")?.jsonPrimitive?.content?.toIntOrNull() ?: ++nextPort
        }
        val c = ContainerRecord(hex(32), name, image, img.id, cmd, "created", ports, listOf())
        cons[c.id] = c
        return json(mapOf("Id" to c.id, "Warnings" to listOf<String>()), 201)
    }

    private fun containerOp(key: String, id: String, q: Q): Reply {
        val c = findContainer(id) ?: return err(404, "No such container: $id")
        fun set(state: String, vararg log: String) = Reply(204)
            .also { cons[c.id] = c.copy(state = state, log = c.log + log, startedAt = if (state == "running") now() else c.startedAt) }
        // No process runs. start only records the state and log lines, wait answers status 0 at
        // once, and kill leaves exit code 0 where Docker reports the signal's code.
        return when (key) {
            "POST start" -> if (c.state == "running") Reply(204) else set("running", "Started container ${c.name} from image ${c.image}",
                "Command: " + c.command.joinToString(" ").ifEmpty { "(image default)" })
            "POST stop", "POST kill" -> set("exited", (if (key == "POST stop") "Stopped" else "Killed") + " container ${c.name}")
            "POST wait" -> json(mapOf("StatusCode" to 0))
            "DELETE " -> if (c.state == "running" && !q.flag("force")) err(409, "container ${c.name} is running: stop it or force")
                else Reply(204).also { cons.remove(c.id) }
            "GET json" -> json(inspect(c))
            "GET logs" -> Reply(200, ByteArrayOutputStream().apply { // multiplexed: [1,0,0,0, big-endian size] then the line
                c.log.map { "$it\n".toByteArray() }.forEach { write(byteArrayOf(1, 0, 0, 0)); write(ByteBuffer.allocate(4).putInt(it.size).array()); write(it) }
            }.toByteArray(), "application/vnd.docker.raw-stream")
            "GET archive", "HEAD archive" -> archive(c, q.one("path") ?: "/")
            else -> err(404, "page not found")
        }
    }

    private fun ports(c: ContainerRecord, ip: String) = c.ports.mapValues { listOf(mapOf("HostIp" to ip, "HostPort" to "${it.value}")) }

    private fun summary(c: ContainerRecord) = mapOf("Id" to c.id, "Names" to listOf("/${c.name}"), "Image" to c.image, "ImageID" to c.imageId,
        "Command" to c.command.joinToString(" "), "Created" to c.created, "State" to c.state, "Labels" to mapOf<String, String>(),
        "Status" to when (c.state) { "running" -> "Up ${now() - c.startedAt} seconds"; "exited" -> "Exited (0)"; else -> "Created" },
        "Ports" to c.ports.map { (k, v) -> mapOf("IP" to "0.0.0.0", "PrivatePort" to k.substringBefore('/').toInt(), "PublicPort" to v, "Type" to k.substringAfter('/', "tcp")) })

    private fun inspect(c: ContainerRecord) = mapOf("Id" to c.id, "Name" to "/${c.name}", "Created" to iso(c.created), "Image" to c.imageId,
        "State" to mapOf("Status" to c.state, "Running" to (c.state == "running"), "ExitCode" to 0, "Pid" to 0, "StartedAt" to iso(c.startedAt)),
        "Config" to mapOf("Image" to c.image, "Cmd" to c.command, "Tty" to false, "Env" to listOf<String>(), "Labels" to mapOf<String, String>()),
        "HostConfig" to mapOf("PortBindings" to ports(c, ""), "NetworkMode" to "default"),
        "NetworkSettings" to mapOf("Ports" to ports(c, "0.0.0.0")), "Mounts" to listOf<Any>())

    /** `docker cp` from a container: its image's files under [path], named from the path's last part on. */
    private fun archive(c: ContainerRecord, path: String): Reply {
        val p = clean(path)
        // Files are read from the image record's COPY entries rather than from a container
        // filesystem.
        val under = imgs[c.imageId]?.files.orEmpty().under(p)
        if (p.isNotEmpty() && under.isEmpty()) return err(404, "Could not find the file $path in container ${c.id}")
        val self = under.firstOrNull { it.name == p }
        val entries = listOfNotNull(FileEntry(p, ByteArray(0), true).takeIf { self == null && p.isNotEmpty() }) + under
        val parent = p.substringBeforeLast('/', "").let { if (it.isEmpty()) it else "$it/" }
        val stat = obj("name" to p.substringAfterLast('/').ifEmpty { "/" }, "size" to (self?.bytes?.size ?: 0),
            "mode" to if (self?.isDirectory != false) 0x80000000L or 493 else 420, "mtime" to iso(c.created), "linkTarget" to "")
        return Reply(200, writeTar(entries.map { it.copy(name = it.name.removePrefix(parent)) }), "application/x-tar",
            "X-Docker-Container-Path-Stat" to Base64.getEncoder().encodeToString("$stat".toByteArray()))
    }
}

fun main(args: Array<String>) {
    val stub = DockerEngineStub(args.firstOrNull()?.toInt() ?: 23750).start()
    println("Docker engine stand-in listening on 127.0.0.1:${stub.port}")
    Thread.currentThread().join()
}
