/*
 * Declares the database entities that mirror what a Docker daemon reports. An engine is found by
 * the id of the host it runs on and holds many-references to image and container entities. Images
 * and containers share one id-and-name mixin; containers add image, state and published-port
 * attributes. The references are flagged CASCADE_DELETE.
 */
package fleet.docker.common

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.topology.Host

/** A Docker object with the daemon's id and a name to show. */
interface DockerEntityWithName : Entity {
  val id: String get() = this[idAttr]
  val name: String get() = this[nameAttr]

  /**
   * Images and containers share this mixin, so the connector's update helper can read and set id
   * and name for either type through one pair of attributes.
   */
  companion object : Mixin<DockerEntityWithName>("DockerEntityWithName") {
    val idAttr = required<String>("id")
    val nameAttr = required<String>("name")
  }
}

data class DockerImage(override val eid: EID) : DockerEntityWithName {
  companion object : EntityType<DockerImage>(DockerImage::class, ::DockerImage)
}

data class DockerContainer(override val eid: EID) : DockerEntityWithName {
  val image: String by imageAttr
  val state: String by stateAttr
  val publishedPorts: List<Int> by publishedPortsAttr

  companion object : EntityType<DockerContainer>(DockerContainer::class, ::DockerContainer) {
    val imageAttr = required<String>("image")
    val stateAttr = required<String>("state")
    /**
     * Host-side ports only. The connector fills this from the ':PORT->' parts of docker's Ports
     * column, with duplicates removed.
     */
    val publishedPortsAttr = required<List<Int>>("publishedPorts")
  }
}

/** A daemon that the plugin is connected to, with its images and containers. */
data class DockerEngine(override val eid: EID) : Entity {
  val images: Set<DockerImage> by imagesAttr
  val containers: Set<DockerContainer> by containersAttr

  companion object : EntityType<DockerEngine>(DockerEngine::class, ::DockerEngine) {
    /**
     * This is a plain host id string, not a reference. Engines are looked up by it with
     * entityOnNonUniqueAttribute, and runningOnHost resolves it to a Host.
     */
    val runningOnHostIdAttr = required<String>("runningOnHostId")
    val imagesAttr = manyRef<DockerImage>("images", RefFlags.CASCADE_DELETE)
    val containersAttr = manyRef<DockerContainer>("containers", RefFlags.CASCADE_DELETE)
  }
}

/**
 * Throws IllegalArgumentException when Host.lookup returns null for the stored id.
 */
val DockerEngine.runningOnHost: Host get() = requireNotNull(Host.lookup(this[DockerEngine.runningOnHostIdAttr]))
