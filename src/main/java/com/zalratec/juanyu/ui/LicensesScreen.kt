/*
 * Shows the text files bundled under assets/licenses, first as a list of documents and then, once
 * one is picked, as a scrollable column of its paragraphs. One nullable file name holds the
 * navigation state: null means the list is showing, and a name means that document is open. The
 * listing and the paragraphs are both loaded off the main thread through produceState, so the
 * screen first draws with empty lists and fills in when each read returns. The back arrow and the
 * system back gesture share one handler.
 */
package com.zalratec.juanyu.ui

import android.content.res.AssetManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalratec.juanyu.ui.ComposableSingletonsLicensesScreen.backIcon
import com.zalratec.juanyu.ui.ComposableSingletonsLicensesScreen.licensesIntroItem
import com.zalratec.juanyu.ui.ComposableSingletonsLicensesScreen.loadingItem
import com.zalratec.juanyu.ui.ComposableSingletonsLicensesScreen.noticeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LicensesScreen(onBack: () -> Unit) {
    val assets = LocalContext.current.assets
    var selected by remember { mutableStateOf<String?>(null) }
    // Keyed on the asset manager, so the folder is listed again only if that object changes. Until
    // the listing returns, the list holds just the two leading items.
    val documents by produceState(emptyList<String>(), assets) {
        value = withContext(Dispatchers.IO) { listDocuments(assets) }
    }
    // Keyed on the selection, so the producer restarts whenever a document is opened or closed.
    // Closing runs it once more, which only clears the value.
    val paragraphs by produceState(emptyList<String>(), selected) {
        // Clears the previous document's text at once, so a newly opened file shows the loading
        // item rather than the old paragraphs.
        value = emptyList()
        val file = selected
        if (file != null) {
            // readParagraphs splits the text on blank lines and joins each paragraph's lines with
            // spaces, so "A\nB\n\nC" becomes ["A B", "C"].
            value = withContext(Dispatchers.IO) { readParagraphs(assets, file) }
        }
    }

    // Closes the open document first; leaves the screen only from the list.
    fun back() { if (selected == null) onBack() else selected = null }
    // Enabled only while a document is open. On the list, the system back goes to whatever sits
    // below this handler, and back() reaches onBack only from the arrow.
    BackHandler(enabled = selected != null, onBack = ::back)

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = if (selected == null) "开源许可与版权声明" else licenseTitle(selected!!),
                        style = MaterialTheme.typography.titleMedium,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = ::back) { backIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        // A fresh list (and scroll position) for each opened document.
        key(selected) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (selected == null) {
                    item { licensesIntroItem() }
                    item { noticeItem() }
                    // Uses the file name as the item key, which relies on the names in one asset
                    // folder being distinct.
                    items(documents, key = { it }) { document ->
                        DocumentItem(
                            document = document,
                            onClick = { selected = document },
                        )
                    }
                } else {
                    // An empty paragraph list is read as still loading.
                    if (paragraphs.isEmpty()) {
                        item { loadingItem() }
                    }
                    // Has no key because paragraph texts may repeat within one file.
                    items(paragraphs) { paragraph ->
                        ParagraphItem(paragraph)
                    }
                }
            }
        }
    }
}

/**
 * Maps known file names to fixed display titles. Any other name loses its last extension and has
 * its hyphens turned into spaces, so "foo-MIT.txt" becomes "foo MIT".
 */
private fun licenseTitle(file: String): String = when (file) {
    "THIRD_PARTY_NOTICES.txt" -> "组件来源与版权声明"
    "legado-GPL-3.0.txt" -> "Legado · GPL-3.0"
    "pagecurl-Apache-2.0.txt" -> "Pagecurl · Apache-2.0"
    "rhino-MPL-2.0.txt" -> "Rhino · MPL-2.0"
    "openjdk-GPL2-Classpath.txt" -> "OpenJDK · GPL-2.0 与 Classpath 例外"
    else -> file.substringBeforeLast('.').replace('-', ' ')
}

/** The documents shipped in assets/licenses, in file-name order. */
private fun listDocuments(assets: AssetManager): List<String> = assets.list("licenses").orEmpty().sorted()

/**
 * Paragraphs are separated by blank lines; the hard line breaks inside one are joined so the text
 * wraps to the screen.
 */
private fun readParagraphs(assets: AssetManager, file: String): List<String> =
    assets.open("licenses/$file").bufferedReader(Charsets.UTF_8).use { it.readText() }
        .split(Regex("""\r?\n\s*\r?\n"""))
        .map { paragraph -> paragraph.lines().joinToString(" ") { it.trim() }.trim() }
        .filter { it.isNotEmpty() }

/**
 * Draws a rounded, clickable card with the display title from licenseTitle and, beneath it, the
 * raw file name in smaller muted text.
 */
@Composable
private fun DocumentItem(document: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(18.dp)) {
            Text(licenseTitle(document), style = MaterialTheme.typography.titleMedium)
            Text(
                document,
                Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Draws one paragraph as plain body text. Wrapping comes from readParagraphs having already joined
 * the hard line breaks.
 */
@Composable
private fun ParagraphItem(paragraph: String) {
    Text(paragraph, style = MaterialTheme.typography.bodyMedium)
}
