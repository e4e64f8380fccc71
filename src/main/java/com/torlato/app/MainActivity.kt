/*
 * Hosts the whole interface as Compose content: on creation the activity sets AppNavigation,
 * wrapped in TorlaToTheme, as its only content.
 */
package com.torlato.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.torlato.app.ui.navigation.AppNavigation
import com.torlato.app.ui.theme.TorlaToTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TorlaToTheme { AppNavigation() }
        }
    }
}
