/*
 * Shows a full-screen splash with a mark image, a wordmark and a tagline, all driven by one shared
 * progress value from 0 to 1. A single launched effect animates that value once, then calls the
 * finish callback. Each child reads the value inside graphicsLayer, so it redraws without
 * recomposing. With animation off, progress starts at 1 and the callback fires at once.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.R
import com.dp.uberelevatorapp.ui.theme.BrandColors
import kotlinx.coroutines.delay

@Composable
fun BrandSplash(
    animate: Boolean,
    onFinished: () -> Unit
) {
    // Starting at 1 when not animating draws every element in its final state without running any
    // animation.
    val reveal = remember { Animatable(if (animate) 0f else 1f) }
    // The effect is keyed on Unit and starts only once, so this lets it call the latest callback
    // rather than the one from first composition.
    val currentOnFinished by rememberUpdatedState(onFinished)
    // graphicsLayer translation is in pixels, so the 24 dp offset is converted once here.
    val translationPx = with(LocalDensity.current) { 24.dp.toPx() }

    LaunchedEffect(Unit) {
        if (!animate) {
            currentOnFinished()
            return@LaunchedEffect
        }
        // Finishing takes about 1.1 s in all: 650 ms of easing plus a 450 ms hold.
        reveal.animateTo(1f, tween(durationMillis = 650, easing = FastOutSlowInEasing))
        delay(450)
        currentOnFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.Paper),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.uber_mark),
            contentDescription = "Uber Elevator",
            modifier = Modifier
                .size(112.dp)
                .graphicsLayer {
                    val progress = reveal.value
                    // At progress 0.5 the mark sits 12 dp low at scale 0.96; at 1 it is in place
                    // at full size.
                    translationY = translationPx * (1f - progress)
                    scaleX = 0.92f + progress * 0.08f
                    scaleY = scaleX
                }
        )

        Column(
            modifier = Modifier
                .offset(y = 118.dp)
                .graphicsLayer {
                    val progress = reveal.value
                    // Alpha stays 0 until progress passes 0.25, then climbs linearly, so progress
                    // 0.625 gives 0.5.
                    alpha = ((progress - 0.25f) / 0.75f).coerceIn(0f, 1f)
                    translationY = translationPx * (1f - progress)
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.uber_wordmark),
                contentDescription = null,
                modifier = Modifier
                    .width(240.dp)
                    .height(88.dp)
            )
        }

        Text(
            text = "BUILT TO KEEP YOU MOVING",
            color = BrandColors.Muted,
            fontSize = 10.sp,
            letterSpacing = 1.5.sp,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 32.dp)
                .graphicsLayer { alpha = reveal.value }
        )
    }
}
