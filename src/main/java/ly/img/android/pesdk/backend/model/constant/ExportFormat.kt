/*
 * Pairs each export format's file extension with its MIME type.
 */
package ly.img.android.pesdk.backend.model.constant

enum class ExportFormat(val fileExtension: String, val mimeType: String) {
    /**
     * Gallery inserts append this extension to the picture's name.
     */
    IMAGE_JPEG("jpg", "image/jpeg"),
}
