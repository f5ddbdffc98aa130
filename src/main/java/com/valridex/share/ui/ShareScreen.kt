/*
 * Shows the send progress of a shared item from three LiveData values of ShareViewModel: a loading
 * flag, a status string and the final Result. The screen only observes, the sending itself happens
 * in the view model, and Close finishes the hosting Activity.
 */
package com.valridex.share.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valridex.share.R
import com.valridex.share.ui.viewmodel.ShareViewModel

/**
 * Shows a shared item being sent: the progress, the status the view model posts, then the result.
 */
@Composable
fun ShareScreen(viewModel: ShareViewModel) {
    val context = LocalContext.current
    val isLoading by viewModel.isLoading.observeAsState(initial = false)
    val sendResult by viewModel.sendResult.observeAsState()
    val debugStatus by viewModel.debugStatus.observeAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        // The sending heading and bar appear only while isLoading is true, which starts as false
        // before the first value.
        if (isLoading) {
            Text(stringResource(R.string.share_sending), style = MaterialTheme.typography.titleMedium)
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // Any status string the view model posts is shown as it is, under the progress.
        debugStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        // Nothing appears until a Result arrives; a failure shows the fixed error line plus the
        // exception's message when it has one.
        sendResult?.let { result ->
            val error = result.exceptionOrNull()
            if (error == null) {
                Text(stringResource(R.string.success_note_sent), style = MaterialTheme.typography.titleMedium)
            } else {
                Text(stringResource(R.string.error_send_failed), color = MaterialTheme.colorScheme.error)
                error.message?.let { Text(it) }
            }
        }

        // The cast gives null when the context is not an Activity, and then the button does
        // nothing.
        Button(onClick = { (context as? Activity)?.finish() }) {
            Text(stringResource(R.string.close))
        }
    }
}
