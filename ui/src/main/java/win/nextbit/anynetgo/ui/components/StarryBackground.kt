package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import torsatix.ui.generated.resources.Res
import io.github.alexzhirkevich.compottie.Compottie
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import win.nextbit.anynetgo.ui.anim.ambientDriftDefault

/**
 * Full-bleed ambient star field backing the brand shell. Fills
 * the available space; crop keeps the aspect ratio without stretching.
 */
@Composable
fun StarryBackground(modifier: Modifier = Modifier, animated: Boolean = ambientDriftDefault) {
	// Loads the bundled Lottie star field JSON via Compose resources.
	val composition by rememberLottieComposition {
		// The JSON is read as bytes and decoded as UTF-8 text before being handed to Lottie as a
		// string spec.
		LottieCompositionSpec.JsonString(
			Res.readBytes("files/StarryBackground.json").decodeToString(),
		)
	}
	// With animation off, the star field plays through once instead of looping forever.
	val painter = rememberLottiePainter(
		composition = composition,
		iterations = if (animated) Compottie.IterateForever else 1,
	)
	// The background is decorative only, so it has no content description for accessibility
	// services.
	Image(
		painter = painter,
		contentDescription = null,
		modifier = modifier.fillMaxSize(),
		contentScale = ContentScale.Crop,
	)
}
