/*
 * Hosts the settings screen in the app theme. SettingsScreen's back callback calls finish(), which
 * closes this activity and returns to the screen below it in the task.
 */
package com.valridex.share.ui

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

import com.valridex.share.ui.theme.ValridexShareTheme

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            ValridexShareTheme {
                SettingsScreen(
                    onBackClick = { finish() }
                )
            }
        }
    }
}
