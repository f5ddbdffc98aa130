/*
 * Builds the settings form, which reads the current AppConfig from the SettingsViewModel's
 * LiveData and sends every edit straight back through its update methods, so the screen keeps
 * almost no state of its own. The test, model-loading and save buttons start view-model work whose
 * progress and Result values come back through the same LiveData and show as result lines under
 * each button. The per-task model fields read the chosen engine's fields through taskModels, and
 * the engine and language choices share ChoiceRow. A language choice is saved and then applied
 * through LocaleHelper as soon as it is tapped.
 */
package com.valridex.share.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.valridex.share.R
import com.valridex.share.data.model.AiEngine
import com.valridex.share.data.model.AppConfig
import com.valridex.share.ui.viewmodel.SettingsViewModel
import com.valridex.share.util.LocaleHelper
import java.util.Locale

/**
 * The settings: the Valridex server, the AI engine and its models, the language and dark mode.
 * A swipe to the right goes back, unless AI is on and its last change was not tested.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBackClick: () -> Unit, viewModel: SettingsViewModel = viewModel()) {
    val context = LocalContext.current
    // configState and isAiValidatedState stay State objects, not delegated values, because
    // detectBackSwipe gets them inside pointerInput(Unit), whose block is not restarted on
    // recomposition and so must read the latest values through them; until the LiveData emits, AI
    // counts as validated.
    val configState = viewModel.config.observeAsState()
    val isAiValidatedState = viewModel.isAiValidated.observeAsState(true)
    val isLoading by viewModel.isLoading.observeAsState(false)
    val testResult by viewModel.testConnectionResult.observeAsState()
    val testAiResult by viewModel.testAiConnectionResult.observeAsState()
    val saveResult by viewModel.saveResult.observeAsState()
    val availableModels by viewModel.availableModels.observeAsState(emptyList())
    // Before the first config arrives, the fields show the defaults of a fresh AppConfig.
    val config = configState.value ?: AppConfig()

    var modelsExpanded by remember { mutableStateOf(false) }
    // Keyed on the list, so each newly loaded non-empty list opens the model menu, and an empty
    // one closes it.
    LaunchedEffect(availableModels) { modelsExpanded = availableModels.isNotEmpty() }
    // Read once from AppCompat's default night mode, where only MODE_NIGHT_YES counts as on, so a
    // follow-system setting starts the switch off. Later changes come from the switch itself, not
    // from the config.
    var darkMode by remember {
        mutableStateOf(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
    }
    // contents is null when the scan is cancelled, so the stored API key changes only when a value
    // was actually scanned.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { viewModel.updateApiKey(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .pointerInput(Unit) { detectBackSwipe(onBackClick, configState, isAiValidatedState) }
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Text(stringResource(R.string.server_section), style = MaterialTheme.typography.titleMedium)
            // Each keystroke goes straight to the view model, and the field always shows config as
            // it comes back.
            OutlinedTextField(
                value = config.valridexUrl,
                onValueChange = viewModel::updateValridexUrl,
                label = { Text(stringResource(R.string.valridex_url)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the key field take the width left beside the scan button.
                OutlinedTextField(
                    value = config.apiKey,
                    onValueChange = viewModel::updateApiKey,
                    label = { Text(stringResource(R.string.api_key)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.weight(1f)
                )
                // The scan uses the app's portrait capture activity with rotation locked and no
                // beep, and its text arrives in scanLauncher's callback.
                TextButton(onClick = {
                    scanLauncher.launch(
                        ScanOptions()
                            .setCaptureActivity(PortraitCaptureActivity::class.java)
                            .setOrientationLocked(true)
                            .setBeepEnabled(false)
                    )
                }) {
                    Text(stringResource(R.string.scan_qr))
                }
            }
            // The masked key line appears only when getApiKeyDisplay returns a non-empty string.
            viewModel.getApiKeyDisplay().takeIf { it.isNotEmpty() }?.let {
                Text(stringResource(R.string.api_key_masked, it), style = MaterialTheme.typography.bodySmall)
            }
            // Disabled while isLoading, so a test cannot start while other view-model work is
            // running.
            OutlinedButton(onClick = viewModel::testConnection, enabled = !isLoading) {
                Text(stringResource(R.string.test_connection))
            }
            // Draws nothing until testConnectionResult holds a Result.
            ResultText(testResult, stringResource(R.string.connection_ok))

            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ai_enabled), modifier = Modifier.weight(1f))
                Switch(checked = config.aiEnabled, onCheckedChange = viewModel::updateAiEnabled)
            }
            Text(stringResource(R.string.ai_engine), style = MaterialTheme.typography.titleSmall)
            // One row for each engine in declaration order, labelled with the constant's name,
            // e.g. OPENROUTER.
            AiEngine.entries.forEach { engine ->
                ChoiceRow(engine.name, config.aiEngine == engine) { viewModel.updateAiEngine(engine) }
            }
            OutlinedTextField(
                value = config.aiApiKey,
                onValueChange = viewModel::updateAiApiKey,
                label = { Text(stringResource(R.string.ai_api_key)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            // The Box lets the dropdown open over the model field it fills.
            Box {
                OutlinedTextField(
                    value = config.aiModel,
                    onValueChange = viewModel::updateAiModel,
                    label = { Text(stringResource(R.string.ai_model)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                DropdownMenu(expanded = modelsExpanded, onDismissRequest = { modelsExpanded = false }) {
                    // Each pair is (id, display name): the name is shown, and picking it stores
                    // the id as the model and closes the menu.
                    availableModels.forEach { (id, name) ->
                        DropdownMenuItem(
                            text = { Text(name) },
                            onClick = {
                                viewModel.updateAiModel(id)
                                modelsExpanded = false
                            }
                        )
                    }
                }
            }
            OutlinedButton(onClick = viewModel::loadModels, enabled = !isLoading) {
                Text(stringResource(R.string.load_models))
            }
            // The list order is fixed as 0 keywords, 1 summary, 2 title, 3 video, matching the
            // four fields below.
            val taskModels = taskModels(config)
            TaskModelField(R.string.ai_model_keywords, taskModels[0], viewModel::updateAiModelKeywords)
            TaskModelField(R.string.ai_model_summary, taskModels[1], viewModel::updateAiModelSummary)
            TaskModelField(R.string.ai_model_title, taskModels[2], viewModel::updateAiModelTitle)
            TaskModelField(R.string.ai_model_video, taskModels[3], viewModel::updateAiModelVideo)
            OutlinedButton(onClick = viewModel::testAiConnection, enabled = !isLoading) {
                Text(stringResource(R.string.test_ai_connection))
            }
            ResultText(testAiResult, stringResource(R.string.ai_connection_ok))
            // Shows the same validation flag that the back swipe reads.
            Text(
                stringResource(if (isAiValidatedState.value) R.string.ai_validated else R.string.ai_not_validated),
                style = MaterialTheme.typography.bodySmall
            )

            HorizontalDivider()
            // The empty code comes first and stands for the system language. Other labels are each
            // language's name in that language, e.g. "fr" gives "français".
            Text(stringResource(R.string.language), style = MaterialTheme.typography.titleMedium)
            (listOf("") + LocaleHelper.supportedLanguages).forEach { code ->
                val label = if (code.isEmpty()) {
                    stringResource(R.string.language_system)
                } else {
                    Locale.forLanguageTag(code).let { it.getDisplayLanguage(it) }
                }
                // The code is saved first and then applied through LocaleHelper with this screen's
                // context.
                ChoiceRow(label, config.languageCode == code) {
                    viewModel.saveLanguageCode(code)
                    LocaleHelper.applyLanguage(context, code)
                }
            }

            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.dark_mode), modifier = Modifier.weight(1f))
                // The local darkMode flips before toggleDarkMode, so the switch moves at once
                // whatever the view model then does.
                Switch(checked = darkMode, onCheckedChange = {
                    darkMode = it
                    viewModel.toggleDarkMode(it)
                })
            }

            // Save is disabled while isLoading, like the test buttons.
            Button(onClick = viewModel::saveConfig, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.save))
            }
            ResultText(saveResult, stringResource(R.string.settings_saved))
        }
    }
}

/** The per-task models (keywords, summary, title, video) of the chosen engine. */
private fun taskModels(config: AppConfig): List<String> = when (config.aiEngine) {
    AiEngine.GEMINI -> listOf(config.geminiModelKeywords, config.geminiModelSummary, config.geminiModelTitle, config.geminiModelVideo)
    AiEngine.OPENAI -> listOf(config.openAiModelKeywords, config.openAiModelSummary, config.openAiModelTitle, config.openAiModelVideo)
    AiEngine.GROQ -> listOf(config.groqModelKeywords, config.groqModelSummary, config.groqModelTitle, config.groqModelVideo)
    AiEngine.OPENROUTER -> listOf(config.openRouterModelKeywords, config.openRouterModelSummary, config.openRouterModelTitle, config.openRouterModelVideo)
    // OTHER has no per-task fields, so its four fields show blank text.
    AiEngine.OTHER -> listOf("", "", "", "")
}

/**
 * A single-line, full-width field for one per-task model; labelId is a string resource id.
 */
@Composable
private fun TaskModelField(labelId: Int, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(labelId)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row is selectable, so a tap anywhere on it calls onSelect.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null so the radio does not take the click itself; the row's selectable
        // handles it.
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}

/** A result line: the success text, or the failure's message in the error colour. */
@Composable
private fun ResultText(result: Result<Unit>?, successText: String) {
    // A null result, meaning nothing has run yet, draws nothing.
    result ?: return
    val error = result.exceptionOrNull()
    if (error == null) {
        Text(successText, color = MaterialTheme.colorScheme.primary)
    } else {
        // An exception with no message falls back to the generic unknown-error text.
        Text(error.message ?: stringResource(R.string.error_unknown), color = MaterialTheme.colorScheme.error)
    }
}
