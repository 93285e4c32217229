package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState

@Composable
private fun ProjectsScreen(state: AppState, onIntent: (AppIntent) -> Unit) {
    // Only the bottom padding depends on role: superadmin gets 100.dp and everyone else, including
    // a null session, gets 22.dp. The other three sides stay at 22.dp.
    val padding = if (state.session?.role == "superadmin") 100.dp else 22.dp
    LazyColumn(
        contentPadding = PaddingValues(start = 22.dp, top = 24.dp, end = 22.dp, bottom = padding),
        verticalArrangement = Arrangement.spacedBy(17.dp)
    ) {
        item { SectionTitle("Projects") }
        item { ScanButton { onIntent(AppIntent.ResolveQr(it)) } }
        // The empty message is added before the items call. With no projects, items adds nothing,
        // so the list shows only the title, the scan button and this text.
        if (state.projects.isEmpty()) {
            item { EmptyText("No projects available.") }
        }
        // Project ids are used as keys, so they must be unique within state.projects. LazyColumn
        // throws on duplicate keys.
        items(state.projects, key = { it.id }) { project ->
            ProjectCard(
                color = Dark,
                project = project,
                dueIds = emptyList(),
                onClick = { onIntent(AppIntent.SelectProject(project)) }
            )
        }
    }
}

@Composable
private fun ComposeTicket(state: AppState, onIntent: (AppIntent) -> Unit) {
    // These fields are saved without keys, so they survive recreation and are kept when the
    // selected lift changes. Only the acknowledgement resets.
    var note by rememberSaveable { mutableStateOf("") }
    var detail by rememberSaveable { mutableStateOf("") }
    // The defaults "breakdown" and "normal" must equal a value in issueTypes and urgencies.
    // Otherwise no chip starts selected, yet the default is still submitted.
    var kind by rememberSaveable { mutableStateOf("breakdown") }
    var priority by rememberSaveable { mutableStateOf("normal") }
    var status by rememberSaveable { mutableStateOf("") }
    // Reset whenever the selected lift changes.
    var acknowledged by rememberSaveable(state.selectedLift?.id) { mutableStateOf(false) }
    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(17.dp)
    ) {
        item { HeroCard("Fast ticket submission.", "Checklist → priority → submit.") }
        item {
            SectionTitle("Lift allocation") {
                Text("One ticket can cover all lifts or a selected lift.", color = Muted)
            }
        }
        item {
            OutlinedTextField(
                value = status,
                onValueChange = { status = it },
                label = { Text("Current status required") },
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // With no lift selected, each project is listed as a card that sends SelectProject. Once a
        // lift is set, this list is replaced by the allocation card.
        if (state.selectedLift == null) {
            item { Text("Select project lift or CCTV", fontWeight = FontWeight.Black, fontSize = 22.sp) }
            // These items are added without keys, one per project in list order.
            for (project in state.projects) {
                item {
                    Card(
                        onClick = { onIntent(AppIntent.SelectProject(project)) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(project.name, fontWeight = FontWeight.Black)
                            Text("Choose this project", color = Muted)
                        }
                    }
                }
            }
            if (state.projects.isEmpty()) {
                item { EmptyText("No projects available for ticketing.") }
            }
        } else {
            item {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Dark)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(state.selectedLift.projectName, fontWeight = FontWeight.Black, fontSize = 20.sp, color = Color.White)
                        Text(state.selectedLift.name, fontSize = 26.sp, fontWeight = FontWeight.Black, color = Color.White)
                        Text("Clear lift/project changes allocation.", color = Color.White)
                    }
                }
            }
        }
        item {
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                label = { Text("Admin note") },
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            OutlinedTextField(
                value = detail,
                onValueChange = { detail = it },
                label = { Text("Issue details") },
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth(),
                minLines = 3
            )
        }
        item {
            Text("Issue type", fontWeight = FontWeight.Black, fontSize = 18.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                issueTypes.forEach { item ->
                    InputChip(selected = kind == item.value, onClick = { kind = item.value }, label = { Text(item.title) })
                }
            }
        }
        item {
            Text("Urgency", fontWeight = FontWeight.Black, fontSize = 18.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                urgencies.forEach { item ->
                    InputChip(selected = priority == item.value, onClick = { priority = item.value }, label = { Text(item.title) })
                }
            }
        }
        // The power acknowledgement is shown only to the customer role and only after a lift is
        // selected. In every other case this screen never changes the flag, so it is submitted as
        // it already stands for the current lift, false by default.
        if (state.session?.role == "customer" && state.selectedLift != null) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFECFDF5)),
                    border = BorderStroke(1.dp, Color(0xFF86EFAC))
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(verticalAlignment = Alignment.Top) {
                            Icon(Icons.Default.CheckCircle, null, tint = Accent)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text("Before starting the ticket", fontWeight = FontWeight.Black)
                                Text("Disconnect the power supply for every selected lift/CCTV in this ticket.", color = Color(0xFF475569), fontSize = 13.sp)
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = acknowledged,
                                onCheckedChange = { acknowledged = it }
                            )
                            Text("I have disconnected the power supply and understand the submit will not proceed until this is checked.", color = Dark, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        item {
            // The button is not gated on acknowledged here. The flag is passed along with note,
            // detail, kind and priority, and the intent handler acts on it.
            PrimaryButton(text = "Submit ticket", loading = state.isLoading) {
                onIntent(
                    AppIntent.SubmitTicket(
                        note = note,
                        detail = detail,
                        kind = kind,
                        priority = priority,
                        powerIsolationAcknowledged = acknowledged
                    )
                )
            }
        }
    }
}
