package app.dorvelin.android.ui

/**
 * Save is fixed when the command is created.
 */
internal class Cmd(val save: Boolean)
