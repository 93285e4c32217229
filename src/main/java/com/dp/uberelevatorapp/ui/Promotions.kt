/*
 * Shows promotions from the app state in two forms: a swiping banner carousel and a single offer
 * dialog. PromotionSlider and AppOfferDialog both read an instant from promotionClock. Each
 * filters state.promotions by kind, by appearsOn for the current destination, and by isCurrent at
 * that instant. Taps become AppIntents passed to send. The carousel advances on a timer only while
 * resumed, not paused, not being dragged and holding at least two slides, and images load through
 * PromotionImage on the IO dispatcher.
 */
package com.dp.uberelevatorapp.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dp.uberelevatorapp.data.CrmRepository
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Promotion
import com.dp.uberelevatorapp.ui.theme.BrandColors
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun promotionClock(): Instant {
    // The instant lives in remembered state that runPromotionClock receives; reading now.value
    // below subscribes the caller, so each write to it recomposes that caller and re-runs its
    // isCurrent filters.
    val now = remember { mutableStateOf(Instant.now()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle runs the block while the lifecycle is at least STARTED, cancels it
        // when the lifecycle drops below, and restarts it on return; keying on lifecycleOwner
        // restarts the effect if the owner changes.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { runPromotionClock(now) }
    }
    return now.value
}

@Composable
fun PromotionSlider(state: AppState, send: (AppIntent) -> Unit, repo: CrmRepository) {
    val now = promotionClock()
    // Only kinds "banner" and "both" qualify here, so an "offer" promotion never appears in the
    // slider and a "both" promotion can appear in the slider and the dialog at once.
    val promotions = state.promotions.filter {
        (it.kind == "banner" || it.kind == "both") &&
            it.appearsOn(state.destination) && it.isCurrent(now)
    }
    // With no eligible banner, nothing is composed at all, including the indicator row.
    if (promotions.isEmpty()) return
    // Keyed on state and send, so the remembered lambda is rebuilt whenever state changes and
    // always navigates with the current session role.
    val openPromotion = remember(state, send) {
        { promotion: Promotion ->
            send(AppIntent.Navigate(promotion.target(state.session?.role.orEmpty())))
        }
    }
    // The image slot draws nothing for promotions without an image, leaving only the accent colour
    // and decoration behind the text.
    PromotionCarousel(
        promotions = promotions,
        onOpen = openPromotion,
        image = { promotion -> if (promotion.hasImage) PromotionImage(promotion, repo, Modifier.fillMaxSize(), ContentScale.Crop) },
    )
}

@Composable
private fun PromotionCarousel(
    promotions: List<Promotion>,
    onOpen: (Promotion) -> Unit,
    image: @Composable BoxScope.(Promotion) -> Unit,
) {
    // pageCount is a lambda, so the pager reads the current list size each time rather than the
    // size at first composition.
    val pager = rememberPagerState(pageCount = { promotions.size })
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val isDragged by pager.interactionSource.collectIsDraggedAsState()
    val isPaused = remember { mutableStateOf(false) }
    val accessibilityManager = LocalAccessibilityManager.current
    // The accessibility manager may lengthen the 6000 ms base interval to suit the user's
    // settings; with no manager the interval stays 6000 ms.
    val intervalMillis = accessibilityManager?.calculateRecommendedTimeoutMillis(
        originalTimeoutMillis = 6_000,
        containsText = true,
        containsControls = true,
    ) ?: 6_000
    // Any change to these keys cancels the running loop and starts a new one. A drag stops
    // auto-scrolling, and releasing restarts it with a fresh interval rather than resuming a
    // partly elapsed one.
    LaunchedEffect(promotions.map { it.key }, isPaused.value, isDragged, lifecycleOwner, intervalMillis) {
        // A single slide has nothing to rotate to, and a paused or dragged pager must not move
        // under the user.
        if (promotions.size < 2 || isPaused.value || isDragged) return@LaunchedEffect
        // The loop only runs while RESUMED, so a backgrounded screen does not keep paging.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            autoScrollPromotions(intervalMillis, pager, promotions)
        }
    }
    Column {
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(bottom = if (promotions.size > 1) 24.dp else 0.dp),
            pageSpacing = 10.dp,
            key = { index -> promotions[index].id },
        ) { page ->
            PromotionSlide(
                promotion = promotions[page],
                index = page,
                total = promotions.size,
                onOpen = { onOpen(promotions[page]) },
                image = image,
            )
        }
        if (promotions.size > 1) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Shows a window of at most five dots, trying to keep the current page third. With
                // 8 slides and page 6: 6-2=4 is clamped into 0..3 to give 3, and last is 8, so
                // dots 3 to 7 show. With page 1, first is clamped to 0 and dots 0 to 4 show. With
                // 3 slides the upper bound is coerced to 0, so dots 0 to 2 show.
                val first = (pager.currentPage - 2).coerceIn(0, (promotions.size - 5).coerceAtLeast(0))
                val last = minOf(first + 5, promotions.size)
                for (page in first until last) {
                    val active = pager.currentPage == page
                    // Each dot animates its own width between 6 dp and 24 dp as it becomes active
                    // or inactive.
                    val width by animateDpAsState(if (active) 24.dp else 6.dp, label = "Slide indicator")
                    Box(
                        modifier = Modifier
                            .sizeIn(minWidth = 32.dp, minHeight = 48.dp)
                            .semantics {
                                // Pages are zero-based, so one is added for the spoken position.
                                contentDescription = "Show banner ${page + 1} of ${promotions.size}"
                                selected = active
                            }
                            .clickable { scope.launch { pager.animateScrollToPage(page) } },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier
                                .size(width, 6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(if (active) BrandColors.Primary else BrandColors.OnDark),
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                // isPaused is a key of the auto-scroll effect, so toggling it stops or restarts
                // the timer immediately.
                TextButton(onClick = { isPaused.value = !isPaused.value }) {
                    Text(
                        if (isPaused.value) "Play slides" else "Pause",
                        color = BrandColors.Muted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun PromotionSlide(
    promotion: Promotion,
    index: Int,
    total: Int,
    onOpen: () -> Unit,
    image: @Composable BoxScope.(Promotion) -> Unit,
) {
    // Font scale is floored at 1, so the slide grows for large text but never shrinks below 252
    // dp; at font scale 1.3 the height is 327.6 dp.
    val fontScale = maxOf(LocalDensity.current.fontScale, 1f)
    // The background cycles over three colours by position: indices 0, 3 and 6 use Midnight,
    // indices 1 and 4 use the first literal, and indices 2 and 5 use the second.
    val accent = when (index % 3) {
        1 -> Color(0xFF193E55)
        2 -> Color(0xFF514031)
        else -> BrandColors.Midnight
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(252.dp * fontScale)
            .clip(RoundedCornerShape(24.dp))
            .background(accent),
        contentAlignment = Alignment.TopStart,
    ) {
        // Layers are drawn in order, so the image covers the decoration, the gradient covers the
        // image, and the text sits on top.
        Canvas(Modifier.fillMaxSize()) { drawSlideDecor() }
        image(promotion)
        // The gradient runs from 97% opacity on the left to 42% on the right, so the left-aligned
        // text stays readable while the image shows more on the right.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            accent.copy(alpha = 0.97f),
                            accent.copy(alpha = 0.83f),
                            accent.copy(alpha = 0.42f),
                        ),
                    ),
                ),
        )
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "ASCENDA / FOR YOU",
                    modifier = Modifier.weight(1f),
                    color = BrandColors.Highlight,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.2.sp,
                )
                Surface(shape = RoundedCornerShape(20.dp), color = Color.White.copy(alpha = 0.12f)) {
                    Text(
                        "${index + 1} / $total",
                        Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                promotion.title,
                color = Color.White,
                fontSize = 25.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.6).sp,
                lineHeight = 29.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                promotion.body,
                color = BrandColors.Line,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The weighted spacer takes the leftover height, which pins the button to the bottom
            // of the slide.
            Spacer(Modifier.weight(1f))
            Button(
                onClick = onOpen,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandColors.Highlight,
                    contentColor = BrandColors.Steel,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // A weight with fill = false lets a long label shrink and end in an ellipsis so
                // the arrow stays visible, while a short label keeps its natural width.
                Text(
                    promotion.buttonLabel,
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(16.dp))
                Text("→", fontSize = 18.sp)
            }
        }
    }
}

/**
 * Draws two faint circles centred on the right edge at 40% of the height, with radii of 62% and
 * 42% of the width. It also draws five slanted lines, each 8% of the width apart, that lean left
 * by 22% of the height at the bottom.
 */
private fun DrawScope.drawSlideDecor() {
    val width = size.width
    val height = size.height
    drawCircle(Color.White.copy(alpha = 0.06f), width * 0.62f, Offset(width, height * 0.40f))
    drawCircle(Color.White.copy(alpha = 0.05f), width * 0.42f, Offset(width, height * 0.40f))
    repeat(5) { index ->
        val x = width * (0.66f + index * 0.08f)
        drawLine(
            color = Color.White.copy(alpha = 0.08f),
            start = Offset(x, 0f),
            end = Offset(x - height * 0.22f, height),
            strokeWidth = 2.dp.toPx(),
        )
    }
}

@Preview
@Composable
private fun PromotionCarouselPreview() {
    // The sample promotions have no images, and the no-op onOpen and image slots let the carousel
    // render without a repository.
    val samples = listOf(
        Promotion(
            id = 1,
            title = "A smoother ride. Every day.",
            body = "Explore maintenance plans for the lifts you rely on.",
            hasImage = false,
            placement = "home",
            kind = "banner",
            buttonLabel = "Explore plans",
            destination = "plans",
            revision = "1",
        ),
        Promotion(
            id = 2,
            title = "Care on every level.",
            body = "Your service team is just a request away.",
            hasImage = false,
            placement = "home",
            kind = "banner",
            buttonLabel = "View your projects",
            destination = "projects",
            revision = "1",
        ),
    )
    MaterialTheme {
        Box(Modifier.background(BrandColors.Paper).padding(22.dp), contentAlignment = Alignment.TopStart) {
            PromotionCarousel(samples, onOpen = {}, image = {})
        }
    }
}

@Composable
fun AppOfferDialog(state: AppState, send: (AppIntent) -> Unit, repo: CrmRepository) {
    val now = promotionClock()
    // Returning here sends no DismissOffer, so the offer is only held back and can appear again
    // once none of these conditions hold.
    if (
        state.loading || state.offline || state.selectedTicket != null ||
            state.composing || state.editingProfile
    ) return
    // Only the first eligible offer is shown. Kinds "offer" and "both" qualify, and keys in
    // dismissedOffers are skipped, so once a dismissal adds a key to that set, the next eligible
    // offer takes its place.
    val offer = state.promotions.firstOrNull {
        (it.kind == "offer" || it.kind == "both") &&
            it.appearsOn(state.destination) &&
            it.key !in state.dismissedOffers &&
            it.isCurrent(now)
    } ?: return
    // Back presses and taps outside the dialog dismiss the offer by key, the same as the close and
    // "not now" buttons.
    Dialog(onDismissRequest = { send(AppIntent.DismissOffer(offer.key)) }) {
        Surface(shape = RoundedCornerShape(28.dp), color = BrandColors.Paper) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 620.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("SOMETHING FOR YOU", color = BrandColors.Muted, fontSize = 9.sp, letterSpacing = 1.5.sp)
                    TextButton(onClick = { send(AppIntent.DismissOffer(offer.key)) }, content = PromotionLabels.closeLabel)
                }
                if (offer.hasImage) PromotionImage(offer, repo)
                Text(offer.title, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 34.sp)
                Text(offer.body, color = BrandColors.Muted, fontSize = 14.sp, lineHeight = 23.sp)
                // The offer is dismissed before navigating, so it is not offered again after the
                // user acts on it.
                Button(
                    onClick = {
                        send(AppIntent.DismissOffer(offer.key))
                        send(AppIntent.Navigate(offer.target(state.session?.role.orEmpty())))
                    },
                    Modifier.fillMaxWidth(),
                ) { Text("${offer.buttonLabel} ↗") }
                TextButton(
                    onClick = { send(AppIntent.DismissOffer(offer.key)) },
                    Modifier.align(Alignment.CenterHorizontally),
                    content = PromotionLabels.notNowLabel,
                )
            }
        }
    }
}

/**
 * The default modifier and scale suit the dialog, fitting the whole image within a 190 dp height;
 * the slider passes fillMaxSize with Crop instead.
 */
@Composable
private fun PromotionImage(
    promotion: Promotion,
    repository: CrmRepository,
    modifier: Modifier = Modifier.fillMaxWidth().heightIn(max = 190.dp),
    scale: ContentScale = ContentScale.Fit,
) {
    val key = promotion.key
    val signedInUser = repository.session.user()?.userId
    // The state is keyed on the promotion key and signed-in user, so a change to either resets it
    // to null and no earlier bitmap is shown while the new one loads.
    val image = remember(key, signedInUser) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(key, signedInUser) {
        // The load runs on the IO dispatcher and the result is assigned back in the effect's
        // scope; leaving the composition or a key change cancels the pending load.
        image.value = withContext(Dispatchers.IO) { loadPromotionImage(repository, promotion) }
    }
    // Until a bitmap arrives, or if the loader yields null, nothing is drawn and the image takes
    // no space.
    image.value?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = scale,
        )
    }
}
