/*
 * Renders one project's card body and lets the header toggle which project is expanded, using a
 * shared MutableState that holds one project id or null. A header click writes into that state,
 * and the expand marker and lift list are shown only when the stored id equals this project's id,
 * so a card sharing the state with others expands only while its id is the one held. When
 * expanded, lifts are grouped by wing, and each lift's button passes a ComposeTicket intent to
 * send.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Project

/**
 * Content block of one project card: header row (name/address + expand marker),
 * the "N lifts in service" caption, and, only when this project is expanded,
 * its lifts grouped by wing. The header row is clickable to expand/collapse.
 */
@Composable
internal fun ColumnScope.ProjectCardContent(
    selected: MutableState<Long?>,
    project: Project,
    send: (AppIntent) -> Unit,
) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().clickable {
                    // Clicking an expanded card stores null, which collapses it; otherwise this id
                    // replaces whatever was held. For example, with state 7 and project.id 7 the
                    // state becomes null, and with state 3 it becomes 7.
                    selected.value = if (selected.value == project.id) null else project.id
                },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(project.name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        project.address,
                        Modifier.padding(top = 5.dp),
                        color = Muted,
                        fontSize = 12.sp,
                    )
                }
                Text(
                    if (selected.value == project.id) "−" else "+",
                    fontSize = 24.sp,
                )
            }
            // Counts every lift in the project, including lifts with blank wings, whether or not
            // the card is expanded.
            Text(
                "${project.lifts.size} lifts in service",
                color = Accent,
                fontSize = 11.sp,
            )
            if (selected.value == project.id) {
                // Blank or whitespace-only wing names merge into one "Main building" group;
                // groupBy keeps first-seen order, so wing headings follow the order of the lift
                // list.
                val groups = project.lifts.groupBy { it.wing.ifBlank { "Main building" } }
                groups.forEach { (wing, lifts) ->
                    Text(
                        wing.uppercase(),
                        color = Muted,
                        fontSize = 10.sp,
                        letterSpacing = 1.sp,
                    )
                    // Each button only hands its lift to send and leaves the selection unchanged,
                    // so the card stays expanded after a tap.
                    lifts.forEach { lift ->
                        OutlinedButton(
                            onClick = { send(AppIntent.ComposeTicket(lift)) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                        ) {
                            RaiseServiceLabel(lift)
                        }
                    }
                }
            }
        }
}
