/*
 * Keeps the connect screen's field labels, button labels and dialog titles as composable lambdas
 * stored once in an object, so every access returns the same instance. Each lambda reads its text
 * from a string resource, so it follows the app language currently applied.
 */
package ovh.maestro.stagelink.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ovh.maestro.stagelink.R

/**
 * STAGELINK — lambdas Compose partagées par l'écran de connexion
 * (libellés des champs, boutons et titres de dialogues).
 */
internal object ComposableSingletonsConnectScreenKt {
  /**
   * Takes no receiver, unlike the button labels, so it fits slots typed as a plain composable
   * function.
   */
  internal val ipLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.ip_label))
  }

  internal val portLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.port_label))
  }

  /**
   * The RowScope receiver matches the content slot of a Material 3 button.
   */
  internal val connectButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.btn_connect))
  }

  internal val disconnectButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.btn_disconnect))
  }

  internal val validateButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.dialog_btn_validate))
  }

  internal val pairingCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.dialog_btn_cancel))
  }

  internal val pairingDialogTitle: @Composable () -> Unit = {
    CenteredText(stringResource(R.string.dialog_pairing_title))
  }

  /**
   * Shows the same cancel string as pairingCancelButtonLabel but is a separate lambda.
   */
  internal val languageCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.dialog_btn_cancel))
  }

  internal val languageDialogTitle: @Composable () -> Unit = {
    CenteredText(stringResource(R.string.settings_language_title))
  }
}
