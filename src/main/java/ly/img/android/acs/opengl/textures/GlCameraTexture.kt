package ly.img.android.acs.opengl.textures

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.util.Log
import android.view.Surface
import androidx.annotation.UiThread
import androidx.camera.core.Preview
import java.util.concurrent.Executor
import ly.img.android.acs.Camera
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.utils.ConditionalCache

/**
 * This is a wrapped external Texture for the rendering of the Camera.
 * The basic steps are:
 *  - attach with a preview use call [GlCameraTexture.attachToPreview]
 *  - while drawing a frame call [GlCameraTexture.updateTexture] and [GlCameraTexture.getTransformMatrix]
 *  - now the external texture can be used like a normal GlTexture
 */
class GlCameraTexture : GlTexture(TEXTURE_TARGET), SurfaceTexture.OnFrameAvailableListener {
  private var surfaceTexture: SurfaceTexture? = null
  private var onFrameAvailableListener: OnFrameAvailableListener? = null

  override var textureWidth: Int = 0
    private set
  override var textureHeight: Int = 0
    private set

  /**
   * Release errors are logged rather than thrown, so releasing continues.
   */
  private val surfaceCache = ConditionalCache<Surface> {
    try {
      it.release()
    } catch (e: Exception) {
      Log.e("GlCameraTexture", "surfaceCache", e)
    }
  }


  override fun onAttach(textureHandle: Int) {
    // Applies the stored filtering and wrap settings to the new handle.
    setBehave(upScaleFiltering, downScaleFiltering, horizontalWrap, verticalWrap)
  }

  /**
   * Release all memory that the Texture has reserved.
   */
  override fun onRelease() {
    super.onRelease()
    // Clearing the field makes the next surface provider create a fresh SurfaceTexture for the new
    // texture handle.
    if (surfaceTexture != null) {
      surfaceCache.release()
      surfaceTexture!!.setOnFrameAvailableListener(null)
      surfaceTexture!!.release()
      surfaceTexture = null
    }
  }

  override fun isExternalTexture(): Boolean = true

  private fun getSurface(): Surface = surfaceCache.useOrCreate {
    Surface(surfaceTexture)
  }

  /**
   * Reuses one SurfaceTexture across requests and makes a new one only after release has cleared
   * it.
   */
  @UiThread
  private fun buildSurfaceProvider(
    executor: Executor,
    camera: Camera,
  ) = Preview.SurfaceProvider { request ->
    if (surfaceTexture == null) {
      // Surface texture needs to be created in UI thread
      surfaceTexture = SurfaceTexture(textureHandle).apply {
        setOnFrameAvailableListener(this@GlCameraTexture)
      }
      // When SurfaceTexture updated we need an Surface object that points to the new texture data
      surfaceCache.release()
    }
    // Runs on the given executor whenever transformation info changes. It keeps the reported size
    // and buffer size equal to the requested resolution.
    request.setTransformationInfoListener(executor) {
      camera.transformListener(
        it.rotationDegrees,
        request.resolution.height,
        request.resolution.width,
      )
      textureWidth = request.resolution.width
      textureHeight = request.resolution.height

      surfaceTexture?.setDefaultBufferSize(textureWidth, textureHeight)
    }
    // Hands over the cached Surface, which is rebuilt only after the cache was cleared for a new
    // SurfaceTexture.
    request.provideSurface(getSurface(), executor) { }
  }

  @UiThread
  fun attachToPreview(preview: Preview, camera: Camera) {
    preview.setSurfaceProvider(buildSurfaceProvider(camera.mainExecutor, camera))
  }

  /**
   * Attach the Texture and be notified on incoming frames.
   *
   * @param onFrameAvailableListener Will be notified on incoming frames
   */
  @Synchronized
  fun attach(onFrameAvailableListener: OnFrameAvailableListener?) {
    attach()
    this.onFrameAvailableListener = onFrameAvailableListener
  }

  /**
   * Will update the texture data with the newest frame from the attached camera
   */
  fun updateTexture() {
    // Does nothing until a preview has supplied a SurfaceTexture. updateTexImage needs the GL
    // context current on the calling thread.
    if (surfaceTexture == null) return
    surfaceTexture!!.updateTexImage()

    textureChanged()
  }

  /**
   * Writes the transform of the current image data into @param mtx
   *
   * @param mtx a [FloatArray]
   */
  fun getTransformMatrix(mtx: FloatArray?) {
    if (surfaceTexture != null) surfaceTexture!!.getTransformMatrix(mtx)
  }

  @Synchronized
  override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
    onFrameAvailableListener?.onFrameAvailable(this)
  }

  interface OnFrameAvailableListener {
    fun onFrameAvailable(cameraTexture: GlCameraTexture?)
  }

  companion object {
    /**
     * SurfaceTexture images can be sampled only through the external OES target.
     */
    private const val TEXTURE_TARGET = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
  }
}
