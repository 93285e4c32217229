/*
 * Shows one comment as a header row with the author and formatted date, then the comment text
 * below it. Because it extends ColumnScope, the row and the text go straight into the caller's
 * column, which stacks them.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.domain.Comment

@Composable
fun ColumnScope.CommentItem(comment: Comment) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the author take the row's spare width, which pushes the date to the right
        // end.
        Text(comment.author, modifier = Modifier.weight(1f), color = ServiceStyle.Accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(serviceDate(comment.date), color = ServiceStyle.Muted, fontSize = 10.sp)
    }
    Text(comment.text, color = ServiceStyle.Ink, fontSize = 14.sp, lineHeight = 22.sp)
}
