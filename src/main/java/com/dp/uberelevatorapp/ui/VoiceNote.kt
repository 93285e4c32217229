/*
 * Records a voice note to a private file so the user can send or discard it, and separately
 * streams a stored note by id for playback. VoiceRecorder owns the recorder, draft file, timer,
 * flag and message state, and passes them to the top-level start and stop helpers, which change
 * them in place. start runs only after the microphone permission is granted. A finished draft
 * leaves as an UploadVoice intent carrying its path. VoicePlayback builds a new MediaPlayer for
 * each play and releases it on stop, completion, error, or when the id changes or the composable
 * leaves.
 */
package com.dp.uberelevatorapp.ui

import android.Manifest
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import java.io.File
import kotlinx.coroutines.delay

/**
 * The record and send buttons are disabled while busy is true; the seconds counter and error
 * message are shown above the buttons.
 */
@Composable fun VoiceRecorder(busy: Boolean, send: (AppIntent) -> Unit) {
    val context = LocalContext.current; val lifecycle = LocalLifecycleOwner.current.lifecycle
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }; val draft = remember { mutableStateOf<File?>(null) }
    val recording = remember { mutableStateOf(false) }; val seconds = remember { mutableIntStateOf(0) }; val message = remember { mutableStateOf<String?>(null) }
    // Every tap on the record button asks for RECORD_AUDIO again, and recording starts only from
    // this callback once permission is granted; a denial shows a message and records nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start(context, draft, recorder, message, recording, seconds)
        else message.value = "Microphone permission is needed only to record a voice note."
    }
    // Keyed on the recording flag, so the loop restarts when recording begins and ends once the
    // flag turns false; start resets seconds to 0, so the count runs from zero each take.
    LaunchedEffect(recording.value) { while (recording.value) { delay(1000); seconds.intValue += 1 } }
    // On leaving composition this stops and releases any live recorder and deletes an unsent
    // draft; stop sits inside runCatching because it can throw when nothing was captured.
    DisposableEffect(Unit) { onDispose { runCatching { recorder.value?.stop() }; recorder.value?.release(); draft.value?.delete() } }
    DisposableEffect(lifecycle) {
        // When the screen goes to ON_STOP mid-recording, the take is finished through the same
        // stop path as the button, so the draft is kept unless it was too short.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP && recording.value) stop(recorder, draft, message, recording) }
        lifecycle.addObserver(observer); onDispose { lifecycle.removeObserver(observer) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (recording.value) Text("Recording · ${seconds.intValue}s / 120s")
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // While recording, the button stops; otherwise it requests permission, which on grant
            // deletes any previous draft and starts a new take.
            OutlinedButton({ if (recording.value) stop(recorder, draft, message, recording) else launcher.launch(Manifest.permission.RECORD_AUDIO) }, enabled = !busy) {
                Text(if (recording.value) "Stop recording" else if (draft.value != null) "Record again" else "＋ Voice note")
            }
            // The draft is cleared before sending, so the dispose effect no longer deletes the
            // file whose path was just handed off.
            if (!recording.value && draft.value != null) TextButton({ val file = draft.value!!; draft.value = null; send(AppIntent.UploadVoice(file.path)) }, enabled = !busy) { SendArrowIcon(); Spacer(Modifier.width(4.dp)); Text("Send") }
        }
        if (!recording.value && draft.value != null) TextButton({ draft.value?.delete(); draft.value = null }) { TrashIcon(); Spacer(Modifier.width(4.dp)); Text("Discard") }
    }
}

/**
 * All player state is keyed on id, so a different note id starts with fresh, stopped state.
 */
@Composable fun VoicePlayback(id: Long, repo: CrmRepository) {
    val context = LocalContext.current
    val player = remember(id) { mutableStateOf<MediaPlayer?>(null) }; val playing = remember(id) { mutableStateOf(false) }
    val loading = remember(id) { mutableStateOf(false) }; val error = remember(id) { mutableStateOf(false) }
    DisposableEffect(id) { onDispose { player.value?.release() } }
    Column {
        OutlinedButton(onClick = {
            if (playing.value) { player.value?.release(); player.value = null; playing.value = false } else {
                // A new player is made for each play, and loading disables the button until
                // prepare finishes or fails.
                val mediaPlayer = MediaPlayer(); player.value = mediaPlayer; loading.value = true; error.value = false
                runCatching {
                    // The stream URL is the API base URL plus /api/media/ and the id, sent with a
                    // bearer token from the session.
                    mediaPlayer.setDataSource(context, Uri.parse("${repo.api.baseUrl}/api/media/$id"), mapOf("Authorization" to "Bearer ${repo.session.token()}"))
                    mediaPlayer.setOnPreparedListener { loading.value = false; playing.value = true; mediaPlayer.start() }
                    mediaPlayer.setOnCompletionListener { playing.value = false; mediaPlayer.release(); player.value = null }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    mediaPlayer.setOnErrorListener { _, _, _ -> mediaPlayer.release(); player.value = null; playing.value = false; loading.value = false; error.value = true; true }
                    // prepareAsync returns at once; playback starts only in the prepared listener,
                    // and a synchronous failure in any setup call falls to onFailure below.
                    mediaPlayer.prepareAsync()
                }.onFailure { mediaPlayer.release(); player.value = null; loading.value = false; error.value = true }
            }
        }, enabled = !loading.value) { Text(if (loading.value) "Loading voice note…" else if (playing.value) "Stop voice note" else "▶ Play voice note") }
        if (error.value) Text("Voice note unavailable. Check your connection.", color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Deletes any earlier draft and names the new file with a random UUID under the app's private
 * files directory. The recorder is stored and recording set true only after prepare and start
 * succeed. On any failure it releases the recorder, deletes the file and clears every state.
 */
private fun start(context: Context, draft: MutableState<File?>, recorder: MutableState<MediaRecorder?>, message: MutableState<String?>, recording: MutableState<Boolean>, seconds: MutableIntState) {
    draft.value?.delete(); val file = File(context.filesDir, "evidence-${java.util.UUID.randomUUID()}.m4a"); draft.value = file
    // The context-taking constructor is used from Android 12 (S) on, and the deprecated
    // no-argument one below that.
    val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
    runCatching {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); mediaRecorder.setAudioEncodingBitRate(64_000)
        // 120_000 ms is the 120 s cap shown in the recording label, at 64 kbps AAC and 44.1 kHz in
        // an MPEG-4 file.
        mediaRecorder.setAudioSamplingRate(44_100); mediaRecorder.setOutputFile(file.absolutePath); mediaRecorder.setMaxDuration(120_000)
        // Reaching the cap ends the take exactly as tapping Stop would.
        mediaRecorder.setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stop(recorder, draft, message, recording) }
        mediaRecorder.prepare(); recorder.value = mediaRecorder; mediaRecorder.start(); recording.value = true; seconds.intValue = 0; message.value = null
    }.onFailure { mediaRecorder.release(); recorder.value = null; file.delete(); draft.value = null; message.value = "Could not start the microphone. Check permission and try again." }
}

/**
 * The recorder is released and the flag cleared whether or not stop throws; a clean stop keeps the
 * draft and leaves the message as it was.
 */
private fun stop(recorder: MutableState<MediaRecorder?>, draft: MutableState<File?>, message: MutableState<String?>, recording: MutableState<Boolean>) {
    // stop() fails when no audio was captured; the draft is then unusable
    val failed = runCatching { recorder.value?.stop() }.isFailure
    if (failed) { draft.value?.delete(); draft.value = null; message.value = "The recording was too short. Please try again." }
    recorder.value?.release(); recorder.value = null; recording.value = false
}

internal val sendNoteLabel: @Composable RowScope.() -> Unit = {
    Text("Send note")
}

internal val discardRecordingLabel: @Composable RowScope.() -> Unit = {
    Text("Discard recording")
}

/**
 * Both icons pass a null content description, so screen readers skip them and the text beside them
 * carries the meaning.
 */
@Composable
internal fun SendArrowIcon() {
    Icon(Icons.AutoMirrored.Rounded.Send, null, Modifier.size(16.dp))
}

@Composable
internal fun TrashIcon() {
    Icon(Icons.Rounded.Delete, null, Modifier.size(16.dp))
}
