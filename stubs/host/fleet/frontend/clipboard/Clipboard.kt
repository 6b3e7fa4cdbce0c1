// Stand-in for the host editor's API (clipboard): copied texts are kept in a list.
package fleet.frontend.clipboard

import fleet.host.HostApp

fun setClipboardText(text: String) = synchronized(HostApp.clipboard) { HostApp.clipboard += text }
