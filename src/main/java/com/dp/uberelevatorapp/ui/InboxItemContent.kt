/*
 * Returns a composable lambda that a lazy list calls with each index. It reads the notice at that
 * index and renders it as a card whose click sends an AppIntent.ReadNotice with that notice's id.
 * The repository is passed on only to NoticeImage, and only for notices that have an image.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Notice

// Item content of the inbox list: a notice card that marks the notice as read on click.
internal fun InboxItemContent(items: List<Notice>, send: (AppIntent) -> Unit, repo: CrmRepository): @Composable LazyItemScope.(Int) -> Unit {
    // The index must lie within items, or the list access throws.
    return { i: Int ->
        val notice = items[i]
        Card(
            onClick = { send(AppIntent.ReadNotice(notice.id)) },
            modifier = Modifier.fillMaxWidth(),
            shape = CardShape,
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(
                Modifier.padding(19.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Unread notices get a bullet prefix, and read ones show the bare title; an unread
                // "Outage" renders as "● Outage".
                Text((if (notice.read) "" else "● ") + notice.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                if (notice.hasImage) { NoticeImage(notice.id, repo) }
                Text(notice.body, color = Muted, fontSize = 12.sp, lineHeight = 20.sp)
                // The hint appears only while notice.read is false.
                if (!notice.read) { Text("Tap to mark as read", color = Accent, fontSize = 10.sp) }
            }
        }
    }
}
