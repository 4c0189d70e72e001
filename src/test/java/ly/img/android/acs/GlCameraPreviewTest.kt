/*
 * Drives a GlCameraPreview against the Camera that init starts on the back lens, and plays the GL
 * thread by hand: draw() calls onDrawGl, then drains the main looper and then the GL render
 * looper. Tests pause that looper to hold queued GL work. Each rotation the camera reports lands
 * in transforms, so its length counts surface requests.
 */
package ly.img.android.acs

import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.lifecycle.LifecycleOwner
import ly.img.android.acs.opengl.textures.GlCameraTexture
import ly.img.android.example.ResumedLifecycle
import ly.img.android.pesdk.backend.model.state.CameraState
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The GL thread's part is done by calling the view's hooks, as EGL cannot load under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class GlCameraPreviewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val camera = Camera.getInstance(context)
    private val view = GlCameraPreview(context)
    private val preview = Preview.Builder().build()
    private val glLooper = shadowOf(ThreadUtils.getGlRender().looper)
    private val transforms = mutableListOf<Int>()
    private val listener = object : TransformListener {
        override fun changeCameraTransformInfo(rotation: Int, width: Int, height: Int) {
            transforms += rotation
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun draw() {
        view.onDrawGl()
        idle()
        glLooper.idle()
    }

    init {
        val owner = object : LifecycleOwner {
            override val lifecycle = ResumedLifecycle()
        }
        camera.startPreview(owner, preview, CameraSelector.DEFAULT_BACK_CAMERA)
        idle()
        camera.addTransformListener(listener)
    }

    @After
    fun tearDown() {
        glLooper.unPause()
        camera.removeTransformListener(listener)
    }

    @Test
    fun resumedViewDrawsTheCameraAndPauseReleasesTheTexture() {
        val events = mutableListOf<String>()
        view.stateHandler.addListener { events += it }
        view.resume(preview)
        assertEquals(listOf(CameraState.Event.IS_READY), events)

        view.onDrawGl()
        glLooper.idle()
        glLooper.pause()
        idle()
        // The stub's back lens reports 90 degrees, and with that rotation its 640x480 sensor comes
        // out as a 480x640 preview size.
        assertEquals(listOf(90), transforms)
        assertEquals(camera.Size(480, 640), camera.previewSize)
        assertFalse("the frame asks for a draw", glLooper.isIdle)

        glLooper.unPause()
        view.pause()
        glLooper.idle()
        // The release queued by pause has already run before this draw, so the draw builds a new
        // texture and a second rotation of 90 arrives.
        draw()
        assertEquals("a new texture asks for a new surface", listOf(90, 90), transforms)
    }

    @Test
    fun theTextureIsKeptAcrossDrawsAndReleasedOnlyOnTheGlThread() {
        view.resume(preview)
        draw()
        draw()
        // Unlike the first test, the looper is paused before pause(), so the release is still
        // queued when onDrawGl runs. The texture is therefore expected to survive, with no second
        // rotation.
        glLooper.pause()
        view.pause()
        draw()
        assertEquals(listOf(90), transforms)
    }

    @Test
    fun aSizeChangeQueuesTheRendererOnce() {
        // Draining and then pausing the looper means one runOneTask leaving it idle proves that
        // onSurfaceChanged queued exactly one task.
        glLooper.idle()
        glLooper.pause()
        view.onSurfaceChanged(1080, 1920)
        glLooper.runOneTask()
        assertTrue(glLooper.isIdle)
    }

    @Test
    fun aFrameForATextureWithoutListenerIsDropped() {
        GlCameraTexture().apply {
            attach(null)
            attachToPreview(preview, camera)
        }
        // There is no assert here: the test passes if a frame reaching a texture that has no
        // listener is handled without throwing.
        idle()
    }

    @Test
    fun theCacheReleasesAValueThatFailsItsCondition() {
        val released = mutableListOf<Int>()
        val cache = ConditionalCache<Int> { released += it }
        assertEquals(1, cache.useOrCreate { 1 })
        assertEquals(1, cache.useIf { it == 1 }.orCreate { 2 })
        // The check fails on the held 1, so 1 is released before 3 is created. In the line above,
        // 1 passed, so the 2 was never built. release() then frees 3, which gives [1, 3].
        assertEquals(3, cache.useIf { it == 2 }.orCreate { 3 })
        cache.release()
        assertEquals(listOf(1, 3), released)
    }
}
