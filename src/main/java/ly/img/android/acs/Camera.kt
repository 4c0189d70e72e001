/*
 * Wraps CameraX behind one shared Camera object. getInstance hands out the cached object,
 * startPreview binds a Preview to a lifecycle, and takePicture rebinds to a fresh ImageCapture use
 * case that writes the photo to the callback's output URI. Provider work goes through
 * inCameraContext, which waits for the ProcessCameraProvider future and runs on the main executor.
 * transformListener records rotation and preview size, then forwards them to weakly held
 * TransformListeners. captureCallback doubles as a guard that allows one capture at a time; it is
 * cleared when a capture ends, fails to bind or has no output URI.
 */
package ly.img.android.acs

import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.acs.constants.CameraFacing
import ly.img.android.acs.constants.FlashMode
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.utils.AppContext
import ly.img.android.pesdk.utils.ConditionalCache

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class Camera private constructor(context: Context) {
    private val cameraProviderFuture =
        ProcessCameraProvider.getInstance(context)

    val mainExecutor: Executor = ContextCompat.getMainExecutor(context)

    var rotation: Int = 0

    private val transformListenerLock = ReentrantLock(true)
    /**
     * The rotation and size fields are written before the lock is taken; only the walk over the
     * listeners is guarded, so registration cannot change the map mid-iteration.
     */
    val transformListener: (rotation: Int, width: Int, height: Int) -> Unit =
        { rotation, width, height ->
            this@Camera.rotation = rotation
            previewSize.width = width
            previewSize.height = height
            transformListenerLock.withLock {
                transformListeners.forEach { (l, _) ->
                    l.changeCameraTransformInfo(rotation, width, height)
                }
            }
        }
    /**
     * The map serves as a weak set. Values are always null, and a listener that nothing else
     * references can be dropped without calling removeTransformListener.
     */
    private val transformListeners: WeakHashMap<TransformListener, Void?> = WeakHashMap()

    /**
     * Only the getter is synchronized. Callers get the same Size object, whose width and height
     * fields transformListener overwrites in place.
     */
    @get:Synchronized
    var previewSize = Size(1024, 1024)
        private set

    var preview: ConditionalCache<Preview> = ConditionalCache<Preview> { }

    private var onStateChangeListener: OnStateChangeListener? = null
    private var autoFocusCallback: AutoFocusCallback? = null
    internal var captureCallback: CameraView.CaptureCallback? = null
    @JvmField
    internal var cameraFacing: CameraFacing = CameraFacing.BACK

    private var currentCamera: androidx.camera.core.Camera? = null

    fun addTransformListener(listener: TransformListener) {
        transformListenerLock.withLock {
            transformListeners[listener] = null
        }
    }

    fun removeTransformListener(listener: TransformListener) {
        transformListenerLock.withLock {
            transformListeners.remove(listener)
        }
    }

    fun startPreview(
        lifecycleOwner: LifecycleOwner,
        preview: Preview,
        cameraSelector: CameraSelector
    ) {
        // Remember which lens the selector picks
        cameraFacing = when (cameraSelector) {
            // Selectors are matched by equality against the two defaults. Any other selector, even
            // one that picks the front lens, is recorded as BACK.
            CameraSelector.DEFAULT_BACK_CAMERA -> {
                CameraFacing.BACK
            }
            CameraSelector.DEFAULT_FRONT_CAMERA -> {
                CameraFacing.FRONT
            }
            else -> {
                CameraFacing.BACK
            }
        }

        // Binding is deferred until the provider future completes, so startPreview returns before
        // the preview is bound.
        inCameraContext { cameraProvider ->
            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()
                // Bind use cases to camera
                currentCamera = cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview,
                )
            } catch (exc: Exception) {
                // The failure is only logged, and currentCamera keeps whatever camera was bound
                // before.
                Log.e("IMGLY Camera", "Use case binding failed", exc)
            }
        }
    }

    /**
     * If the future has already completed, the listener is scheduled right away on the main
     * executor.
     */
    fun inCameraContext(runnable: (cameraProvider: ProcessCameraProvider) -> Unit) {
        cameraProviderFuture.addListener(
            {
                runnable(cameraProvider)
            },
            mainExecutor,
        )
    }

    fun setOnStateChangeListener(onStateChangeListener: OnStateChangeListener?) {
        this.onStateChangeListener = onStateChangeListener
    }

    @Synchronized
    fun setFocus(focus: FocusMeteringAction) {
        // Does nothing until startPreview has bound a camera.
        currentCamera?.cameraControl?.apply {
            val result = startFocusAndMetering(focus)
            // onAutoFocus is invoked with true once the focus future completes.
            result.addListener({
                autoFocusCallback?.onAutoFocus(true, this@Camera)
            }, mainExecutor)
        }
    }

    private var flashModeValue = FlashMode.OFF
    @Synchronized
    fun setFlashMode(mode: FlashMode): FlashMode {
        // The value returned is the one just stored, read back through the synchronized getter.
        applyFlashMode(mode)
        return flashMode
    }

    private fun stateChanged() {
        onStateChangeListener?.onCamViewStateChange(this)
    }

    @get:Synchronized
    val flashMode: FlashMode
        get() = flashModeValue

    /**
     * Unlike setFlashMode this is not synchronized. Listeners are notified on every call, even if
     * the mode is unchanged.
     */
    fun applyFlashMode(mode: FlashMode) {
        flashModeValue = mode
        stateChanged()
    }

    fun takePicture(lifecycleOwner: LifecycleOwner, callback: CameraView.CaptureCallback?) {
        // Only one capture may be in flight. Further calls are ignored until the callback is
        // cleared when the capture ends or cannot start.
        if (captureCallback != null) {
            return
        }
        captureCallback = callback
        shoot(lifecycleOwner)
    }

    val isPreviewMirrored get() = cameraFacing == CameraFacing.FRONT

    /**
     * get() blocks the calling thread until the provider future completes.
     */
    internal val cameraProvider: ProcessCameraProvider get() = cameraProviderFuture.get()

    fun hasFrontCamera() = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)

    @Synchronized
    private fun shoot(lifecycleOwner: LifecycleOwner) {
        inCameraContext {
            // Here any facing other than BACK falls back to the front lens, whereas startPreview
            // falls back to BACK.
            val cameraSelector = when (cameraFacing) {
                CameraFacing.BACK -> {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                CameraFacing.FRONT -> {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
                else -> {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
            }

            // Each shot builds its own use case. unbindAll also removes the preview bound by
            // startPreview, and this method does not bind it again.
            val imageCapture = ImageCapture.Builder().build()
            try {
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    imageCapture,
                )
            } catch (exc: Exception) {
                // A failed binding is reported like a failed capture and frees the capture slot.
                this@Camera.captureCallback?.onImageCaptureError(exc)
                this@Camera.captureCallback = null
                return@inCameraContext
            }
            // Flash is read when the shot is taken, so a setFlashMode call made after takePicture
            // can still take effect.
            imageCapture.setFlashMode(
                when (flashMode) {
                    FlashMode.ON -> ImageCapture.FLASH_MODE_ON
                    FlashMode.OFF -> ImageCapture.FLASH_MODE_OFF
                    FlashMode.AUTO -> ImageCapture.FLASH_MODE_AUTO
                },
            )
            // If the callback has no output URI, nothing is captured and the slot is freed at
            // once.
            captureCallback?.outputUri?.apply {
                val outputStream = Encoder.createOutputStream(this)!!
                imageCapture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(
                        outputStream,
                    ).build(),
                    mainExecutor,
                    object : ImageCapture.OnImageSavedCallback {
                        override fun onError(exception: ImageCaptureException) {
                            this@Camera.captureCallback?.onImageCaptureError(exception)
                            release()
                        }

                        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                            // this@apply is the output URI, so the callback receives the same URI
                            // it provided.
                            this@Camera.captureCallback?.onImageCaptured(this@apply)
                            release()
                        }

                        private fun release() {
                            // Only the capture use case is unbound. Clearing the callback lets the
                            // next takePicture go ahead, and the output stream is closed.
                            cameraProvider.unbind(imageCapture)
                            this@Camera.captureCallback = null
                            outputStream.close()
                        }
                    },
                )
            } ?: run { this@Camera.captureCallback = null }
        }
    }

    fun setAutoFocusCallback(autoFocusCallback: AutoFocusCallback?) {
        this.autoFocusCallback = autoFocusCallback
    }

    interface OnStateChangeListener {
        fun onCamViewStateChange(instance: Camera)
    }

    interface AutoFocusCallback {
        fun onAutoFocus(success: Boolean, camera: Camera?)
    }

    inner class Size(@JvmField var width: Int, @JvmField var height: Int) {
        override fun hashCode(): Int {
            // Int arithmetic, so large values wrap. For example, Size(1024, 1024) gives 1024 *
            // 32713 + 1024 = 33499136.
            return width * 32713 + height
        }

        override fun equals(other: Any?): Boolean {
            // Two sizes with the same width and height compare equal and produce the same
            // hashCode.
            return other is Size && width == other.width && height == other.height
        }
    }

    companion object {
        private var instance = ConditionalCache<Camera>()
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Camera {
            // The application context is set on every call, before the cache lookup. A Camera is
            // built from the context passed here.
            AppContext.set(context)
            return instance.useOrCreate { Camera(context) }
        }
    }
}
