package ly.img.android.acs

/**
 * Told the camera's rotation and preview size whenever the camera reports them.
 */
interface TransformListener {
    fun changeCameraTransformInfo(rotation: Int, width: Int, height: Int)
}
