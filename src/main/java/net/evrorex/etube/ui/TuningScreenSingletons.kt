/*
 * Holds the tuning screen's fixed pieces of UI as composable lambdas stored in an object, so each
 * is built once when the object is first used and the same instance is handed to every caller. The
 * lambdas take no arguments and read only string resources and the current MaterialTheme, so their
 * output changes only with locale or theme. Their receiver types decide where they fit: plain
 * slots, lazy-list items or row content.
 */
package net.evrorex.etube.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evrorex.etube.R

// Capture-free composable content shared by the tuning screen.
internal object TuningScreenSingletons {
    internal val topBarTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.tuning))
    }

    /**
     * A null content description makes accessibility services skip this icon, so any label has to
     * come from the surrounding control.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }

    /**
     * The LazyItemScope receiver means this can be passed straight as the content of a lazy-list
     * item but not to a plain composable slot.
     */
    internal val instructionText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tuning_instruction),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Same styling as instructionText, but with 4.dp vertical padding instead of 8.dp.
     */
    internal val emptyExplanationText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tuning_empty_explanation),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Uses uniform 16.dp padding and no center alignment, unlike the two texts above.
     */
    internal val noStationsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.no_stations_yet),
            modifier = Modifier.padding(all = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Adds 16.dp of empty space after the last list item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * The RowScope receiver fits slots whose content is laid out in a row; the 10.sp font keeps
     * the label small.
     */
    internal val demoBadgeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.demo),
            fontSize = 10.sp
        )
    }

    /**
     * The text is a fixed literal, not a string resource, so it is not translated.
     */
    internal val fineTuneDownLabel: @Composable () -> Unit = {
        Text(
            text = "-1",
            fontWeight = FontWeight.Bold
        )
    }

    internal val fineTuneUpLabel: @Composable () -> Unit = {
        Text(
            text = "+1",
            fontWeight = FontWeight.Bold
        )
    }
}
