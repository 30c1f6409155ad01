/*
 * Draws a full-screen error page: a centered column with a tinted icon circle, the brand logo, a
 * title, a message and a retry button. One flag derived from errorType picks the variant.
 * SSL_ERROR gets red accents, a security icon and the SSL strings, and every other WebErrorType
 * value gets emerald accents, a Wi-Fi-off icon and the offline strings. The composable holds no
 * state, and the retry button only calls the caller's onRetry.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.brandEmerald
import com.example.ui.theme.brandEmeraldLight
import com.example.ui.theme.brandRed
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * The caller's modifier is applied to the outer Box ahead of the fill, background, padding and
 * test tag, so anything the caller chains runs first.
 */
@Composable
fun OfflineErrorScreen(
    errorType: WebErrorType,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This single comparison drives every variant choice below: colors, icon and both strings, so
    // any non-SSL type shows the offline look.
    val isSslError = errorType == WebErrorType.SSL_ERROR

    // Background comes before padding in the chain, so the 24dp inset is painted too rather than
    // left transparent.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF9FCFA))
            .padding(24.dp)
            .testTag("offline_error_screen"),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the column at 420dp on wide screens, where the Box then centers it; on
        // narrow ones fillMaxWidth takes what the padding leaves, e.g. a 360dp screen gives 360 −
        // 2×24 = 312dp.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Icon Circle ──
            Surface(
                modifier = Modifier.size(92.dp),
                shape = CircleShape,
                color = if (isSslError) brandRed.copy(alpha = 0.12f) else brandEmeraldLight,
            ) {
                // The inner Box centers the 44dp icon in the 92dp circle, leaving 24dp on each
                // side.
                Box(contentAlignment = Alignment.Center) {
                    // Both icon variants share one content description string.
                    Icon(
                        imageVector = if (isSslError) Icons.Rounded.Security else Icons.Rounded.WifiOff,
                        contentDescription = stringResource(R.string.offline_icon_description),
                        modifier = Modifier.size(44.dp),
                        tint = if (isSslError) brandRed else brandEmerald,
                    )
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // ── Logo ──
            Image(
                painter = painterResource(R.drawable.brand_logo),
                contentDescription = stringResource(R.string.logo_content_description),
                modifier = Modifier.size(56.dp),
            )

            Spacer(modifier = Modifier.height(16.dp))

            // ── Title ──
            Text(
                text = stringResource(
                    if (isSslError) R.string.ssl_error_title else R.string.offline_title
                ),
                color = textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.Bold
                ),
            )

            Spacer(modifier = Modifier.height(10.dp))

            // ── Description ──
            Text(
                text = stringResource(
                    if (isSslError) R.string.ssl_error_message else R.string.offline_message
                ),
                color = textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            // The widest gap sets the button apart from the text. Below it, fillMaxWidth(0.7f) is
            // measured against the column, so a 312dp column gives a button about 218dp wide.
            Spacer(modifier = Modifier.height(28.dp))

            // ── Retry Button ──
            Button(
                onClick = onRetry,
                modifier = Modifier
                    .height(50.dp)
                    .fillMaxWidth(0.7f)
                    .testTag("retry_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isSslError) brandRed else brandEmerald,
                    contentColor = Color.White,
                ),
            ) {
                // No color is set here, so the label takes the white contentColor passed to the
                // button's colors.
                Text(
                    text = stringResource(R.string.retry_button),
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        }
    }
}
