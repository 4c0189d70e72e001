package ly.img.android.pesdk.utils

/**
 * Holds at most one value. [releaseAction], when given, frees a value that the cache lets go.
 */
class ConditionalCache<T : Any>(private val releaseAction: ((T) -> Unit)? = null) {
    var cache: T? = null
        private set

    @Synchronized
    fun useOrCreate(create: () -> T): T = cache ?: create().also { cache = it }

    /**
     * A held value that fails [condition] is released, so that [Condition.orCreate] makes it anew.
     */
    @Synchronized
    fun useIf(condition: (T) -> Boolean): Condition {
        cache?.let { if (!condition(it)) release() }
        return Condition()
    }

    @Synchronized
    fun release() {
        cache?.let { releaseAction?.invoke(it) }
        cache = null
    }

    inner class Condition {
        fun orCreate(create: () -> T): T = useOrCreate(create)
    }
}
