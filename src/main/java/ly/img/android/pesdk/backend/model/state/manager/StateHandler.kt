package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import ly.img.android.pesdk.utils.AppContext

/**
 * Holds one instance of each settings class, made on first request, and tells its listeners the events
 * that those settings dispatch.
 */
class StateHandler(context: Context) {
    private val models = HashMap<Class<*>, ImglySettings>()
    private val listeners = CopyOnWriteArrayList<(event: String) -> Unit>()

    init {
        AppContext.set(context)
    }

    @Synchronized
    fun <T : ImglySettings> getStateModel(type: Class<T>): T = type.cast(
        models.getOrPut(type) { type.getDeclaredConstructor().newInstance().also { it.stateHandler = this } },
    )!!

    operator fun <T : ImglySettings> get(type: KClass<T>): T = getStateModel(type.java)

    fun addListener(listener: (event: String) -> Unit) {
        listeners += listener
    }

    fun dispatchEvent(event: String) = listeners.forEach { it(event) }
}
