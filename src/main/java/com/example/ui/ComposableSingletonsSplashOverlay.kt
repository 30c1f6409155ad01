/*
 * Defines two composable lambdas for a splash overlay. The second lambda is the main content. It
 * runs in an AnimatedVisibilityScope and fills the screen with a vertical gradient. It fades and
 * scales in a centred column holding a round logo surface, a name and a tagline, and it pins a
 * short gradient bar near the bottom. The first lambda supplies the logo and is passed as that
 * surface's content. The two animations keep their state in remembered Animatable objects and run
 * in separate coroutines, so they play at the same time.
 */
package com.example.ui

import androidx.compose.animation.AnimatedVisibilityScope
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.brandBlue
import com.example.ui.theme.brandEmerald
import com.example.ui.theme.brandEmeraldLight
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Each lambda is a val of this object, so it is built once and the same instance is handed to
 * every composition that uses it.
 */
object ComposableSingletonsSplashOverlay {

    // Logo shown inside the round surface of the splash overlay
    internal val splashLogo: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.brand_logo),
            contentDescription = stringResource(R.string.logo_content_description),
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp),
            contentScale = ContentScale.Fit
        )
    }

    /**
     * Both Animatables are remembered, so a recomposition keeps the running values instead of
     * restarting at 0.84 scale and 0 alpha.
     */
    internal val splashContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        val scale = remember { Animatable(0.84f) }
        val alpha = remember { Animatable(0f) }
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) starts once when the content enters composition and is not
            // relaunched on recomposition. animateTo suspends until it finishes, so putting both
            // animations in one effect would delay the scale until after the fade.
            alpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(650, easing = FastOutSlowInEasing)
            )
        }
        LaunchedEffect(Unit) {
            // The scale runs for 750 ms against 650 ms for the alpha. For example, the column is
            // fully opaque at 650 ms and still grows from 0.84 toward 1 for another 100 ms.
            scale.animateTo(
                targetValue = 1f,
                animationSpec = tween(750, easing = FastOutSlowInEasing)
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFFFDFDFD),
                            brandEmeraldLight.copy(alpha = 0.55f),
                            Color(0xFFFDFDFD)
                        )
                    )
                )
                .systemBarsPadding()
                .padding(horizontal = 24.dp)
                .testTag("splash_overlay"),
            contentAlignment = Alignment.Center
        ) {
            // Reading scale.value and alpha.value here makes the column recompose on each
            // animation frame. Only this column is animated, not the background or the bottom bar.
            Column(
                modifier = Modifier
                    .scale(scale.value)
                    .alpha(alpha.value),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 168 dp circle minus the logo's 14 dp padding on each side leaves a 140 dp
                // square for the image, which ContentScale.Fit keeps whole.
                Surface(
                    modifier = Modifier.size(168.dp),
                    shape = CircleShape,
                    color = Color.White,
                    tonalElevation = 2.dp,
                    shadowElevation = 10.dp,
                    content = splashLogo
                )
                Spacer(Modifier.height(24.dp))
                Text(
                    text = "Acme Clinic",
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.3.sp
                    ),
                    color = textPrimary,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.app_tagline),
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary,
                    textAlign = TextAlign.Center
                )
            }
            // This bar is a sibling of the column, so it is neither scaled nor faded. Its own
            // alignment overrides the box's centre alignment and places it 32 dp above the bottom
            // edge of the system-bar-padded area.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp)
                    .size(width = 56.dp, height = 4.dp)
                    .background(
                        Brush.horizontalGradient(listOf(brandBlue, brandEmerald)),
                        CircleShape
                    )
            )
        }
    }

}
