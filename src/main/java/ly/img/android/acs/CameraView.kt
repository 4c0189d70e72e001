package ly.img.android.acs

import android.net.Uri

/**
 * What a camera screen hands to [Camera]: where a picture goes, and the view that shows the preview.
 */
object CameraView {
    interface CaptureCallback {
        val outputUri: Uri?

        fun onImageCaptured(uri: Uri)

        fun onImageCaptureError(exception: Exception)
    }

    interface Preview {
        fun resume(preview: androidx.camera.core.Preview)

        fun pause()
    }
}
