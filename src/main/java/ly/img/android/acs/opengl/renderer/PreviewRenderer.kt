/*
 * Renders the camera preview with OpenGL through a chain of GL operations. When a camera frame
 * arrives, onFrameAvailable sets updateSurface and asks the callback for a render. onDrawFrame
 * then creates the camera texture if needed and latches the newest frame. It draws that frame
 * through a GlOperator running input correction, filter and draw operations. Camera transform
 * changes rebuild the model matrix, and surface changes set the projection; drawing and frame
 * notification are synchronized on the renderer.
 */
package ly.img.android.acs.opengl.renderer

import android.opengl.GLES20
import android.opengl.Matrix
import androidx.annotation.UiThread
import androidx.camera.core.Preview
import javax.microedition.khronos.egl.EGLConfig
import ly.img.android.acs.Camera
import ly.img.android.acs.GlCameraPreview
import ly.img.android.acs.TransformListener
import ly.img.android.acs.opengl.textures.GlCameraTexture
import ly.img.android.opengl.egl.Renderer
import ly.img.android.pesdk.backend.model.state.CameraSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.preview.GlCameraDrawOperation
import ly.img.android.pesdk.backend.operator.preview.GlCameraInputCorrectionOperation
import ly.img.android.pesdk.backend.operator.preview.GlFilterOperation
import ly.img.android.pesdk.backend.operator.preview.GlOperator
import ly.img.android.pesdk.utils.ConditionalCache

class PreviewRenderer(
  val camera: Camera,
  private val callback: GlCameraPreview,
  private val stateHandler: StateHandler,
) : Renderer, GlCameraTexture.OnFrameAvailableListener, TransformListener {
  private val matrix = FloatArray(16)
  private val vMatrix = FloatArray(16)
  private val stMatrix = FloatArray(16)
  private val mvpMatrix = FloatArray(16)
  private val projMatrix = FloatArray(16)

  /**
   * Set by onFrameAvailable and cleared by onDrawFrame once the frame is latched; both lock the
   * renderer, so a frame that arrives during a draw is picked up by the next draw.
   */
  @Volatile
  private var updateSurface = false

  private val backgroundColor = stateHandler.getStateModel(CameraSettings::class.java).backgroundColor

  /**
   * Filled lazily on the GL thread inside onDrawFrame; releasing it calls releaseGlContext on the
   * texture.
   */
  private val previewTexture = ConditionalCache<GlCameraTexture> { it.releaseGlContext() }
  private val glOperator = ConditionalCache<GlOperator> { it.releaseGlContext() }
  private var preview: Preview? = null

  fun release() {
    previewTexture.release()
    camera.removeTransformListener(this)
  }

  @UiThread
  fun bindPreview(preview: Preview, mirror: Boolean) {
    this.preview = preview
    // Attaches at once only if the texture already exists; otherwise onDrawFrame attaches the
    // stored preview when it creates the texture.
    previewTexture.cache?.attachToPreview(preview, camera)
  }


  private fun resetMatrix() {
    Matrix.setIdentityM(stMatrix, 0)
    Matrix.setIdentityM(matrix, 0)
    // The model matrix is a 180 degree turn about Z followed by a mirror on X; the eye sits at z=5
    // looking at the origin.
    Matrix.rotateM(matrix, 0, 180f, 0f, 0f, 1f)
    Matrix.scaleM(matrix, 0, -1f, 1f, 1f)
    Matrix.setLookAtM(vMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f)
  }

  @Suppress("UNUSED_PARAMETER")
  override fun onSurfaceCreated(config: EGLConfig) {
    GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3])

    synchronized(this) {
      updateSurface = false
    }
  }

  private var cameraRatio = 1f
  private var stageRatio = Float.MIN_VALUE
  override fun onSurfaceChanged(width: Int, height: Int) {
    // Only the first surface size sets the ratio, and later calls keep it; for example, 1080x1920
    // gives 0.5625.
    stageRatio = if (stageRatio == Float.MIN_VALUE) width.toFloat() / height else stageRatio
    // A near plane of 5 matches the eye distance from setLookAtM, so geometry at z=0 lies on the
    // near plane.
    Matrix.frustumM(projMatrix, 0, -stageRatio, stageRatio, -1f, 1f, 5f, 7f)
  }

  @Synchronized
  override fun onDrawFrame() {
    try {
      val cameraTexture = previewTexture.useOrCreate {
        val texture = GlCameraTexture()
        texture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        texture.attach(this@PreviewRenderer)
        camera.addTransformListener(this@PreviewRenderer)
        preview?.let { currentPreview ->
          camera.inCameraContext { texture.attachToPreview(currentPreview, camera) }
        }

        texture
      }
      cameraTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)

      // The texture is updated only when a new frame arrived since the last draw, and the
      // transform is read right after updateTexImage.
      if (updateSurface) {
        cameraTexture.updateTexture()
        cameraTexture.getTransformMatrix(stMatrix)
        updateSurface = false
      }

      GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3])

      Matrix.multiplyMM(mvpMatrix, 0, vMatrix, 0, matrix, 0)
      // The result is mvp = projection × view × model, built in two steps that reuse mvpMatrix.
      Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvpMatrix, 0)

      val previewWidth = callback.width
      val previewHeight = callback.height
      // The operator is only reused while the stage size stays the same
      val currentOperator = glOperator.useIf {
        it.stageWidth == previewWidth && it.stageHeight == previewHeight
      }.orCreate {
        val operator = GlOperator(stateHandler, previewWidth, previewHeight)

        operator.setGlOperation(
          GlCameraInputCorrectionOperation::class.java,
          GlFilterOperation::class.java,
          GlCameraDrawOperation::class.java,
        )

        operator
      }

      currentOperator.render(cameraTexture, true)
    } finally {
      // Runs even if rendering throws, so the callback is always told the frame ended.
      callback.onFrameRendered()
    }
  }

  @Synchronized
  override fun onFrameAvailable(cameraTexture: GlCameraTexture?) {
    updateSurface = true
    callback.requestRender()
  }

  override fun changeCameraTransformInfo(rotation: Int, width: Int, height: Int) {
    // The rotation is offset by 270 degrees: a rotation of 90 gives 0, and 0 gives 270, which is
    // then applied as -270 about Z.
    val orientation = (rotation + 270) % 360

    resetMatrix()
    // This replaces the model rotation and mirror set by resetMatrix; only its stMatrix and
    // vMatrix resets remain in effect.
    Matrix.setIdentityM(matrix, 0)
    Matrix.rotateM(matrix, 0, -orientation.toFloat(), 0f, 0f, 1f)
    cameraRatio = width.toFloat() / height
  }

  interface RendererCallback {
    fun onStartPreviewFinished()
    fun onFrameRendered()
    fun requestRender()
    fun onSurfaceChanged(width: Int, height: Int)
  }
}
