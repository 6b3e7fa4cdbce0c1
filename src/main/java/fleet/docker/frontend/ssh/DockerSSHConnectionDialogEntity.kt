package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.get
import noria.model.components.TextInputData

internal data class DockerSSHConnectionDialogEntity(override val eid: EID) : Entity {
  companion object : EntityType<DockerSSHConnectionDialogEntity>(DockerSSHConnectionDialogEntity::class, ::DockerSSHConnectionDialogEntity) {
    /**
     * Transient attributes hold dialog input state only for the dialog's lifetime.
     */
    val IdentityFileTextInputAttr: Required<TextInputData> = requiredTransient("docker.ssh.identityPath")
    val HostTextInputAttr: Required<TextInputData> = requiredTransient("docker.ssh.host")
    val PortTextInputAttr: Required<TextInputData> = requiredTransient("docker.ssh.port")
    val UserNameTextInputAttr: Required<TextInputData> = requiredTransient("docker.ssh.username")
    val UpdatingStatusAttr: Required<Boolean> = requiredTransient("docker.ssh.updating")
    val LastConnectionStatusAttr: Optional<ConnectionStatus> = optionalTransient("docker.ssh.connection.status")
  }

  val settings: SshConnectionSettings
    get() {
      val host = this[HostTextInputAttr].content
      // Blank username or identity path becomes null rather than an empty string; host is passed
      // through even when blank.
      val username = this[UserNameTextInputAttr].content.ifBlank { null }
      val identityPath = this[IdentityFileTextInputAttr].content.ifBlank { null }
      // A port that is empty or not a number becomes null instead of failing.
      val port = this[PortTextInputAttr].content.toIntOrNull()
      return SshConnectionSettings(host, username, identityPath, port)
    }
}
