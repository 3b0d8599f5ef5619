package com.zalratec.juanyu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalratec.juanyu.ui.JuanyuTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // viewModel() returns the activity-scoped instance, so reader state survives
            // configuration changes and the theme follows its appearance.
            val vm: ReaderViewModel = viewModel()
            JuanyuTheme(vm.appearance) {
                JuanyuApp(vm)
            }
        }
    }
}
