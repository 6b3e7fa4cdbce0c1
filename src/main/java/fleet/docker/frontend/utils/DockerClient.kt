package fleet.docker.frontend.utils

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.core.DockerClientConfig
import fleet.common.topology.Host
import fleet.docker.frontend.ssh.SshConnectionSettings

/** A docker-java client for the host's daemon; with SSH settings, through a tunnel to the remote daemon's socket. */
suspend fun <T> fixedCreateDockerClient(host: Host, sshSettings: SshConnectionSettings?, body: suspend (DockerClientConfig, DockerClient) -> T): T =
  TODO("[devcontainers]")
