/*
 * Which lens a camera faces: the back one or the front one.
 */
package ly.img.android.acs.constants

enum class CameraFacing {
    BACK,
    FRONT,
}
