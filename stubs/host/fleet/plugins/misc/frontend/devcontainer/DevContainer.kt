// Stand-in for the host editor's API (dev container services).
package fleet.plugins.misc.frontend.devcontainer

interface DevContainerService {
  enum class Status { CreatingDockerfile, BuildingImage, StartingContainer, Running, Failed }
  fun interface Listener { fun onUpdate(status: Status) }
}
