package com.valridex.share.ui

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

import com.valridex.share.ui.theme.ValridexShareTheme

/**
 * Entry screen. It hosts the Compose main screen inside the app theme.
 */
class MainActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Compose content takes the place of an XML layout.
        setContent {
            ValridexShareTheme {
                MainScreen()
            }
        }
    }
}
