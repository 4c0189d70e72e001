package ly.img.android.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example under Robolectric, the host here: `mvn -q test -Dtest=ExampleMain`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test
    fun start() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
