// Stand-in for the host editor's API (editor data keys).
package noria.ui.components.editor

interface EditorData

/** The key of the editor's document in a gutter render's editor data. */
object EditorDocument : EditorData
