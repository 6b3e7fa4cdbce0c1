// Stand-in for the host editor's API (goto panel): an input and the items its provider offers for it.
package fleet.frontend.ui.gotoPanel

import fleet.host.HostApp
import fleet.host.Surface
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import noria.impl.ui
import noria.model.ActionContext
import noria.state
import noria.ui.components.TextInput
import noria.ui.components.createTextInputData
import noria.ui.components.textInputModel

class GotoItem(val text: String, val perform: suspend () -> Unit)

interface GotoProvider {
  val placeholder: String
  fun items(query: String): List<GotoItem>
}

interface GotoProviderFactory {
  fun create(context: ActionContext): GotoProvider
}

fun ContributionScope.gotoProviderFactory(id: String, factory: GotoProviderFactory) = register("gotoProvider", id to factory)

/** Opens the panel with the providers of [ids]; Enter (submit) takes the first item. */
fun performGotoPanelAction(ids: List<String>, pluginScope: PluginScope, context: ActionContext) {
  val providers = HostApp.contributions.all<Pair<String, GotoProviderFactory>>("gotoProvider").filter { it.first in ids }.map { it.second.create(context) }
  lateinit var panel: Surface
  panel = Surface("Goto") {
    val query = state { createTextInputData() }
    fun run(item: GotoItem) { HostApp.popups.remove(panel); pluginScope.launch { item.perform() } }
    val items = providers.flatMap { it.items(query.value.content) }
    TextInput(textInputModel(query, onSubmit = { items.firstOrNull()?.let(::run) }), placeholderText = providers.firstOrNull()?.placeholder)
    items.forEach { item -> ui().add("button", item.text).onClick = { run(item) } }
  }
  HostApp.popups += panel
}
