// Stand-in for the host editor's API (foundation modifiers).
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import noria.impl.ActionsElement
import noria.impl.ClickElement
import noria.model.Action
import noria.ui.events.HandlerScope

/** The actions that this element offers while it has the focus. */
fun Modifier.contextActions(actions: List<Action>): Modifier = then(ActionsElement(actions))
/** Enter inside this element (the start's `confirm`) clicks the element of [requester]. */
fun Modifier.defaultFocusOnEnter(requester: FocusRequester): Modifier = then(noria.impl.EnterElement(requester))
fun mouseClickableSingleTarget(onClick: HandlerScope.() -> Unit): Modifier = Modifier.then(ClickElement(onClick))
