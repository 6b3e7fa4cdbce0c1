// Stand-in for the host editor's API (read-only text tabs, such as logs and inspect output).
package fleet.frontend.editor

import fleet.host.HostApp
import fleet.host.Surface
import noria.impl.ui

fun openTextTab(title: String, text: () -> String) =
  HostApp.openTab(Surface(title) { text().lines().forEach { ui().add("text", "| $it") } })
