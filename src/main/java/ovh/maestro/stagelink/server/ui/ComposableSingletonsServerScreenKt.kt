/*
 * Holds fixed composable lambdas, each of which only draws a Text read from a string resource, or
 * draws nothing. Keeping them as vals in an object means each is created once and the same
 * instance is passed on every use, rather than a new lambda on each composition. The ones with a
 * RowScope receiver fit button content slots, and the ones without fit slots typed as a plain
 * composable.
 */
package ovh.maestro.stagelink.server.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ovh.maestro.stagelink.server.R

// Shared composable lambdas used by ServerScreen.
@Suppress("unused")
object ComposableSingletonsServerScreenKt {

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so this can be
     * passed directly as a button's content.
     */
    internal val continueButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_continue))
    }

    /**
     * stringResource resolves the text during composition, so the label follows the current locale
     * and configuration rather than being fixed when the object loads.
     */
    internal val noticeCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_cancel))
    }

    /**
     * Without a receiver, this fits slots typed as a plain composable rather than a button's row
     * content.
     */
    internal val protectedContentNotice: @Composable () -> Unit = {
        Text(stringResource(R.string.screen_share_protected_content_notice))
    }

    internal val buyLicenseButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_buy_license))
    }

    internal val activateByEmailButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_activate_by_email))
    }

    internal val copyFingerprintButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_copy_fingerprint))
    }

    internal val openAccessibilitySettingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_open_accessibility_settings))
    }

    internal val enableKeyboardButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_enable_keyboard))
    }

    internal val switchKeyboardButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_switch_keyboard))
    }

    internal val sendFileButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_send_file))
    }

    internal val sendFolderButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_send_folder))
    }

    internal val newCodeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_new_code))
    }

    internal val revokeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_revoke))
    }

    /**
     * Draws nothing, for slots that need a content argument but should show nothing.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * Like the other hints, only the text is supplied here, and the calling slot decides where and
     * how it appears.
     */
    internal val activationEmailHint: @Composable () -> Unit = {
        Text(stringResource(R.string.activation_email_hint))
    }

    internal val requestCodeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_request_code))
    }

    internal val activationCodeHint: @Composable () -> Unit = {
        Text(stringResource(R.string.activation_code_hint))
    }

    internal val confirmCodeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_confirm_code))
    }

    /**
     * This shows the same text as noticeCancelButtonLabel, but it is a separate instance.
     */
    internal val activationCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_cancel))
    }
}
