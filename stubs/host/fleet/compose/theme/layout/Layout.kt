// Stand-in for the host editor's API (dialog layout).
package fleet.compose.theme.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val defaultDialogWidth: Dp = 500.dp
fun Modifier.topDialog(width: Dp): Modifier = this
