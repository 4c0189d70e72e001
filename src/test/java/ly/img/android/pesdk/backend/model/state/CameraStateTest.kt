/*
 * Tests CameraState through a StateHandler bound to a Robolectric activity. events collects every
 * dispatched event name. The tests cover flash mode and facing kept in preferences, the notify
 * events, a Parcel round trip, and how prepareOutputUri picks its uri for each CameraSettings
 * output type. prepare() turns the two callbacks into a string, and insertedValues() reads what
 * the shadow content resolver recorded.
 */
package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Parcel
import android.provider.MediaStore
import java.io.File
import ly.img.android.acs.constants.CameraFacing
import ly.img.android.acs.constants.FlashMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class CameraStateTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private val stateHandler = StateHandler(activity)
    private val state = stateHandler[CameraState::class]
    private val settings = stateHandler[CameraSettings::class]
    private val events = mutableListOf<String>()

    init {
        stateHandler.addListener { events += it }
    }

    /** Prepares the output uri and tells whether it ended in onSuccess or onError. */
    private fun prepare(): String {
        // The value stays "none" unless a callback runs before prepareOutputUri returns; every
        // test expects "success" or "error", so both paths call back synchronously.
        var outcome = "none"
        state.prepareOutputUri(activity, { outcome = "error" }) { outcome = "success" }
        return outcome
    }

    /**
     * single() throws unless exactly one insert was recorded, so each gallery test also checks
     * that one entry was made.
     */
    private fun insertedValues() = shadowOf(activity.contentResolver).insertStatements.single().contentValues

    @Test
    fun flashModeAndFacingAreKeptInPreferencesAndDispatchTheirEvents() {
        assertEquals(FlashMode.AUTO, state.flashMode)
        assertEquals(CameraFacing.BACK, state.cameraFacing)
        // The second listener records the state at the moment of dispatch. "FLASH_MODE=ON/BACK"
        // shows the new flash mode is set before its event fires, while facing is still the
        // default.
        stateHandler.addListener { events += "$it=${state.flashMode}/${state.cameraFacing}" }
        state.flashMode = FlashMode.ON
        state.cameraFacing = CameraFacing.FRONT

        // A new StateHandler reads ON and FRONT, so the values live in preferences reached through
        // the activity, not in the first state object.
        val fresh = StateHandler(activity)[CameraState::class]
        assertEquals(FlashMode.ON, fresh.flashMode)
        assertEquals(CameraFacing.FRONT, fresh.cameraFacing)
        val expected = listOf(
            CameraState.Event.FLASH_MODE, "${CameraState.Event.FLASH_MODE}=ON/BACK",
            CameraState.Event.CAMERA_FACE_SWITCH, "${CameraState.Event.CAMERA_FACE_SWITCH}=ON/FRONT",
        )
        assertEquals(expected, events)
    }

    @Test
    fun eachNotifyDispatchesItsOwnEvent() {
        state.notifyIsReady()
        state.notifyFilterPanelOpen()
        state.notifyFilterPanelClose()
        state.notifyPictureTake()
        state.notifyPictureTaken()
        state.notifyPhotoRollOpen()
        state.notifyPhotoRollCanceled()
        // The events arrive in call order with nothing in between, so each notify dispatches
        // synchronously and only its own event.
        val expected = with(CameraState.Event) {
            listOf(IS_READY, FILTER_PANEL_OPEN, FILTER_PANEL_CLOSE, PICTURE_TAKE, PICTURE_TAKEN, PHOTO_ROLL_OPEN, PHOTO_ROLL_CANCELED)
        }
        assertEquals(expected, events)
    }

    @Test
    fun creatorRebuildsAStateThatKeepsTheStoredPreferences() {
        state.flashMode = FlashMode.OFF
        val parcel = Parcel.obtain()
        parcel.writeParcelable(state, 0)
        // The position must be rewound to 0 after writing, or readParcelable would start past the
        // written data.
        parcel.setDataPosition(0)
        val rebuilt = parcel.readParcelable(CameraState::class.java.classLoader, CameraState::class.java)!!
        assertEquals(FlashMode.OFF, rebuilt.flashMode)
        // FACING was never set, so BACK here is the stored default.
        assertEquals(CameraFacing.BACK, rebuilt.cameraFacing)
    }

    @Test
    fun prepareOutputUriMakesATempFileByDefault() {
        assertEquals("success", prepare())
        // With the default output type, the uri is a file uri whose temp file already exists on
        // disk.
        assertTrue(File(state.outputUri!!.path!!).exists())
    }

    @Test
    fun prepareOutputUriTakesTheCallersUri() {
        settings.outputType = OutputType.USER_URI
        settings.outputUri = Uri.parse("content://example/shot")
        assertEquals("success", prepare())
        // USER_URI hands the caller's uri back unchanged.
        assertEquals(settings.outputUri, state.outputUri)
    }

    @Test
    fun prepareOutputUriMakesANamedGalleryEntry() {
        settings.outputType = OutputType.GALLERY_URI
        settings.outputFolder = "Shots"
        // The colon in "a:b" becomes an underscore and ".jpg" is appended, giving "a_b.jpg". The
        // folder is placed under "Pictures/".
        settings.outputName = "a:b"
        assertEquals("success", prepare())
        // Dropping the last path segment, the new entry's id, must leave the external images
        // content uri.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), state.outputUri.toString().substringBeforeLast('/'))
        val values = insertedValues()
        assertEquals("a_b.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures/Shots", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }

    @Test
    fun prepareOutputUriNamesAGalleryEntryByTimeWithoutFolderOrName() {
        settings.outputType = OutputType.GALLERY_URI
        val before = System.currentTimeMillis()
        assertEquals("success", prepare())
        val values = insertedValues()
        // With no name set, the display name is a millisecond timestamp, so stripping ".jpg" gives
        // a number at least the time taken before the call. With no folder set, the path is bare
        // "Pictures/".
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).removeSuffix(".jpg").toLong() >= before)
        assertEquals("Pictures/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun prepareOutputUriReportsAnErrorWhenNoGalleryEntryCanBeMade() {
        // A provider whose insert returns null stands in for a failed gallery insert.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun getType(uri: Uri) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        settings.outputType = OutputType.GALLERY_URI
        // An earlier uri is set first, so the null checked below shows that the error path clears
        // it.
        state.outputUri = Uri.parse("file:///earlier.jpg")
        assertEquals("error", prepare())
        assertEquals(null, state.outputUri)
    }
}
