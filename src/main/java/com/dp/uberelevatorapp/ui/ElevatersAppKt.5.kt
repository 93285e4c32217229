package com.dp.uberelevatorapp.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Notice
import com.dp.uberelevatorapp.domain.Project
import com.dp.uberelevatorapp.domain.Ticket

// State setters and recomposition wrappers for the ElevatersApp composables.

// SignIn text field setter
private fun setSignInFirst(state: MutableState<String>, value: String) {
    // Writing value schedules recomposition of every composable that reads this state.
    state.value = value
}

// SignIn text field setter
private fun setSignInSecond(state: MutableState<String>, value: String) {
    state.value = value
}

// ScanButton result setter
private fun setScannedCode(state: MutableState<String>, value: String) {
    state.value = value
}

// ProjectsScreen selected project setter
fun setSelectedProject(state: MutableState<Long?>, value: Long?) {
    // A null value is stored as given, so passing null clears the selection. This is the only
    // setter here that is public.
    state.value = value
}

// ComposeTicket text field setter
private fun setTicketField1(state: MutableState<String>, value: String) {
    state.value = value
}

// ComposeTicket text field setter
private fun setTicketField2(state: MutableState<String>, value: String) {
    state.value = value
}

// ComposeTicket text field setter
private fun setTicketField3(state: MutableState<String>, value: String) {
    state.value = value
}

// ComposeTicket text field setter
private fun setTicketField4(state: MutableState<String>, value: String) {
    state.value = value
}

// ComposeTicket text field setter
private fun setTicketField5(state: MutableState<String>, value: String) {
    state.value = value
}

// CalendarScreen text field setter
private fun setCalendarField198(state: MutableState<String>, value: String) {
    state.value = value
}

// CalendarScreen text field setter
private fun setCalendarField202(state: MutableState<String>, value: String) {
    state.value = value
}

// NoticeImage loaded bitmap setter
private fun setNoticeBitmap(state: MutableState<Bitmap?>, value: Bitmap) {
    // The parameter is non-null, so this setter only ever stores a loaded bitmap. It cannot reset
    // the state back to null.
    state.value = value
}

@Composable
fun restartBanner(text: String, flag: Boolean, onClick: () -> Unit) {
    Banner(text, flag, onClick)
}

@Composable
fun restartBrand() {
    Brand()
}

@Composable
fun restartCalendarScreen(tickets: List<Ticket>, onIntent: (AppIntent) -> Unit) {
    CalendarScreen(tickets, onIntent)
}

@Composable
fun restartComposeTicket(state: AppState, onIntent: (AppIntent) -> Unit) {
    ComposeTicket(state, onIntent)
}

/**
 * The four ElevatersApp wrappers differ only in their names and all forward the same three
 * arguments. A change to ElevatersApp's parameters has to be repeated in each of them.
 */
@Composable
fun restartElevatersApp0(state: AppState, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    ElevatersApp(state, onIntent, repository)
}

@Composable
fun restartElevatersApp4(state: AppState, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    ElevatersApp(state, onIntent, repository)
}

@Composable
fun restartElevatersApp44(state: AppState, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    ElevatersApp(state, onIntent, repository)
}

@Composable
fun restartElevatersApp5(state: AppState, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    ElevatersApp(state, onIntent, repository)
}

@Composable
fun restartEmptyState(title: String, message: String) {
    EmptyState(title, message)
}

@Composable
fun restartField(value: String, onValueChange: (String) -> Unit, label: String) {
    Field(value, onValueChange, label)
}

@Composable
fun restartInboxScreen(notices: List<Notice>, onIntent: (AppIntent) -> Unit, repository: CrmRepository) {
    InboxScreen(notices, onIntent, repository)
}

@Composable
fun restartNoticeImage(id: Long, repository: CrmRepository) {
    NoticeImage(id, repository)
}

@Composable
fun restartProjectsScreen(projects: List<Project>, onIntent: (AppIntent) -> Unit) {
    ProjectsScreen(projects, onIntent)
}

@Composable
fun restartScanButton(onResult: (String) -> Unit) {
    ScanButton(onResult)
}

@Composable
fun restartSectionHeading(title: String, subtitle: String) {
    SectionHeading(title, subtitle)
}

@Composable
fun restartSignIn(state: AppState, onIntent: (AppIntent) -> Unit) {
    SignIn(state, onIntent)
}
