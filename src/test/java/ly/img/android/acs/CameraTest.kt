/*
 * Exercises the shared Camera under Robolectric: preview binding per lens, captures to file and
 * content uris, flash and focus callbacks, transform reporting, and listener bookkeeping. Every
 * test uses the one instance that Camera.getInstance returns, so listeners and the flash mode
 * carry over between tests unless a test removes or resets them. Callbacks arrive only after
 * idle() drains the main looper, which is why every step that asserts comes after an idle().
 */
package ly.img.android.acs

import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.IOException
import java.io.OutputStream
import ly.img.android.acs.constants.FlashMode
import ly.img.android.example.ResumedLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Its lifecycle always reports RESUMED, so binds through this owner can take effect at once.
     */
    private val owner = object : LifecycleOwner {
        override val lifecycle = ResumedLifecycle()
    }
    private val camera = Camera.getInstance(context)

    /**
     * Records each callback in arrival order, uris and exceptions alike, so a test can assert
     * exactly one outcome or none at all.
     */
    private class Capture(override val outputUri: Uri?) : CameraView.CaptureCallback {
        val results = mutableListOf<Any>()

        override fun onImageCaptured(uri: Uri) {
            results += uri
        }

        override fun onImageCaptureError(exception: Exception) {
            results += exception
        }
    }

    private class Transforms : TransformListener {
        val told = mutableListOf<List<Int>>()

        override fun changeCameraTransformInfo(rotation: Int, width: Int, height: Int) {
            told += listOf(rotation, width, height)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A real, empty temp file: the capture gets a writable file uri, and the test can decode the
     * result from its path.
     */
    private fun newFileUri() = Uri.fromFile(File.createTempFile("shot", ".jpg"))

    /**
     * Builds a fresh Preview, binds it to the chosen lens and drains the looper so the bind is
     * done before the Preview is returned.
     */
    private fun startPreview(selector: CameraSelector) = Preview.Builder().build().also {
        camera.startPreview(owner, it, selector)
        idle()
    }

    @Test
    fun startPreviewBindsThePreviewToTheChosenLens() {
        val requested = mutableListOf<Int>()
        val preview = startPreview(CameraSelector.DEFAULT_BACK_CAMERA)
        // Records the width of each surface request: the back lens asks for 640, and the front
        // lens asks for 320 after the rebind.
        preview.setSurfaceProvider { requested += it.resolution.width }
        assertFalse(camera.isPreviewMirrored)

        camera.startPreview(owner, preview, CameraSelector.DEFAULT_FRONT_CAMERA)
        idle()
        assertTrue(camera.isPreviewMirrored)
        assertEquals(listOf(640, 320), requested)
        assertTrue(camera.hasFrontCamera())
        assertTrue(Camera.getInstance(context) === camera)
    }

    @Test
    fun takePictureWritesAJpegWithTheFlashModeAndReportsTheUri() {
        startPreview(CameraSelector.DEFAULT_BACK_CAMERA)
        // Takes one shot per flash mode and keeps the red channel of the pixel at (320, 240) of
        // the 640-wide picture.
        val pixels = listOf(FlashMode.ON, FlashMode.OFF).map { mode ->
            camera.setFlashMode(mode)
            val capture = Capture(newFileUri())
            camera.takePicture(owner, capture)
            idle()
            assertEquals(listOf(capture.outputUri), capture.results)
            val picture = BitmapFactory.decodeFile(capture.outputUri!!.path)
            assertEquals(640, picture.width)
            Color.red(picture.getPixel(320, 240))
        }
        // With ON the pixel must exceed 200 and with OFF stay under 100; e.g. [255, 0] passes.
        assertTrue("flash on lights the shot: $pixels", pixels[0] > 200 && pixels[1] < 100)
    }

    @Test
    fun setFlashModeTellsTheStateChangeListener() {
        val told = mutableListOf<FlashMode>()
        // The listener reads instance.flashMode on each change, so the list records the state in
        // call order.
        camera.setOnStateChangeListener(object : Camera.OnStateChangeListener {
            override fun onCamViewStateChange(instance: Camera) {
                told += instance.flashMode
            }
        })
        // setFlashMode returns the mode it was given, and the listener has already been told by
        // then.
        assertEquals(FlashMode.AUTO, camera.setFlashMode(FlashMode.AUTO))
        camera.setFlashMode(FlashMode.OFF)
        assertEquals(FlashMode.OFF, camera.flashMode)
        assertEquals(listOf(FlashMode.AUTO, FlashMode.OFF), told)
        // Cleared so later tests on the shared instance do not add to this test's list.
        camera.setOnStateChangeListener(null)
    }

    @Test
    fun setFocusRunsOnTheBoundCameraAndCallsTheAutoFocusCallback() {
        startPreview(CameraSelector.DEFAULT_BACK_CAMERA)
        val focused = mutableListOf<Boolean>()
        camera.setAutoFocusCallback(object : Camera.AutoFocusCallback {
            override fun onAutoFocus(success: Boolean, camera: Camera?) {
                focused += success
            }
        })
        // A point at the centre of a 100 by 100 surface.
        val point = SurfaceOrientedMeteringPointFactory(100f, 100f).createPoint(50f, 50f)
        camera.setFocus(FocusMeteringAction.Builder(point).build())
        idle()
        assertEquals(listOf(true), focused)
    }

    @Test
    fun theCameraTransformReachesRotationPreviewSizeAndListeners() {
        val listener = Transforms()
        camera.addTransformListener(listener)
        val preview = startPreview(CameraSelector.DEFAULT_BACK_CAMERA)
        // Draws one frame through a GL preview bound to this camera before the asserts read
        // rotation and size.
        GlCameraPreview(context).apply {
            resume(preview)
            onDrawGl()
        }
        idle()
        assertEquals(90, camera.rotation)
        // At rotation 90 the preview size reads 480 by 640, width first, and listeners get the
        // same three numbers.
        assertEquals(camera.Size(480, 640), camera.previewSize)
        assertEquals(listOf(listOf(90, 480, 640)), listener.told)
        camera.removeTransformListener(listener)
    }

    @Test
    fun aListenerAddedTwiceIsToldOnceAndARemovedOneNotAtAll() {
        val twice = Transforms()
        val removed = Transforms()
        camera.addTransformListener(twice)
        camera.addTransformListener(twice)
        camera.addTransformListener(removed)
        camera.removeTransformListener(removed)
        // Calls the listeners directly, without any camera frame.
        camera.transformListener(270, 240, 320)
        // The listener added twice hears the call only once, so adding the same listener again has
        // no effect.
        assertEquals(listOf(listOf(270, 240, 320)), twice.told)
        assertEquals(emptyList<List<Int>>(), removed.told)
        camera.removeTransformListener(twice)
    }

    @Test
    fun aCaptureInFlightIgnoresTheNextTakePictureUntilItEndsOrHasNoUri() {
        startPreview(CameraSelector.DEFAULT_BACK_CAMERA)
        // A capture with a null uri must not block the takePicture calls that follow.
        camera.takePicture(owner, Capture(null))
        idle()
        val first = Capture(newFileUri())
        val ignored = Capture(newFileUri())
        camera.takePicture(owner, first)
        // Issued while the first capture is still in flight, so it gets no callback at all.
        camera.takePicture(owner, ignored)
        idle()
        val next = Capture(newFileUri())
        // After idle() the first capture has ended, so this one runs and reports its uri.
        camera.takePicture(owner, next)
        idle()
        assertEquals(listOf(first.outputUri), first.results)
        assertEquals(emptyList<Any>(), ignored.results)
        assertEquals(listOf(next.outputUri), next.results)
    }

    @Test
    fun anOutputThatCannotBeWrittenReportsTheError() {
        startPreview(CameraSelector.DEFAULT_BACK_CAMERA)
        val uri = Uri.parse("content://media/external/images/media/7")
        // Every write to this content uri throws, so the capture has to end in
        // onImageCaptureError.
        shadowOf(context.contentResolver).registerOutputStream(uri, object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        val capture = Capture(uri)
        camera.takePicture(owner, capture)
        idle()
        // The failure arrives as an ImageCaptureException, and it is the only result recorded.
        assertTrue(capture.results.single() is ImageCaptureException)
    }

    @Test
    fun theFrontLensMirrorsThePreviewAndTakesTheShot() {
        startPreview(CameraSelector.DEFAULT_FRONT_CAMERA)
        assertTrue(camera.isPreviewMirrored)
        val capture = Capture(newFileUri())
        camera.takePicture(owner, capture)
        idle()
        // The front lens gives a 320-wide picture, against 640 for the back lens.
        assertEquals(320, BitmapFactory.decodeFile(capture.outputUri!!.path).width)
    }

    @Test
    fun gpsLocationProviderIsImplementedByCallers() {
        // Callers subclass GPSLocationProvider and supply onStart, onStop and provideLocation
        // themselves.
        val provider: GPSLocationProvider = object : GPSLocationProvider() {
            override fun onStart() {}

            override fun onStop() {}

            override fun provideLocation() = Location("gps")
        }
        assertEquals("gps", provider.provideLocation().provider)
    }
}
