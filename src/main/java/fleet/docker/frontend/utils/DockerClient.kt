package fleet.docker.frontend.utils

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientConfig
import com.github.dockerjava.core.DockerClientImpl
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient
import fleet.common.topology.Host
import fleet.docker.common.dockerExecutor
import fleet.docker.frontend.ssh.SshConnectionSettings
import fleet.docker.frontend.ssh.sshCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.net.ServerSocket
import java.net.Socket

/**
 * A docker-java client for the daemon that the host's Docker executable talks to; with SSH settings, through a tunnel to
 * the remote daemon's socket.
 */
suspend fun <T> fixedCreateDockerClient(host: Host, sshSettings: SshConnectionSettings?, body: suspend (DockerClientConfig, DockerClient) -> T): T {
  // This runs before the try, so a tunnel that fails to open throws without reaching finally; on a
  // timeout it destroys its own process.
  val tunnel = sshSettings?.let { openDockerSocketTunnel(it) }
  try {
    val dockerHost = tunnel?.let { "tcp://127.0.0.1:${it.first}" }
      ?: host.dockerExecutor.run(listOf("context", "inspect", "--format", "{{.Endpoints.docker.Host}}")).onFailure { error(it.message) }.trim()
    val config = DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost(dockerHost).build()
    val httpClient = ZerodepDockerHttpClient.Builder().dockerHost(config.dockerHost).sslConfig(config.sslConfig).build()
    return DockerClientImpl.getInstance(config, httpClient).use { body(config, it) }
  }
  finally {
    tunnel?.second?.destroy()
  }
}

/** `ssh -L LOCALPORT:/var/run/docker.sock`: the local port, once open, and the ssh process. */
private suspend fun openDockerSocketTunnel(settings: SshConnectionSettings): Pair<Int, Process> = withContext(Dispatchers.IO) {
  // The server socket is bound only to learn a free port number and is closed at once, so ssh can
  // listen on that port.
  val port = ServerSocket(0).use { it.localPort }
  val process = ProcessBuilder(sshCommand(settings, "-N", "-o", "ExitOnForwardFailure=yes", "-L", "$port:/var/run/docker.sock"))
    .redirectErrorStream(true).start()
  // Polls every 100 ms for up to 15 s until a local connect succeeds. If the ssh process dies
  // first, the error carries its combined output; on a timeout the process is destroyed first.
  val end = System.currentTimeMillis() + 15000
  while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
    if (!process.isAlive) error("SSH tunnel failed: ${String(process.inputStream.readBytes()).trim()}")
    if (System.currentTimeMillis() > end) { process.destroy(); error("SSH tunnel timed out") }
    delay(100)
  }
  port to process
}
