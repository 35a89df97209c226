package app.dorvelin.android.ui

// The palette under the lower-case names that several screens read.
val night get() = Night
val panel get() = Panel
val cyan get() = Cyan
val violet get() = Violet
val amber get() = Amber
val rose get() = Rose
val glassBorder get() = GlassBorder
