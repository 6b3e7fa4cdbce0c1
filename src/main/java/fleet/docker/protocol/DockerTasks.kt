/*
 * Declares serializable task shapes for docker run, docker build and compose up, each with its
 * type string in a companion TYPE. Image fields and run options carry SchemaKey refs whose ids
 * match the two marker objects declared here.
 */
package fleet.docker.protocol

import fleet.schema.common.api.SchemaKey
import kotlinx.serialization.Serializable

/** Marks the fields that name a Docker image. */
object DockerImageName : SchemaKey("docker.imageName")

/** Marks the fields that hold `docker run` options. */
object DockerRunOptions : SchemaKey("docker.runOptions")

@Serializable
data class DockerRunRunTask(
  @SchemaKey.Ref("docker.imageName") val image: String,
  @SchemaKey.Ref("docker.runOptions") val runOptions: String = "",
) {
  companion object { const val TYPE = "docker-run" }
}

/**
 * Only dockerfile is required; context and tag default to null.
 */
@Serializable
data class DockerBuildRunTask(
  val dockerfile: String,
  val context: String? = null,
  @SchemaKey.Ref("docker.imageName") val tag: String? = null,
) {
  companion object { const val TYPE = "docker-build" }
}

@Serializable
data class DockerComposeUpTask(val files: List<String>) {
  companion object { const val TYPE = "docker-compose-up" }
}
