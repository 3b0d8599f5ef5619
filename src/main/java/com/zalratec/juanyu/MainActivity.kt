/*
 * Hosts the whole UI in one activity. MainActivity creates the ReaderViewModel and theme, and
 * JuanyuApp switches screens using saveable string and index state. The screen string picks a
 * full-page screen, or a three-tab scaffold for "home" and any unknown value. showDetail and read
 * only write state, and a LaunchedEffect turns that state into vm.openBook calls once the view
 * model is ready. OperationsHost wraps the content, receives the current route key and can jump to
 * tabs or the about page.
 */
package com.zalratec.juanyu

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalratec.juanyu.ops.LocalOperationActive
import com.zalratec.juanyu.ops.OperationsHost
import com.zalratec.juanyu.ui.AboutScreen
import com.zalratec.juanyu.ui.DetailScreen
import com.zalratec.juanyu.ui.DiscoverScreen
import com.zalratec.juanyu.ui.JuanyuTheme
import com.zalratec.juanyu.ui.LicensesScreen
import com.zalratec.juanyu.ui.ProfileScreen
import com.zalratec.juanyu.ui.ReaderScreen
import com.zalratec.juanyu.ui.ShelfScreen
import com.zalratec.juanyu.ui.SourceManagementScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val vm: ReaderViewModel = viewModel()
            JuanyuTheme(vm.appearance) {
                JuanyuApp(vm)
            }
        }
    }
}

@Composable
internal fun JuanyuApp(vm: ReaderViewModel) {
    // rememberSaveable keeps this navigation state across configuration changes; tab 0 is
    // bookshelf, 1 discover, 2 profile.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Known values are home, detail, reader, sources, about and licenses; anything else renders
    // the home scaffold.
    var screen by rememberSaveable { mutableStateOf("home") }
    var bookId by rememberSaveable { mutableStateOf("tide") }
    var readerFrom by rememberSaveable { mutableStateOf("home") }
    var requestedChapter by rememberSaveable { mutableStateOf<Int?>(null) }

    fun showDetail(id: String) {
        bookId = id
        screen = "detail"
    }

    // Opens the reader and remembers which screen to return to.
    fun read(id: String, chapter: Int? = null) {
        bookId = id
        requestedChapter = chapter
        // screen must be captured before the next line overwrites it, otherwise readerFrom would
        // always be "reader" and back would not leave the reader.
        readerFrom = screen
        screen = "reader"
    }

    val view = LocalView.current
    val colors = MaterialTheme.colorScheme
    // Runs after every successful composition, so bar colors follow theme changes from
    // vm.appearance.
    SideEffect {
        val window = (view.context as Activity).window
        window.statusBarColor = colors.background.toArgb()
        window.navigationBarColor = colors.background.toArgb()
        // Light system bar icons only on a bright background.
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = colors.background.red > 0.5f
        WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = colors.background.red > 0.5f
    }

    LaunchedEffect(screen, bookId, vm.ready) {
        if (vm.ready && screen in setOf("detail", "reader")) {
            // The chapter is consumed once and cleared before openBook, so read(id, 3) passes 3
            // only the first time; a later restart, such as vm.ready changing, passes null.
            // requestedChapter is not an effect key, so changing it alone does not restart the
            // effect.
            val chapterToOpen = requestedChapter
            requestedChapter = null
            vm.openBook(bookId, screen == "reader", chapterToOpen)
        }
    }

    // Disabled on home so the system handles back there; reader returns to readerFrom, licenses to
    // about, everything else to home.
    BackHandler(screen != "home") {
        screen = when (screen) {
            "reader" -> readerFrom
            "licenses" -> "about"
            else -> "home"
        }
    }

    val activity = view.context as ComponentActivity
    // The route key joins screen and tab, e.g. "home:1" for discover; other routes are ignored,
    // and "about" leaves tab unchanged.
    OperationsHost(activity, "$screen:$tab", screen == "home", { route ->
        when (route) {
            "bookshelf" -> {
                screen = "home"
                tab = 0
            }
            "discover" -> {
                screen = "home"
                tab = 1
            }
            "profile" -> {
                screen = "home"
                tab = 2
            }
            "about" -> screen = "about"
        }
    }) {
        Surface(Modifier.fillMaxSize(), color = colors.background) {
            when (screen) {
                "sources" -> SourceManagementScreen(vm, { screen = "home" })
                "about" -> AboutScreen({ screen = "home" }, { screen = "licenses" })
                "licenses" -> LicensesScreen({ screen = "about" })
                "reader" -> ReaderScreen(vm, { screen = readerFrom }, {
                    // This second callback leaves the reader straight for the bookshelf tab rather
                    // than the recorded origin.
                    screen = "home"
                    tab = 0
                })
                "detail" -> DetailScreen(vm, { screen = "home" }, { read(bookId, it) })
                else -> Scaffold(
                    bottomBar = {
                        NavigationBar(containerColor = colors.background, tonalElevation = 0.dp) {
                            val names = listOf("书架", "找书", "我的")
                            val icons = listOf(
                                Icons.Outlined.AutoStories,
                                Icons.Outlined.Explore,
                                Icons.Outlined.PersonOutline,
                            )
                            // names and icons match by index, and i is the tab number; choosing
                            // any tab other than discover (1) cancels a running search.
                            names.forEachIndexed { i, name ->
                                NavigationBarItem(
                                    selected = tab == i,
                                    onClick = {
                                        if (i != 1) vm.cancelSearch()
                                        tab = i
                                    },
                                    icon = { Icon(icons[i], name) },
                                    label = { Text(name) },
                                    colors = NavigationBarItemDefaults.colors(indicatorColor = colors.primaryContainer),
                                )
                            }
                        }
                    },
                    containerColor = colors.background,
                ) { padding ->
                    Crossfade(tab, Modifier.padding(padding), label = "main-tab") { selected ->
                        // Only the visible tab counts as active for running operations.
                        CompositionLocalProvider(LocalOperationActive provides (LocalOperationActive.current && selected == tab)) {
                            // The AND with the parent value keeps this false while the host is
                            // inactive; during the crossfade the outgoing tab still composes, but
                            // with selected != tab.
                            when (selected) {
                                // The fourth callback switches to discover, tab 1.
                                0 -> ShelfScreen(vm, { showDetail(it) }, { read(it) }, { tab = 1 })
                                1 -> DiscoverScreen(vm, { showDetail(it) }, { screen = "sources" })
                                else -> ProfileScreen(vm, { screen = "about" })
                            }
                        }
                    }
                }
            }
        }
    }
}
