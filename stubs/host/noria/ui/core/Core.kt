// Stand-in for the host editor's API (noria core UI parts).
package noria.ui.core

import noria.NoriaContext
import noria.impl.ui

class ScrollState private constructor() { companion object { fun empty() = ScrollState() } }

fun NoriaContext.boundary(body: NoriaContext.() -> Unit) { ui().child("box", "", body) }
