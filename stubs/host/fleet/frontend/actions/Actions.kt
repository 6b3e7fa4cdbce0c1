// Stand-in for the host editor's API (actions): registrations are recorded; a reported action's
// use is kept in a list.
package fleet.frontend.actions

import fleet.host.HostApp
import fleet.kernel.plugins.ContributionScope
import noria.model.Action

class KeyBoundAction(val id: String)

fun ContributionScope.actions(actions: List<Action>) = actions.forEach { register("action", it) }
fun ContributionScope.registerKeyBoundableAction(id: String) = register("keyBoundableAction", KeyBoundAction(id))
fun ContributionScope.reportedActions(ids: List<String>) = ids.forEach { register("reportedAction", it) }

/** Records a use of an action whose id was registered as reported. */
fun reportActionUse(id: String) {
  if (HostApp.contributions.all<String>("reportedAction").contains(id)) synchronized(HostApp.reportedActions) { HostApp.reportedActions += id }
}
