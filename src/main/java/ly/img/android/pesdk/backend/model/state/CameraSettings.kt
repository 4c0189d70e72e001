package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The caller's camera settings: the preview's background, and where pictures are written.
 */
class CameraSettings : ImglySettings() {
    /** Red, green, blue and alpha, from 0 to 1. */
    var backgroundColor = floatArrayOf(0f, 0f, 0f, 1f)
    var outputType = OutputType.TEMP
    /** The output for [OutputType.USER_URI]. */
    var outputUri: Uri? = null
    /** The gallery folder under Pictures and the file name for [OutputType.GALLERY_URI]. */
    var outputFolder: String? = null
    var outputName: String? = null
}
