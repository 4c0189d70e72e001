/*
 * Builds a GL preview view as the whole screen and binds the back camera's preview to it. Once
 * CameraState runs its success callback, it captures one picture and prints the saved size or the
 * failure. The activity acts as its own LifecycleOwner, through ResumedLifecycle.
 */
package ly.img.android.example

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import ly.img.android.acs.Camera
import ly.img.android.acs.CameraView
import ly.img.android.acs.GlCameraPreview
import ly.img.android.pesdk.backend.model.state.CameraState

/**
 * The library's example: a screen that shows the back camera's live preview and takes one picture into
 * the uri that CameraState prepares.
 */
class ExampleActivity : Activity(), LifecycleOwner {
    /**
     * Handed to the camera as the owner in both startPreview and takePicture.
     */
    override val lifecycle = ResumedLifecycle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = GlCameraPreview(this)
        setContentView(view)

        val camera = Camera.getInstance(this)
        val preview = Preview.Builder().build()
        camera.startPreview(this, preview, CameraSelector.DEFAULT_BACK_CAMERA)
        // The same Preview instance goes to the camera and to the view, which links the camera's
        // frames to what the view shows.
        view.resume(preview)

        val state = view.stateHandler[CameraState::class]
        // The capture is started only inside the last lambda, so no picture is taken unless that
        // lambda runs.
        state.prepareOutputUri(this, { println("No output uri") }) {
            camera.takePicture(this, object : CameraView.CaptureCallback {
                override val outputUri = state.outputUri

                override fun onImageCaptured(uri: Uri) {
                    // Reads the whole saved image into memory only to count its bytes. The !!
                    // throws if the resolver returns no stream.
                    val size = contentResolver.openInputStream(uri)!!.use { it.readBytes().size }
                    println("Saved $uri: $size bytes")
                }

                override fun onImageCaptureError(exception: Exception) = println("Capture failed: $exception")
            })
        }
    }
}

/** The smallest Lifecycle: always resumed, which is all that the camera needs of it. */
class ResumedLifecycle : Lifecycle() {
    override val currentState get() = State.RESUMED

    override fun addObserver(observer: LifecycleObserver) {}

    override fun removeObserver(observer: LifecycleObserver) {}
}
