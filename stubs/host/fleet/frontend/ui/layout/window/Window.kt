// Stand-in for the host editor's API (the window of the render).
package fleet.frontend.ui.layout.window

import fleet.frontend.layout.WindowEntity
import fleet.host.HostApp

object LocalWindowEntity { val current: WindowEntity get() = HostApp.window }
