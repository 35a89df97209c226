package app.dorvelin.android

/** A value that is loading, loaded, or failed with a message to show. */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ok<out T>(val value: T) : Load<T>
    data class Failed(val message: String) : Load<Nothing>
}
