/*
 * Result of an SSH connection test: success, or the reported error.
 */
package fleet.docker.frontend.ssh

sealed interface ConnectionStatus {
  object Ok : ConnectionStatus

  class Error(val error: SshExecutor.TestConnectionError) : ConnectionStatus
}
