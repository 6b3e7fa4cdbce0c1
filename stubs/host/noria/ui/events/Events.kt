// Stand-in for the host editor's API (noria event handlers).
package noria.ui.events

import noria.model.ActionContext

open class HandlerScope(val actionContext: ActionContext)
