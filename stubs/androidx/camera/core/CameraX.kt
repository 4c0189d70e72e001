// Stand-in for CameraX's core use cases (androidx.camera:camera-core), which no registry here serves:
// a device with a back and a front lens, with only the members that this project calls.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Size
import android.view.Surface
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.Executor
import java.util.function.Consumer

/** Picks a lens; the stand-in's lenses differ in sensor size and in how they are mounted. */
class CameraSelector private constructor(internal val resolution: Size, internal val rotationDegrees: Int) {
    companion object {
        /**
         * Here each lens carries a fixed sensor size and rotation, 640x480 at 90 for the back lens
         * and 320x240 at 270 for the front lens. The real selectors only filter by lens facing.
         */
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(Size(640, 480), 90)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(Size(320, 240), 270)
    }
}

class Camera internal constructor(val cameraControl: CameraControl)

class CameraControl internal constructor() {
    /** The stand-in's lenses focus at once. */
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<Void?> = Futures.immediateVoidFuture()
}

class MeteringPoint internal constructor(val x: Float, val y: Float)

class SurfaceOrientedMeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / width, y / height)
}

class FocusMeteringAction private constructor(val meteringPoint: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        fun build() = FocusMeteringAction(point)
    }
}

/** What a ProcessCameraProvider binds: [lens] is the bound lens, or null. */
abstract class UseCase {
    internal var lens: CameraSelector? = null
        set(value) {
            field = value
            onLensChanged()
        }

    internal open fun onLensChanged() {}
}

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        onLensChanged()
    }

    override fun onLensChanged() {
        val lens = lens ?: return
        surfaceProvider?.onSurfaceRequested(SurfaceRequest(lens))
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        fun build() = Preview()
    }
}

class SurfaceRequest internal constructor(private val lens: CameraSelector) {
    val resolution: Size get() = lens.resolution

    fun setTransformationInfoListener(executor: Executor, listener: TransformationInfoListener) {
        // The info is sent once and carries only the rotation. Real CameraX also gives a crop rect
        // and can send updates.
        executor.execute { listener.onTransformationInfoUpdate(TransformationInfo(lens.rotationDegrees)) }
    }

    /** Draws one frame of the sensor into [surface]. */
    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Surface>) {
        // Both executor and resultListener are ignored, so the listener is never told the surface
        // is no longer used, as it is in CameraX.
        val canvas = surface.lockCanvas(null)
        canvas.drawColor(Color.DKGRAY)
        surface.unlockCanvasAndPost(canvas)
    }

    class TransformationInfo internal constructor(val rotationDegrees: Int)

    fun interface TransformationInfoListener {
        fun onTransformationInfoUpdate(info: TransformationInfo)
    }
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    private var flashMode = FLASH_MODE_OFF

    fun setFlashMode(flashMode: Int) {
        this.flashMode = flashMode
    }

    /** Writes a JPEG of the lens's sensor size: the dark scene, lit when the flash fires (on or auto). */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val lens = lens
        executor.execute {
            if (lens == null) return@execute callback.onError(ImageCaptureException("Not bound to a camera"))
            val picture = Bitmap.createBitmap(lens.resolution.width, lens.resolution.height, Bitmap.Config.ARGB_8888)
            picture.eraseColor(if (flashMode == FLASH_MODE_OFF) Color.DKGRAY else Color.WHITE)
            try {
                if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, options.stream)) throw IOException("JPEG not written")
            } catch (e: IOException) {
                return@execute callback.onError(ImageCaptureException("Saving the picture failed", e))
            }
            callback.onImageSaved(OutputFileResults())
        }
    }

    class OutputFileOptions private constructor(internal val stream: OutputStream) {
        class Builder(private val stream: OutputStream) {
            fun build() = OutputFileOptions(stream)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        fun build() = ImageCapture()
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
    }
}
