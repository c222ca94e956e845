package com.brararia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the Compose UI can draw behind system bars.
        enableEdgeToEdge()
        setContent { YikoApp() }
    }
}
