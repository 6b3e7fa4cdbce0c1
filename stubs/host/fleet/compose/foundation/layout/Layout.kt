// Stand-in for the host editor's API (dialog focus policies).
package fleet.compose.foundation.layout

enum class DialogFocusPolicy { MODAL, NON_MODAL }
