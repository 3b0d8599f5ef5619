/*
 * Collects the fixed text lambdas for the source choice sheet: an empty-list message, the button
 * labels, and a dialog title. As object fields they are created once and shared across
 * recompositions.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsSourceChoiceSheet {

    /**
     * The LazyItemScope receiver lets this be emitted as an item inside a lazy list, padded on all
     * sides by 24 dp.
     */
    val emptyCandidatesText : @Composable LazyItemScope.() ->  Unit =  {
        Text(
            text = "暂时没有其他候选，可以继续查找。",
            modifier = Modifier.padding(24.dp),
        )
    }

    val continueSearchText : @Composable RowScope.() ->  Unit =  {
        Text("继续查找")
    }

    val contentAccessButtonText : @Composable RowScope.() ->  Unit =  {
        Text("内容访问权限")
    }

    val cancelSearchText : @Composable RowScope.() ->  Unit =  {
        Text("取消查找")
    }

    val allowProviderText : @Composable RowScope.() ->  Unit =  {
        Text("允许选定提供方")
    }

    val cancelText : @Composable RowScope.() ->  Unit =  {
        Text("取消")
    }

    val contentAccessTitle : @Composable () ->  Unit =  {
        Text("内容访问权限")
    }

}
