// Stand-in for the host editor's API (editor data keys).
package noria.ui.components.editor

interface EditorData
