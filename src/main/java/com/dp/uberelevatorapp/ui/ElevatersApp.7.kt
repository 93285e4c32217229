package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Notice
import com.dp.uberelevatorapp.ui.theme.BrandColors

val Accent = BrandColors.Primary

// ---- inbox screen ------------------------------------------------------------

@Composable
private fun InboxScreen(notices: List<Notice>, send: (AppIntent) -> Unit, repository: CrmRepository) {
    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Reach a rep", fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                Text("Get a call back, or raise a ticket when you need it resolved.",
                    fontSize = 13.sp, color = Color.Gray, textAlign = TextAlign.Center)
            }
        }
        // The header item above is always shown, so an empty list shows it plus this message.
        if (notices.isEmpty()) item {
            Text("No replies to your requests yet.", color = Color.Gray, fontSize = 13.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 20.dp))
        }
        // Keys must be unique ids, since LazyColumn rejects duplicate keys; keying keeps each
        // row's state with its notice when the list changes. Kinds other than the three listed get
        // the bell icon.
        items(notices, key = { it.id }) { n ->
            val icon = when (n.kind) { "ticket" -> "✅"; "follow_up" -> "🔁"; "rating_request" -> "⭐"; else -> "🔔" }
            // Clip comes before background so the tint follows the rounded corners, and padding
            // comes last so content sits inside the border. Unread notices get the tint, read ones
            // white.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
                    .background(if (n.isRead) Color.White else BrandColors.surfaceTint)
                    .border(1.dp, Color(0x14000000), RoundedCornerShape(13.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(icon, fontSize = 20.sp, modifier = Modifier.padding(end = 10.dp))
                // Weight 1 gives the text the width left after the icon, so long titles wrap.
                Column(Modifier.weight(1f)) {
                    Text(n.title, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(n.body, color = Color(0xFF475569), fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}

@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String) =
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label, fontSize = 13.sp) },
        singleLine = true, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth())
