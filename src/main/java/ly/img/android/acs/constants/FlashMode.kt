/*
 * Flash setting for a capture: forced on, off, or automatic.
 */
package ly.img.android.acs.constants

enum class FlashMode {
    ON,
    OFF,
    AUTO,
}
