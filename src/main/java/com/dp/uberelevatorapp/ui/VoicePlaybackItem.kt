/*
 * Shows voice playback for a media item, passing only its id and the repository on to
 * VoicePlayback.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.Media

@Composable
fun ColumnScope.VoicePlaybackItem(media: Media, repo: CrmRepository) = VoicePlayback(media.id, repo)
