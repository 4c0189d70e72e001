// Stand-in for androidx.core's ContextCompat, which no registry here serves: the one member called.
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
