package com.valridex.share.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valridex.share.R
import com.valridex.share.data.model.ShareData
import com.valridex.share.data.repository.SecurePreferencesRepository
import com.valridex.share.ui.theme.ValridexShareTheme
import com.valridex.share.ui.viewmodel.ShareViewModel
import kotlinx.coroutines.delay

class MainActivity : AppCompatActivity() {
    
    /**
     * The repository is built here only to read night mode, which creates the encrypted
     * preferences on the main thread before any UI appears.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The dark mode chosen in the settings holds from the start.
        AppCompatDelegate.setDefaultNightMode(SecurePreferencesRepository(this).getNightMode())
        super.onCreate(savedInstanceState)
        
        setContent {
            ValridexShareTheme {
                MainScreen()
            }
        }
    }
}

@Composable
fun MainScreen(model: ShareViewModel = viewModel()) {
  val context = LocalContext.current
  // isLoading reads false until the LiveData delivers a value; sendResult starts as null, which
  // the result effect ignores.
  val isLoading by model.isLoading.observeAsState(initial = false)
  val sendResult by model.sendResult.observeAsState()

    // These three use remember rather than rememberSaveable, so they reset when the activity is
    // recreated.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var statusColor by remember { mutableStateOf(Color.Unspecified) }
    var noteContent by remember { mutableStateOf("") }

    // Keyed on sendResult, so each new result restarts this effect and cancels any delay still
    // running.
    LaunchedEffect(sendResult) {
        val result = sendResult ?: return@LaunchedEffect
        when {
            result.isSuccess -> {
                statusMessage = context.getString(R.string.success_note_sent)
                statusColor = Color(0xFFFFD600)
                Toast.makeText(context, R.string.success_note_sent, Toast.LENGTH_SHORT).show()
                // After 3 s the success text is cleared only if it is still the one shown, so a
                // sending message set meanwhile by the isLoading effect is kept.
                delay(3000)
                if (statusMessage == context.getString(R.string.success_note_sent)) {
                    statusMessage = null
                }
            }
            // The error text stays until the next send replaces it.
            result.exceptionOrNull() != null -> {
                statusMessage = context.getString(R.string.error_send_failed)
                statusColor = Color(0xFFEF5350)
                Toast.makeText(context, R.string.error_send_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Only the start of loading is handled here; when loading ends, the result effect writes the
    // outcome.
    LaunchedEffect(isLoading) {
        if (isLoading) {
            statusMessage = context.getString(R.string.share_sending)
            // Unspecified makes the status text fall back to the onSurface colour when it is drawn
            // below.
            statusColor = Color.Unspecified
        }
    }

    // stringResource is composable, so the title is resolved here rather than inside the onClick
    // lambda.
    val pastedNoteTitle = stringResource(id = R.string.pasted_note_title)

    // A separate effect, so the input is cleared at once instead of waiting behind the other
    // effect's 3 s delay.
    LaunchedEffect(sendResult) {
        if (sendResult?.isSuccess == true) noteContent = ""
    }

    // pointerInput comes before padding, so swipes on the padded margin count too.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A swipe to the left opens the settings screen
                var opened = false
                // The Unit key keeps one gesture coroutine running across recompositions, and
                // opened resets at each drag start. Example: a swipe whose events each move -15 px
                // never opens settings, while a single -25 px event does.
                detectHorizontalDragGestures(onDragStart = { opened = false }) { change, dragAmount ->
                    if (dragAmount < -20f && !opened) {
                        // dragAmount is the change per drag event, not the total drag, so only a
                        // fast enough leftward move opens settings, and only once per swipe.
                        opened = true
                        context.startActivity(Intent(context, SettingsActivity::class.java))
                        // Marks the event as consumed, so other pointer handlers can see that it
                        // was already used.
                        change.consume()
                    }
                }
            }
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
    
        Text(
            text = stringResource(id = R.string.main_description),
            modifier = Modifier.padding(bottom = 16.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )

        OutlinedTextField(
            value = noteContent,
            onValueChange = { noteContent = it },
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .padding(bottom = 16.dp),
            label = { Text(stringResource(id = R.string.note_content_hint)) }
        )

        // Blank means empty or whitespace only, and such input only shows a toast. The button is
        // disabled while isLoading is true, so no second send can start while one is in flight.
        Button(
            onClick = { 
                if (noteContent.isBlank()) {
                    Toast.makeText(context, R.string.error_no_content, Toast.LENGTH_SHORT).show()
                } else {
                    // The title is the localized pasted-note title resolved during composition
                    // above.
                    model.processShareData(ShareData(
                        title = pastedNoteTitle,
                        rawText = noteContent,
                        isFromPasteZone = true
                    ))
                }
            },
            modifier = Modifier
                .fillMaxWidth(),
            enabled = !isLoading
        ) {
            Text(text = stringResource(id = R.string.send_note))
        }

        if (isLoading) {
            LinearProgressIndicator(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp))
        }

        statusMessage?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 8.dp),
                color = if (statusColor == Color.Unspecified) MaterialTheme.colorScheme.onSurface else statusColor
            )
        }

        Spacer(modifier = Modifier.weight(1f))

        TextButton(
            onClick = {
                context.startActivity(Intent(context, SettingsActivity::class.java))
            }
        ) {
            Text(stringResource(id = R.string.settings_button))
        }
        
        HyperlinkText(
            fullText = stringResource(id = R.string.copyright_notice),
            modifier = Modifier.padding(top = 16.dp),
            align = TextAlign.Center
        )
    }
}

/**
 * Builds an annotated string in which each match of the URL pattern is underlined, coloured and
 * tagged "URL" with its own text, and the plain text between matches is copied unchanged. A match
 * ends at the first character outside the pattern's class, such as a space.
 */
@Composable
fun HyperlinkText(
    fullText: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    align: TextAlign? = null
) {
    val uriHandler = LocalUriHandler.current
    val annotatedString = buildAnnotatedString {
        val regex = Regex("(https?://[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)")
        var lastIndex = 0
        
        regex.findAll(fullText).forEach { matchResult ->
            val start = matchResult.range.first
            // range.last is inclusive, hence lastIndex = end + 1 below. Example: a match at 4..12
            // appends characters 0 to 3 as plain text, then the link, and the next plain run
            // starts at 13.
            val end = matchResult.range.last

            append(fullText.substring(lastIndex, start))
            pushStringAnnotation(tag = "URL", annotation = matchResult.value)
            withStyle(
                style = SpanStyle(
                    color = color,
                    textDecoration = TextDecoration.Underline
                )
            ) {
                append(matchResult.value)
            }
            pop()
            
            lastIndex = end + 1
        }
        // Appends the text after the last match; with no match, lastIndex is still 0 and the whole
        // string is copied.
        append(fullText.substring(lastIndex))
    }

    // A tap looks for a URL annotation covering the tapped offset and opens it; taps on plain text
    // find none and do nothing.
    ClickableText(
        text = annotatedString,
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall.copy(
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = align ?: TextAlign.Start
        ),
        onClick = { offset ->
            annotatedString.getStringAnnotations("URL", offset, offset)
                .firstOrNull()?.let { annotation ->
                    uriHandler.openUri(annotation.item)
                }
        }
    )
}

/**
 * Renders MainScreen in the app theme with its default viewModel() argument.
 */
@Preview(showBackground = true)
@Composable
fun MainScreenPreview() {
    ValridexShareTheme {
        MainScreen()
    }
}
