/*
 * Reads and writes typed values in one private SharedPreferences file. Each wrapper takes its key
 * and its default from the config of a TYPE_PROPERTY.
 */
package ly.img.android.pesdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings kept in the app's SharedPreferences, each under its property's name.
 */
object PrefManger {
    /**
     * Fetched on every access, so AppContext must be set before any get or set call.
     */
    private val preferences: SharedPreferences
        get() = AppContext.context.getSharedPreferences("PrefManger", Context.MODE_PRIVATE)

    interface TYPE_PROPERTY {
        val config: PropertyConfig
    }

    class PropertyConfig(val name: String, val defaultValue: Any)

    object Config {
        class BooleanPref(private val property: TYPE_PROPERTY) {
            fun get(): Boolean = preferences.getBoolean(property.config.name, property.config.defaultValue as Boolean)

            fun set(value: Boolean) = preferences.edit().putBoolean(property.config.name, value).apply()
        }

        class EnumPref<E : Enum<E>>(private val property: TYPE_PROPERTY) {
            @Suppress("UNCHECKED_CAST")
            private val defaultValue = property.config.defaultValue as E

            /**
             * Enums are stored by name. A missing key yields the default, and a stored name that
             * the enum lacks makes valueOf throw IllegalArgumentException.
             */
            fun get(): E = preferences.getString(property.config.name, null)
                ?.let { java.lang.Enum.valueOf(defaultValue.declaringJavaClass, it) } ?: defaultValue

            fun set(value: E) = preferences.edit().putString(property.config.name, value.name).apply()
        }
    }
}
