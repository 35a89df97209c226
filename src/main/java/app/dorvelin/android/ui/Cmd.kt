package app.dorvelin.android.ui

/**
 * Private to this file; save is fixed when the command is created.
 */
private class Cmd(val save: Boolean)
