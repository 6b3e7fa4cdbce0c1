/*
 * Keeps the transient state of an SSH connection dialog as a database entity: text inputs for
 * host, port, user name and identity file, an updating flag and an optional last connection
 * status. The settings property turns the current input text into SshConnectionSettings.
 */
package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.get
import noria.model.components.TextInputData

data class DockerSSHConnectionDialogEntity(override val eid: EID) : Entity {
  companion object : EntityType<DockerSSHConnectionDialogEntity>(DockerSSHConnectionDialogEntity::class, ::DockerSSHConnectionDialogEntity) {
    val identityFileTextInputAttr: Required<TextInputData> = requiredTransient("docker.ssh.identityPath")
    val hostTextInputAttr: Required<TextInputData> = requiredTransient("docker.ssh.host")
    val portTextInputAttr: Required<TextInputData> = requiredTransient("docker.ssh.port")
    val userNameTextInputAttr: Required<TextInputData> = requiredTransient("docker.ssh.username")
    val updatingStatusAttr: Required<Boolean> = requiredTransient("docker.ssh.updating")
    val lastConnectionStatusAttr: Optional<ConnectionStatus> = optionalTransient("docker.ssh.connection.status")
  }

  val settings: SshConnectionSettings
    get() {
      val host = this[hostTextInputAttr].content
      // A blank user name or identity path becomes null, while the host is passed on as entered,
      // even if blank.
      val username = this[userNameTextInputAttr].content.ifBlank { null }
      val identityPath = this[identityFileTextInputAttr].content.ifBlank { null }
      // A port that isn't a whole number, such as "22a" or empty text, yields null rather than
      // throwing.
      val port = this[portTextInputAttr].content.toIntOrNull()
      return SshConnectionSettings(host, username, identityPath, port)
    }
}
