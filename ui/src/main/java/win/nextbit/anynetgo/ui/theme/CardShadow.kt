package win.nextbit.anynetgo.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

// Small unclipped black drop shadow for cards.
fun Modifier.cardShadow(shape: Shape = RoundedCornerShape(16.dp)): Modifier =
    shadow(elevation = 3.dp, shape = shape, clip = false, ambientColor = Color.Black, spotColor = Color.Black)
