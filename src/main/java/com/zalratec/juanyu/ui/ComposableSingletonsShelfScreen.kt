/*
 * Holds fixed composable lambdas for the bookshelf screen: a search icon, a hint line for the
 * grid, and the icon-plus-label contents of two buttons. Each is built once when the object is
 * first used, so callers get the same lambda instance on every recomposition.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsShelfScreen {

    /**
     * The content description is what accessibility services announce, since this icon has no
     * visible label.
     */
    val searchIcon : @Composable () -> Unit =  {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = "搜索小说")
    }

    val shelfItemHint : @Composable LazyGridItemScope.() ->  Unit =  {
        Text(
            text = "每一次翻页，都是一次抵达。",
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The RowScope receiver fits a Button content slot; the icon's description is null because the
     * text beside it already names the action.
     */
    val continueReadingButtonContent : @Composable RowScope.() ->  Unit =  {
        Icon(Icons.Outlined.MenuBook, contentDescription = null)
        Spacer(modifier = Modifier.width(12.dp))
        Text("继续阅读")
    }

    val removeFromShelfButtonContent : @Composable RowScope.() ->  Unit =  {
        Icon(Icons.Outlined.RemoveCircleOutline, contentDescription = null)
        Spacer(modifier = Modifier.width(12.dp))
        Text("移出书架（保留阅读进度）")
    }

}
