/*
 * Builds six black 24x24 rail icons as Compose ImageVectors and caches each one in a private
 * nullable field on first read. Every getter follows the same pattern: it returns the cached
 * vector if present, otherwise it runs ImageVector.Builder, adds one path and calls build. The
 * getter then stores the result through also, so later reads return the same instance. The file
 * and keyboard icons use even-odd filling to cut holes; the others use the default fill rule.
 */
package ovh.maestro.stagelink.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Inline ImageVector icons for the rail, drawn in a 24x24 viewport
// with a black fill and built lazily on first access.
object RailIcons {

    /**
     * Null means the icon has not been built yet. Nothing here resets these fields, so once a
     * getter fills one it stays set for the life of the object.
     */
    private var _audioOn: ImageVector? = null
    private var _audioOff: ImageVector? = null
    private var _file: ImageVector? = null
    private var _folder: ImageVector? = null
    private var _keyboard: ImageVector? = null
    private var _logout: ImageVector? = null

    val audioOn: ImageVector
        get() {
            // Cache hit. The !! cannot fail here because the field was just checked for non-null.
            if (_audioOn != null) return _audioOn!!
            return ImageVector.Builder(
                name = "RailAudioOn",
                defaultWidth = 24.dp,
                defaultHeight = 24.dp,
                viewportWidth = 24f,
                viewportHeight = 24f
            ).path(fill = SolidColor(Color.Black)) {
                // Speaker shape: a 4-wide box from x 3 to 7 joins a cone that widens to the full y
                // 5–19 span at x 11.
                moveTo(3f, 9f); lineTo(7f, 9f); lineTo(11f, 5f); lineTo(11f, 19f)
                lineTo(7f, 15f); lineTo(3f, 15f); close()
                // Three small closed shapes to the right of the speaker (x 14.5 to 19). They are
                // drawn only in this icon, not in audioOff.
                moveTo(14.5f, 8.5f); lineTo(15.6f, 7.4f); lineTo(16.4f, 8.2f); lineTo(15.3f, 9.3f); close()
                moveTo(14.5f, 15.5f); lineTo(15.6f, 16.6f); lineTo(16.4f, 15.8f); lineTo(15.3f, 14.7f); close()
                moveTo(17.5f, 10.6f); lineTo(19f, 10.6f); lineTo(19f, 13.4f); lineTo(17.5f, 13.4f); close()
            }.build().also { _audioOn = it }
        }

    val audioOff: ImageVector
        get() {
            if (_audioOff != null) return _audioOff!!
            return ImageVector.Builder(
                name = "RailAudioOff",
                defaultWidth = 24.dp,
                defaultHeight = 24.dp,
                viewportWidth = 24f,
                viewportHeight = 24f
            ).path(fill = SolidColor(Color.Black)) {
                // Same speaker polygon as audioOn, so the two icons differ only in what is drawn
                // beside it.
                moveTo(3f, 9f); lineTo(7f, 9f); lineTo(11f, 5f); lineTo(11f, 19f)
                lineTo(7f, 15f); lineTo(3f, 15f); close()
                // strike-through bar
                moveTo(4f, 21f); lineTo(2.2f, 19.2f); lineTo(19.2f, 2.2f); lineTo(21f, 4f); close()
            }.build().also { _audioOff = it }
        }

    val file: ImageVector
        get() {
            if (_file != null) return _file!!
            // Positional arguments are name, default width, default height, viewport width and
            // viewport height. They give the same 24dp size and 24-unit viewport as the named form
            // above.
            return ImageVector.Builder("RailFile", 24.dp, 24.dp, 24f, 24f).path(
                fill = SolidColor(Color.Black),
                pathFillType = PathFillType.EvenOdd
            ) {
                moveTo(5f, 3f); lineTo(19f, 3f); lineTo(19f, 21f); lineTo(5f, 21f); close()
                // Inset 1.6 units inside the outer rectangle. Under even-odd filling this leaves a
                // hollow frame. The three bars below lie inside that hole, so each point in them
                // is crossed three times and is filled again.
                moveTo(6.6f, 4.6f); lineTo(17.4f, 4.6f); lineTo(17.4f, 19.4f); lineTo(6.6f, 19.4f); close()
                moveTo(8.2f, 9f); lineTo(15.8f, 9f); lineTo(15.8f, 10.2f); lineTo(8.2f, 10.2f); close()
                moveTo(8.2f, 12.4f); lineTo(15.8f, 12.4f); lineTo(15.8f, 13.6f); lineTo(8.2f, 13.6f); close()
                moveTo(8.2f, 15.8f); lineTo(13.4f, 15.8f); lineTo(13.4f, 17f); lineTo(8.2f, 17f); close()
            }.build().also { _file = it }
        }

    val folder: ImageVector
        get() {
            if (_folder != null) return _folder!!
            return ImageVector.Builder("RailFolder", 24.dp, 24.dp, 24f, 24f).path(
                fill = SolidColor(Color.Black)
            ) {
                // Single outline whose top edge steps from y 6 to y 8 between x 9 and x 11,
                // forming a tab on the left.
                moveTo(3f, 6f); lineTo(9f, 6f); lineTo(11f, 8f); lineTo(21f, 8f); lineTo(21f, 19f); lineTo(3f, 19f); close()
            }.build().also { _folder = it }
        }

    val logout: ImageVector
        get() {
            if (_logout != null) return _logout!!
            return ImageVector.Builder("RailLogout", 24.dp, 24.dp, 24f, 24f).path(
                fill = SolidColor(Color.Black)
            ) {
                // door frame (open side on the right)
                moveTo(4f, 4f); lineTo(4f, 20f); lineTo(13f, 20f); lineTo(13f, 17f); lineTo(7f, 17f)
                // The frame is 3 units thick (x 4 to 7, y 4 to 7 and 17 to 20). It stops at x 13
                // and leaves the right side open.
                lineTo(7f, 7f); lineTo(13f, 7f); lineTo(13f, 4f); close()
                // arrow pointing right out of the door
                moveTo(9f, 11f); lineTo(17f, 11f); lineTo(17f, 8f); lineTo(22f, 12.5f)
                // The shaft spans y 11 to 14, so its centre (11+14)/2 = 12.5 lines up with the
                // arrow tip at (22, 12.5).
                lineTo(17f, 17f); lineTo(17f, 14f); lineTo(9f, 14f); close()
            }.build().also { _logout = it }
        }

    val keyboard: ImageVector
        get() {
            if (_keyboard != null) return _keyboard!!
            return ImageVector.Builder("RailKeyboard", 24.dp, 24.dp, 24f, 24f).path(
                fill = SolidColor(Color.Black),
                pathFillType = PathFillType.EvenOdd
            ) {
                // body
                moveTo(2f, 5f); lineTo(22f, 5f); lineTo(22f, 17f); lineTo(2f, 17f); close()
                // inner case cut out
                moveTo(3.4f, 6.4f); lineTo(20.6f, 6.4f); lineTo(20.6f, 15.6f); lineTo(3.4f, 15.6f); close()
                // row of keys
                moveTo(5f, 8f); lineTo(7f, 8f); lineTo(7f, 10f); lineTo(5f, 10f); close()
                // Each key is 2 units wide with a 2-unit gap, so the four keys start at x 5, 9, 13
                // and 17.
                moveTo(9f, 8f); lineTo(11f, 8f); lineTo(11f, 10f); lineTo(9f, 10f); close()
                moveTo(13f, 8f); lineTo(15f, 8f); lineTo(15f, 10f); lineTo(13f, 10f); close()
                moveTo(17f, 8f); lineTo(19f, 8f); lineTo(19f, 10f); lineTo(17f, 10f); close()
                // space bar
                moveTo(6f, 12f); lineTo(18f, 12f); lineTo(18f, 14f); lineTo(6f, 14f); close()
            }.build().also { _keyboard = it }
        }
}
