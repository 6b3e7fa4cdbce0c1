/*
 * Holds the saved SSH connection settings as a serializable persistent list, which is empty by
 * default.
 */
package fleet.docker.frontend.ssh

import fleet.util.PersistentListSerializer

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.serialization.Serializable

/**
 * The list field uses PersistentListSerializer for its persistent list type.
 */
@Serializable
data class DockerSSHConnectionHistory(
  @Serializable(PersistentListSerializer::class)
  val connections: PersistentList<SshConnectionSettings> = persistentListOf()
)
