/*
 * Wraps the comment at index in a service panel for one lazy-list row; index must be within
 * comments.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dp.uberelevatorapp.domain.Comment

@Composable
fun LazyItemScope.CommentLazyItem(comments: List<Comment>, index: Int) {
    val comment = comments[index]
    ServicePanel {
        CommentItem(comment)
    }
}
