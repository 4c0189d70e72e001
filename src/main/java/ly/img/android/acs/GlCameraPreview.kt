/*
 * Shows a live camera preview through an OpenGL renderer built on the shared Camera instance.
 * Resuming binds the Preview to the renderer, and pausing passes the renderer's release to
 * queueEvent. Surface size changes also go through queueEvent. glSetup hands the render thread's
 * EGL config to the renderer, onDrawGl draws each frame, and each rendered-frame callback asks for
 * another render.
 */
package ly.img.android.acs

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder

import androidx.camera.core.Preview

import ly.img.android.acs.opengl.renderer.PreviewRenderer
import ly.img.android.pesdk.backend.model.state.CameraState
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUISurfaceView
import ly.img.android.pesdk.utils.ThreadUtils

class GlCameraPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ImgLyUISurfaceView(context, attrs), CameraView.Preview, PreviewRenderer.RendererCallback {
    private var camera: Camera = Camera.getInstance(context)
    protected val cameraRenderer: PreviewRenderer = PreviewRenderer(camera, this, stateHandler)
    private var width = 0
    private var height = 0

    override fun resume(preview: Preview) {
        // Reuses the last mirror flag, which starts as true, so a resume keeps the earlier
        // mirroring.
        startPreview(preview, faceMirror)
    }

    override fun pause() {
        queueEvent { this.cameraRenderer.release() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        this.width = w
        this.height = h
        super.onSizeChanged(w, h, oldw, oldh)
    }

    private var faceMirror = true
    @Synchronized
    private fun startPreview(preview: Preview, mirror: Boolean) {
        this.faceMirror = mirror
        cameraRenderer.bindPreview(preview, mirror)
        // Camera state is marked ready only after the preview has been bound to the renderer.
        stateHandler[CameraState::class].notifyIsReady()
    }

    @Synchronized
    override fun onStartPreviewFinished() {
    }

    override fun onFrameRendered() {
        render(false)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)
    }

    override fun onSurfaceChanged(width: Int, height: Int) {
        queueEvent { this.cameraRenderer.onSurfaceChanged(width, height) }
    }

    override fun glSetup(): Boolean {
        cameraRenderer.onSurfaceCreated(ThreadUtils.getGlRender().eglConfig)
        // Reports success whenever the renderer's surface setup returns.
        return true
    }

    override fun onDrawGl() {
        cameraRenderer.onDrawFrame()
    }
}
