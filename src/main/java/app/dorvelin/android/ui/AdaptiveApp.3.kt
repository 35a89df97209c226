package app.dorvelin.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This excerpt holds the NavBar composable, which draws the bottom tab bar with
// animated, glowing tab items and an optional badge on the saved tab.
@Composable
private fun NavBar(current: Tab, savedCount: Int, onSelect: (Tab) -> Unit) {
    // The bar is padded inside the navigation-bar inset so it floats above it.
    // Floating pill + frosted fill + cyan glow.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Shadow comes before clip so the glow is drawn outside the rounded shape instead of being
        // clipped away. widthIn caps fillMaxWidth at 420dp on wide screens.
        Row(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                // cyan ambient glow under the floating capsule
                .shadow(18.dp, RoundedCornerShape(30.dp), spotColor = violet, ambientColor = cyan)
                .clip(RoundedCornerShape(30.dp))
                .background(Color(0xE60F1530))
                .border(1.dp, glassBorder, RoundedCornerShape(30.dp))
                .padding(6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs appear in enum declaration order.
            Tab.entries.forEach { tab ->
                val selected = tab == current
                // icon bounces (overshoot) + the glow plate breathes on selection
                val scale by animateFloatAsState(
                    if (selected) 1.12f else 1f,
                    spring(dampingRatio = 0.4f, stiffness = 1500f),
                    label = "s",
                )
                // At full glow the plate reaches 0.16 alpha.
                val glow by animateFloatAsState(
                    if (selected) 1f else 0f,
                    tween(260),
                    label = "g",
                )
                // No ripple; the glow plate shows the selection instead
                val interactionSource = remember { MutableInteractionSource() }
                // weight(1f) splits the bar evenly between tabs. Clip comes before background and
                // clickable, so the glow and the touch area share the rounded shape, and the later
                // padding stays clickable.
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(24.dp))
                        .background(cyan.copy(alpha = glow * 0.16f)) // breathing selection glow
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { onSelect(tab) },
                        )
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The Box is sized by the wider of the icon and the badge. The badge's 18dp
                    // start padding pushes it past most of the 24dp icon, so it overlaps the
                    // icon's top-right corner.
                    Box(contentAlignment = Alignment.TopStart) {
                        Icon(
                            tab.icon, tab.label,
                            modifier = Modifier
                                .size(24.dp)
                                .graphicsLayer {
                                    // Scale is read inside the graphicsLayer block, so animation
                                    // frames update only the layer. Layer scaling also leaves the
                                    // layout size at 24dp, so the bounce never pushes the label or
                                    // neighbouring tabs.
                                    scaleX = scale
                                    scaleY = scale
                                },
                            tint = if (selected) cyan else Color.White.copy(alpha = 0.55f),
                        )
                        // The badge shows only for a positive count, so zero or negative hides it.
                        // The number is printed in full with no cap.
                        if (tab == Tab.Saved && savedCount > 0) {
                            Text(
                                "$savedCount",
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(start = 18.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(amber)
                                    .padding(horizontal = 4.dp),
                                color = night, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    Text(
                        tab.label,
                        color = if (selected) cyan else Color.White.copy(alpha = 0.55f),
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
