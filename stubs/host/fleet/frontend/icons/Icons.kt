// Stand-in for the host editor's API (icons): an icon shows as its key name.
package fleet.frontend.icons

data class IconKey(val name: String)

object IconKeys {
  val docker = IconKey("docker")
  val errorOutline = IconKey("errorOutline")
  val error = IconKey("error")
  val success = IconKey("success")
  val close = IconKey("close")
  val run = IconKey("run")
  val moreHorizontal = IconKey("moreHorizontal")
  val Folder = IconKey("folder")
  val remove = IconKey("remove")
  val logs = IconKey("logs")
  val file = IconKey("file")
}
