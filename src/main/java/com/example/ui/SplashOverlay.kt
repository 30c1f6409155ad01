/*
 * The app's own splash: the content of ComposableSingletonsSplashOverlay drawn over the screen
 * while visible is true, fading out when it turns false.
 */
package com.example.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

@Composable
fun SplashOverlay(visible: Boolean) {
    AnimatedVisibility(
        visible = visible,
        exit = fadeOut(animationSpec = tween(400)),
        content = ComposableSingletonsSplashOverlay.splashContent
    )
}
