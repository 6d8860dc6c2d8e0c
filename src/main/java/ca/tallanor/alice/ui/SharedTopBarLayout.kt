/*
 * Places the header, views and actions side by side in one full-width, vertically centered row,
 * tagged for tests.
 */
package ca.tallanor.alice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun SharedTopBarLayout(
    header: @Composable (Modifier) -> Unit,
    views: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 6.dp)
            .testTag("topbar-one-row"),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight only works if header applies the passed modifier; Row measures views and actions
        // first, then gives header all remaining width, so long views or actions squeeze the
        // header.
        header(Modifier.weight(1f))
        views()
        actions()
    }
}
