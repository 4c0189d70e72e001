package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import kotlin.reflect.KClass

/**
 * The base of settings: bound to the [StateHandler] that made it, whose listeners hear its events.
 * It has nothing of its own to parcel.
 */
abstract class ImglySettings(parcel: Parcel? = null) : Parcelable, Cloneable {
    internal var stateHandler: StateHandler? = null

    fun dispatchEvent(event: String) {
        stateHandler?.dispatchEvent(event)
    }

    fun <T : ImglySettings> getStateModel(type: KClass<T>): T = stateHandler!![type]

    open fun hasNonDefaults(): Boolean = false

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}
}
