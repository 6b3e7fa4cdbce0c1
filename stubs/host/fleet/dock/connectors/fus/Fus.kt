// Stand-in for the host editor's API (usage statistics kinds).
package fleet.dock.connectors.fus

enum class FusApiKind { Main }
