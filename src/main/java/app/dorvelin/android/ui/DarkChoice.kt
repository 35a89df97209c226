package app.dorvelin.android.ui

/** Dark theme setting: follow the device, or always off or on. */
enum class DarkChoice { System, Off, On }
