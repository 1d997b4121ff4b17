package ovh.maestro.stagelink.server.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ovh.maestro.stagelink.server.R

// Shared composable lambdas used by ServerScreen.
@Suppress("unused")
object `ComposableSingletons$ServerScreenKt` {

    @get:JvmName("getLambda\$1073589659\$app")
    internal val lambda1073589659: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_continue))
    }

    @get:JvmName("getLambda\$528717085\$app")
    internal val lambda528717085: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_cancel))
    }

    /**
     * This one has no receiver, so it fits content parameters typed as a plain () -> Unit.
     */
    @get:JvmName("getLambda\$_2074288016\$app")
    internal val lambda_2074288016: @Composable () -> Unit = { ->
        Text(stringResource(R.string.screen_share_protected_content_notice))
    }

    @get:JvmName("getLambda\$1480709000\$app")
    internal val lambda1480709000: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_buy_license))
    }

    @get:JvmName("getLambda\$897174143\$app")
    internal val lambda897174143: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_activate_by_email))
    }

    @get:JvmName("getLambda\$_974448631\$app")
    internal val lambda_974448631: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_copy_fingerprint))
    }

    @get:JvmName("getLambda\$_94181924\$app")
    internal val lambda_94181924: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_open_accessibility_settings))
    }

    @get:JvmName("getLambda\$1190880605\$app")
    internal val lambda1190880605: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_enable_keyboard))
    }

    @get:JvmName("getLambda\$286814932\$app")
    internal val lambda286814932: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_switch_keyboard))
    }

    @get:JvmName("getLambda\$1117380196\$app")
    internal val lambda1117380196: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_send_file))
    }

    @get:JvmName("getLambda\$_1426604965\$app")
    internal val lambda_1426604965: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_send_folder))
    }

    @get:JvmName("getLambda\$_1687691391\$app")
    internal val lambda_1687691391: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_new_code))
    }

    @get:JvmName("getLambda\$_877681833\$app")
    internal val lambda_877681833: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_revoke))
    }

    /**
     * This composes no UI, so any place given it stays empty.
     */
    @get:JvmName("getLambda\$_1017562683\$app")
    internal val lambda_1017562683: @Composable () -> Unit = { -> }

    @get:JvmName("getLambda\$_710732933\$app")
    internal val lambda_710732933: @Composable () -> Unit = { ->
        Text(stringResource(R.string.activation_email_hint))
    }

    @get:JvmName("getLambda\$_1649679407\$app")
    internal val lambda_1649679407: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_request_code))
    }

    @get:JvmName("getLambda\$960119707\$app")
    internal val lambda960119707: @Composable () -> Unit = { ->
        Text(stringResource(R.string.activation_code_hint))
    }

    @get:JvmName("getLambda\$_441143567\$app")
    internal val lambda_441143567: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_confirm_code))
    }

    /**
     * This shows the same text as the lambda above, but it is a separate instance.
     */
    @get:JvmName("getLambda\$1299640432\$app")
    internal val lambda1299640432: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(R.string.btn_cancel))
    }
}
