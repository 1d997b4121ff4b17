package ovh.maestro.stagelink.server.ui

import ovh.maestro.stagelink.ui.StageLinkColors as Palette

/** The server's names for the StageLink palette, which the controller's StageLinkColors holds. */
object StageLinkColors {
    val accent = Palette.Accent
    val accentText = Palette.AccentText
    val accent2 = Palette.Accent2
    val background = Palette.Background
    val text = Palette.Text
    val panel = Palette.Panel
    val panel2 = Palette.Panel2
    val danger = Palette.Danger
    val muted = Palette.Muted
    /** Success and chosen states (a chosen shared folder): the palette's green. */
    val positive = Palette.Accent2
}
