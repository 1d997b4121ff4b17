package ovh.maestro.stagelink.server.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** The server's name for the controller's [ovh.maestro.stagelink.ui.CenteredText]. */
@Composable
fun CenteredText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
) = ovh.maestro.stagelink.ui.CenteredText(text, modifier, style, color)
