// Small replacement for an outside library (the docker agent's CLI option model and tty sink)
// that cannot be had here, written from its callers and the public `docker run --help` list.
package com.intellij.docker.agent.cli.model

/** One option: long name and short name without dashes. */
data class DockerCliOption(
  val name: String,
  val shortName: String?,
  val takesValue: Boolean,
  val repeatable: Boolean,
  val description: String,
) {
  val longForm: String get() = "--$name"
  val shortForm: String? get() = shortName?.let { "-$it" }
}

object DockerCliOptionsModelProvider {
  private fun o(n: String, s: String?, v: Boolean, r: Boolean, d: String) = DockerCliOption(n, s, v, r, d)

  /**
   * Only these 41 options are known here, fewer than the docker CLI accepts for run (it also has
   * --attach/-a, --cidfile, --health-cmd and more). Completion and validation therefore never
   * offer or recognise any other option.
   */
  private val run = listOf(
    o("add-host", null, true, true, "Add a custom host-to-IP mapping (host:ip)"),
    o("cap-add", null, true, true, "Add Linux capabilities"),
    o("cap-drop", null, true, true, "Drop Linux capabilities"),
    o("cpus", null, true, false, "Number of CPUs"),
    o("detach", "d", false, false, "Run container in background and print container ID"),
    o("device", null, true, true, "Add a host device to the container"),
    o("dns", null, true, true, "Set custom DNS servers"),
    o("entrypoint", null, true, false, "Overwrite the default ENTRYPOINT of the image"),
    o("env", "e", true, true, "Set environment variables"),
    o("env-file", null, true, true, "Read in a file of environment variables"),
    o("expose", null, true, true, "Expose a port or a range of ports"),
    o("gpus", null, true, false, "GPU devices to add to the container ('all' to pass all GPUs)"),
    o("hostname", "h", true, false, "Container host name"),
    o("init", null, false, false, "Run an init inside the container"),
    o("interactive", "i", false, false, "Keep STDIN open even if not attached"),
    o("label", "l", true, true, "Set meta data on a container"),
    o("link", null, true, true, "Add link to another container"),
    o("log-driver", null, true, false, "Logging driver for the container"),
    o("memory", "m", true, false, "Memory limit"),
    o("mount", null, true, true, "Attach a filesystem mount to the container"),
    o("name", null, true, false, "Assign a name to the container"),
    o("network", null, true, false, "Connect a container to a network"),
    o("network-alias", null, true, true, "Add network-scoped alias for the container"),
    o("platform", null, true, false, "Set platform if server is multi-platform capable"),
    o("privileged", null, false, false, "Give extended privileges to this container"),
    o("publish", "p", true, true, "Publish a container's port(s) to the host"),
    o("publish-all", "P", false, false, "Publish all exposed ports to random ports"),
    o("pull", null, true, false, "Pull image before running (always, missing, never)"),
    o("read-only", null, false, false, "Mount the container's root filesystem as read only"),
    o("restart", null, true, false, "Restart policy to apply when a container exits"),
    o("rm", null, false, false, "Automatically remove the container when it exits"),
    o("runtime", null, true, false, "Runtime to use for this container"),
    o("security-opt", null, true, true, "Security Options"),
    o("shm-size", null, true, false, "Size of /dev/shm"),
    o("stop-signal", null, true, false, "Signal to stop the container"),
    o("tty", "t", false, false, "Allocate a pseudo-TTY"),
    o("user", "u", true, false, "Username or UID (format: <name|uid>[:<group|gid>])"),
    o("ulimit", null, true, true, "Ulimit options"),
    o("volume", "v", true, true, "Bind mount a volume"),
    o("volumes-from", null, true, true, "Mount volumes from the specified container(s)"),
    o("workdir", "w", true, false, "Working directory inside the container"),
  )

  fun getDockerRunOptions(): List<DockerCliOption> = run
}
