// Stand-in for the host editor's API (notifications): kept in a list the start prints.
package fleet.frontend.notifications

import fleet.host.HostApp

fun showNotification(title: String, text: String) = synchronized(HostApp.notifications) { HostApp.notifications += "$title: $text" }
