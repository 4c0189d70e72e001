/*
 * Holds the camera's flash mode and lens facing in preference-backed properties, and broadcasts
 * named events when they change or when camera moments occur. Each setter writes the preference
 * first and then dispatches its event. prepareOutputUri reads the shared CameraSettings state,
 * fills outputUri according to its output type, and then reports through onSuccess or onError.
 * CREATOR rebuilds instances from a Parcel through the constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import java.io.File
import java.io.IOException

import kotlin.jvm.JvmField

import ly.img.android.acs.constants.CameraFacing
import ly.img.android.acs.constants.FlashMode
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.PrefManger
import ly.img.android.pesdk.utils.StorageUtils

open class CameraState @JvmOverloads constructor(parcel: Parcel? = null)
    : ImglySettings(parcel) {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CameraState> = object : Parcelable.Creator<CameraState> {
            // Hands the parcel to the constructor, which forwards it to ImglySettings to restore
            // state.
            override fun createFromParcel(source: Parcel): CameraState {
                return CameraState(source)
            }

            override fun newArray(size: Int): Array<CameraState?> {
                return arrayOfNulls(size)
            }
        }
    }

    private val isHDR = PrefManger.Config.BooleanPref(PROPERTIES.HDR_ON)

    /**
     * The getter reads the preference on every access. The setter stores the value before
     * dispatching, so listeners that read flashMode see the new value. The event fires on every
     * assignment, even when the value is unchanged.
     */
    open var flashMode: FlashMode
        get() = flashModePref.get()
        set(flashMode) {
            flashModePref.set(flashMode)
            dispatchEvent(Event.FLASH_MODE)
        }

    /**
     * Follows the same pattern as flashMode: store first, then dispatch CAMERA_FACE_SWITCH on
     * every assignment.
     */
    open var cameraFacing: CameraFacing
        get() = cameraFacingPref.get()
        set(cameraFacing) {
            cameraFacingPref.set(cameraFacing)
            dispatchEvent(Event.CAMERA_FACE_SWITCH)
        }

    /**
     * Stays null until prepareOutputUri assigns it. The USER_URI and GALLERY_URI paths can still
     * leave it null.
     */
    var outputUri: Uri? = null

    private val flashModePref = PrefManger.Config.EnumPref<FlashMode>(PROPERTIES.FLASH_MODE)
    private val cameraFacingPref = PrefManger.Config.EnumPref<CameraFacing>(PROPERTIES.CAMERA_FACING)

    override fun describeContents(): Int {
        return 0
    }

    open fun notifyIsReady() {
        dispatchEvent(Event.IS_READY)
    }

    open fun notifyFilterPanelOpen() {
        dispatchEvent(Event.FILTER_PANEL_OPEN)
    }

    open fun notifyFilterPanelClose() {
        dispatchEvent(Event.FILTER_PANEL_CLOSE)
    }

    open fun notifyPictureTake() {
        dispatchEvent(Event.PICTURE_TAKE)
    }

    open fun notifyPictureTaken() {
        dispatchEvent(Event.PICTURE_TAKEN)
    }

    open fun notifyPhotoRollOpen() {
        dispatchEvent(Event.PHOTO_ROLL_OPEN)
    }

    open fun notifyPhotoRollCanceled() {
        dispatchEvent(Event.PHOTO_ROLL_CANCELED)
    }

    /**
     * Always reports false, whatever values the preferences hold.
     */
    override fun hasNonDefaults(): Boolean = false

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Prepare output uri
     *
     * @param activity used to generate a gallery uri
     * @param onError will called on a error. After this nothing will happen.
     * @param onSuccess is called if uri is ready
     * */
    open fun prepareOutputUri(activity: Activity,
                              onError: () -> Unit = {},
                              onSuccess: () -> Unit) {
        val cameraSettings = getStateModel(CameraSettings::class)
        // An output type other than the three handled ones calls neither callback and leaves
        // outputUri untouched.
        when (cameraSettings.outputType) {
            OutputType.TEMP -> {
                try {
                    // Creates a file in the default temp directory, named like imgly_<random>.jpg.
                    // If this throws an IOException, outputUri keeps its previous value and only
                    // onError runs.
                    outputUri = Uri.fromFile(File.createTempFile("imgly_", ".jpg"))
                    onSuccess()
                } catch (e: IOException) {
                    e.printStackTrace()
                    onError()
                }
            }
            OutputType.USER_URI -> {
                // Copies the caller-supplied URI as is. onSuccess runs even when that URI is null.
                outputUri = cameraSettings.outputUri
                onSuccess()
            }
            OutputType.GALLERY_URI -> {
                // A null folder becomes an empty string. A missing name falls back to the current
                // epoch milliseconds as a decimal string, which is then passed through
                // SaveSettings.convertFileName.
                StorageUtils.generateGalleryUri(
                        activity,
                        ExportFormat.IMAGE_JPEG,
                        cameraSettings.outputFolder ?: "",
                        SaveSettings.convertFileName(cameraSettings.outputName
                                ?: System.currentTimeMillis().toString())) {
                    outputUri = it
                    // A null URI from the generator counts as failure, so only onError runs.
                    if (outputUri == null) {
                        onError()
                    } else {
                        onSuccess()
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Each constant registers its own name and default value as a PropertyConfig. The defaults are
     * HDR off, flash AUTO and the back camera.
     */
    private enum class PROPERTIES(value: Any) : PrefManger.TYPE_PROPERTY {

        HDR_ON(false),
        FLASH_MODE(FlashMode.AUTO),
        CAMERA_FACING(CameraFacing.BACK);


        override val config = PrefManger.PropertyConfig(name, value)
    }

    @ImglyEvents
    object Event {
        /**
         * Prefixes every event key, so for example FLASH_MODE becomes "CameraState.FLASH_MODE".
         */
        private const val CLASS = "CameraState"

        // @formatter:off
        const val IS_READY = "${CLASS}.IS_READY"

        const val FILTER_PANEL_OPEN = "${CLASS}.FILTER_PANEL_OPEN"
        const val FILTER_PANEL_CLOSE = "${CLASS}.FILTER_PANEL_CLOSE"

        const val FLASH_MODE = "${CLASS}.FLASH_MODE"
        const val HDR_MODE = "${CLASS}.HDR_MODE"

        const val CAMERA_FACE_SWITCH = "${CLASS}.CAMERA_FACE_SWITCH"
        // @formatter:on

        // @formatter:off
        const val PICTURE_TAKE = "${CLASS}.PICTURE_TAKE"
        /**
         * PICTURE_TAKE marks the start of a capture, and PICTURE_TAKEN marks its completion.
         */
        const val PICTURE_TAKEN = "${CLASS}.PICTURE_TAKEN"

        const val PHOTO_ROLL_OPEN = "${CLASS}.PHOTO_ROLL_OPEN"
        const val PHOTO_ROLL_CANCELED = "${CLASS}.PHOTO_ROLL_CANCELED"
        // @formatter:on

    }
}
