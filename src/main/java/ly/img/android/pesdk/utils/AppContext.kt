package ly.img.android.pesdk.utils

import android.content.Context

/**
 * The application context, taken from the contexts that the library is given, for the parts that have
 * none of their own (preferences, output streams).
 */
object AppContext {
    lateinit var context: Context
        private set

    fun set(context: Context) {
        this.context = context.applicationContext
    }
}
