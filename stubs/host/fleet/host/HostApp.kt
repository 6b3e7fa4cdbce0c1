// Stand-in for the host editor itself: one window, two hosts on this machine, the event loop, the
// lists the start program prints, and the screen that a render records. Plain and headless.
package fleet.host

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Host
import fleet.frontend.layout.WindowEntity
import fleet.kernel.changeNow
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import noria.impl.Node
import noria.impl.Slots
import noria.impl.UiScope
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.NoriaContext
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

/** The host's one event-loop thread; [pending] counts the tasks queued or running on it. */
object Loop : Executor {
  val pending = AtomicInteger()
  private val thread = Executors.newSingleThreadExecutor { Thread(it, "event-loop").apply { isDaemon = true } }
  override fun execute(command: Runnable) {
    pending.incrementAndGet()
    thread.execute { try { command.run() } finally { pending.decrementAndGet() } }
  }
}

/** Something the window shows: a view tab, a text tab, a dialog, a popup panel. */
class Surface(val title: String, val render: NoriaContext.() -> Unit) {
  val result = CompletableDeferred<Boolean>()
}

object HostApp {
  val dispatcher = Loop.asCoroutineDispatcher()
  lateinit var pluginScope: PluginScope
  lateinit var contributions: ContributionScope
  lateinit var window: WindowEntity
  lateinit var workspaceRoot: Path
  lateinit var settingsDir: Path
  val entityTypes = mutableListOf<EntityType<*>>()
  val environment: MutableMap<String, String> = HashMap(System.getenv())

  val tabs = mutableListOf<Surface>()
  var currentTab = -1
  val dialogs = mutableListOf<Surface>()
  val popups = mutableListOf<Surface>()
  val fileDialogs = mutableListOf<Pair<Surface, fleet.frontend.fsd.FileDialog>>()

  val notifications = mutableListOf<String>()
  val progress = mutableListOf<String>()
  val clipboard = mutableListOf<String>()
  val forwardedPorts = mutableListOf<String>()
  val fusEvents = mutableListOf<String>()
  val reportedActions = mutableListOf<String>()
  val logLines = mutableListOf<String>()

  fun log(line: String) = synchronized(logLines) { logLines += line }

  /** Creates the two hosts, the window and the workspace, then loads the plugin. */
  fun boot(plugin: Plugin<*>, root: Path, settings: Path? = null) {
    if (::pluginScope.isInitialized) pluginScope.cancel()
    Db.reset(); Slots.cells.clear()
    listOf(tabs, dialogs, popups, notifications, progress, clipboard, forwardedPorts, fusEvents, reportedActions, logLines).forEach { (it as MutableList<*>).clear() }
    currentTab = -1
    workspaceRoot = root.toAbsolutePath()
    settingsDir = settings ?: Files.createTempDirectory("host-settings")
    Host.reset()
    pluginScope = PluginScope(SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, e ->
      log("saga failed: $e"); System.err.println("saga failed: $e")
    })
    contributions = ContributionScope()
    onLoop {
      window = changeNow { new(WindowEntity) }
      changeNow { new(SharedWorkspaceRootEntity) { it[SharedWorkspaceRootEntity.dirAddressAttr] = Host.workspace.address(workspaceRoot.toString()) } }
      entityTypes.clear()
      entityTypes += loadEntityTypes()
      with(plugin) { contributions.load(pluginScope) }
    }
  }

  private fun loadEntityTypes(): List<EntityType<*>> =
    javaClass.classLoader.getResources("META-INF/services/${EntityTypeProvider::class.java.name}").toList()
      .flatMap { it.readText().lines().map(String::trim).filter { l -> l.isNotEmpty() && !l.startsWith("#") } }
      .flatMap { (Class.forName(it).getField("INSTANCE").get(null) as EntityTypeProvider).getEntityTypes() }

  fun <T> onLoop(f: suspend () -> T): T = runBlocking { withContext(dispatcher) { f() } }

  /** Waits until the event loop has had nothing to do for a while. */
  fun awaitIdle(quietMs: Long = 300, maxMs: Long = 15000) {
    val end = System.currentTimeMillis() + maxMs
    var quietSince = System.currentTimeMillis()
    while (System.currentTimeMillis() < end) {
      Thread.sleep(20)
      if (Loop.pending.get() > 0) quietSince = System.currentTimeMillis()
      else if (System.currentTimeMillis() - quietSince >= quietMs) return
    }
  }

  val rootContext get() = ActionContext()

  fun perform(context: ActionContext, trigger: Any) {
    when (trigger) {
      CommonTrigger.ConfirmDialog -> dialogs.lastOrNull()?.let { closeDialog(it, cancelled = false) }
      CommonTrigger.Cancel -> (popups.lastOrNull()?.also { popups.remove(it) }) ?: dialogs.lastOrNull()?.let { closeDialog(it, cancelled = true) }
      CommonTrigger.ClosePopup -> popups.clear()
      else -> log("trigger $trigger")
    }
  }

  fun closeDialog(dialog: Surface, cancelled: Boolean) {
    dialogs.remove(dialog)
    dialog.result.complete(cancelled)
  }

  fun openTab(surface: Surface) { tabs += surface; currentTab = tabs.lastIndex }

  /** Renders what the window shows now: the current tab, then dialogs and popups on top. */
  fun render(): Node = Node("window").also { root ->
    val scope = UiScope(root, rootContext)
    tabs.getOrNull(currentTab)?.let { t -> scope.child("tab", t.title, { t.render(this) }) }
    dialogs.toList().forEachIndexed { i, d -> scope.child("dialog", d.title, { d.render(this) }) }
    popups.toList().forEach { p -> scope.child("popup", p.title, { p.render(this) }) }
  }
}
