package fleet.docker.frontend.ssh

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.changeInLocation
import fleet.common.settings.querySettingsInLocation
import fleet.common.topology.Host
import fleet.docker.frontend.components.renderSimpleDialog
import fleet.frontend.icons.IconKey
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope
import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.frontend.ui.db.dbCell
import fleet.frontend.ui.db.durableState
import fleet.kernel.saga
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.readNonReactive
import noria.set
import noria.ui.components.textInputModel
import noria.ui.events.HandlerScope
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission

/**
 * Serialized into the connection history; equality covers all four fields, so removing or
 * re-adding an entry matches on host, user, key path and port together.
 */
@Serializable
data class SshConnectionSettings(
  val host: String,
  val user: String? = null,
  val identityKeyPath: String? = null,
  val port: Int? = null,
) {
  val username: String? get() = user
  val identityFile: File? get() = identityKeyPath?.let(::File)
  val presentation: String get() = "${user()}@$host" + (port?.let { ":$it" } ?: "")

  /** The user to connect as: the OS user when none is given. */
  fun user(): String = user ?: System.getProperty("user.name")
}

/** Checks that an SSH connection with [settings] can be made from [host]. */
class SshExecutor(val host: Host, val settings: SshConnectionSettings, val pluginScope: PluginScope, val window: WindowEntity) {
  sealed class TestConnectionError {
    abstract val message: String
    data class IdentityFileError(override val message: String) : TestConnectionError()
    data class GenericError(override val message: String) : TestConnectionError()

    /** The key file can be read by group or others; [fix] makes it owner-only, giving null or the error text. */
    data class TooOpenPermissions(val file: File) : TestConnectionError() {
      override val message get() = "Permissions of ${file.path} are too open: it must be readable by its owner only"
      suspend fun fix(): String? = runCatching {
        Files.setPosixFilePermissions(file.toPath(), setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
      }.exceptionOrNull()?.let { "Cannot change permissions of ${file.path}: ${it.message}" }
    }
  }

  /**
   * Gives null when the connection works. The key file is checked locally before ssh runs, so a
   * bad key gets its own error instead of ssh's output.
   */
  suspend fun checkConnection(): TestConnectionError? {
    val key = settings.identityFile
    if (key != null) {
      if (!key.isFile || !key.canRead()) return TestConnectionError.IdentityFileError("Cannot read the identity file ${key.path}")
      // Any GROUP_* or OTHERS_* permission counts, execute included, so a 0700 key passes and a
      // 0640 key does not.
      val open = Files.getPosixFilePermissions(key.toPath()).any { it.name.startsWith("GROUP") || it.name.startsWith("OTHERS") }
      if (open) return TestConnectionError.TooOpenPermissions(key)
    }
    // Runs `true` on the remote side, so only whether the login succeeds decides the result.
    val result = host.exec(sshCommand(settings, "true"))
    // Prefers ssh's stderr; when that is empty the exit code is reported, for example "ssh exited
    // with 255".
    return if (result.exitCode == 0) null else TestConnectionError.GenericError(result.stderr.trim().ifEmpty { "ssh exited with ${result.exitCode}" })
  }
}

/** The system ssh client in batch mode with the settings' port, user and key, running [command]. */
fun sshCommand(settings: SshConnectionSettings, vararg command: String): List<String> =
  listOf("ssh", "-o", "BatchMode=yes", "-o", "StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null", "-o", "ConnectTimeout=10") +
  (settings.port?.let { listOf("-p", it.toString()) } ?: emptyList()) +
  (settings.identityKeyPath?.let { listOf("-i", it) } ?: emptyList()) +
  listOf("${settings.user()}@${settings.host}") + command

fun ConnectionStatus.icon(): IconKey = if (this is ConnectionStatus.Ok) IconKeys.success else IconKeys.error
val ConnectionStatus.description: String
  get() = when (this) { is ConnectionStatus.Ok -> "Connected"; is ConnectionStatus.Error -> error.message }

/**
 * Kept in the user settings file; with nothing stored the history is empty.
 */
private val historyKey = SettingsKey("docker.ssh.history", DockerSSHConnectionHistory(), DockerSSHConnectionHistory.serializer())

/** The stored connections, oldest first. */
suspend fun getSshConnectionHistory(): DockerSSHConnectionHistory =
  SettingsFileLocation.User.querySettingsInLocation(historyKey) ?: DockerSSHConnectionHistory()

/** Stores the history without [settings]; gives it and the entry to select next. */
suspend fun removeConnection(history: DockerSSHConnectionHistory, settings: SshConnectionSettings): Pair<DockerSSHConnectionHistory, SshConnectionSettings?> {
  // Taken before removal; it is -1 when the entry is not in the history.
  val index = history.connections.indexOf(settings)
  val newHistory = DockerSSHConnectionHistory(history.connections.remove(settings))
  historyKey.changeInLocation(SettingsFileLocation.User, newHistory)
  // Keeps the selection at the same position, clamped to the list. Removing the last of three
  // (index 2) selects the new last (index 1), an absent entry (-1) selects the first, and an empty
  // history gives null.
  val next = newHistory.connections.getOrNull(index.coerceAtMost(newHistory.connections.size - 1).coerceAtLeast(0))
  return newHistory to next
}

/** The settings to connect with, or null when the dialog was cancelled; a connection used joins the history. */
suspend fun settingsOnResult(dialog: DockerSSHConnectionDialogEntity): SshConnectionSettings? {
  // A dialog entity that no longer exists means the dialog was cancelled.
  if (!dialog.exists()) return null
  val settings = dialog.settings
  val history = getSshConnectionHistory()
  // Removing before adding moves a reused connection to the newest end instead of storing a second
  // copy.
  historyKey.changeInLocation(SettingsFileLocation.User, DockerSSHConnectionHistory(history.connections.remove(settings).add(settings)))
  return settings
}

/**
 * The fuller dialog body, built from its parts: the same inputs, history cells and Connect rule as
 * the registered view, with the Test Connection row (spinner, status, Fix) under the form.
 */
fun NoriaContext.settingsContent(dialog: DockerSSHConnectionDialogEntity, pluginScope: PluginScope, window: WindowEntity) {
  // Any edit drops the last status, so Connect is enabled again after an error.
  val clear: HandlerScope.(String) -> Unit = { pluginScope.changeAsync(ClearErrorOnInput(dialog)) }
  // Each input reads and writes its attribute on the dialog entity, and every edit runs clear.
  fun input(attr: Attribute<*, TextInputData>) = textInputModel(dbCell({ dialog[attr] }, { dialog[attr] = it }), clear)
  val identity = input(DockerSSHConnectionDialogEntity.identityFileTextInputAttr)
  val host = input(DockerSSHConnectionDialogEntity.hostTextInputAttr)
  val port = input(DockerSSHConnectionDialogEntity.portTextInputAttr)
  val user = input(DockerSSHConnectionDialogEntity.userNameTextInputAttr)
  // Both cells are kept per dialog under these keys; the history cell holds null until it is
  // loaded.
  val selected = durableState(dialog, "docker.ssh.historySelection", SelectedConnectionDefault())
  val historyOrNull = durableState(dialog, "docker.ssh.history", ConnectionHistoryDefault())
  // Loaded once; the newest stored connection prefills the form, as in the registered view.
  if (historyOrNull.readNonReactive() == null) pluginScope.saga {
    val loaded = getSshConnectionHistory()
    historyOrNull.set(loaded)
    loaded.connections.lastOrNull()?.let { setFromConnectionSettings(selected, identity, host, port, user, pluginScope, dialog, it) }
  }
  // Null means not loaded yet; the parts below read it null-safely, so the non-null view is sound.
  @Suppress("UNCHECKED_CAST") val history = historyOrNull as StateCell<DockerSSHConnectionHistory>
  renderSimpleDialog(
    title = "SSH Connection Settings",
    confirmButtonText = "Connect",
    confirmActionAvailable = {
      read(host.state).content.isNotEmpty() && dialog[DockerSSHConnectionDialogEntity.lastConnectionStatusAttr] !is ConnectionStatus.Error
    },
    body = {
      Column {
        // The history row appears only once the history is loaded and non-empty.
        read(historyOrNull)?.takeIf { it.connections.isNotEmpty() }?.let {
          Row { ConnectionRowContent(it.connections, selected, pluginScope, it, history, identity, host, port, user, dialog)(this) }
        }
        DockerSSHConnectionDialogColumn(history, selected, pluginScope, host, port, user, dialog, identity)
        Box {
          val updating = dialog[DockerSSHConnectionDialogEntity.updatingStatusAttr]
          DockerSSHConnectionBoxContent(!updating, dialog[DockerSSHConnectionDialogEntity.lastConnectionStatusAttr], pluginScope, dialog, window)(this)
        }
      }
    },
  )
}
