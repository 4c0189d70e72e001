package ly.img.android.pesdk.backend.model.constant

/**
 * Where a picture is written: a temp file, the caller's own uri, or a new gallery entry.
 */
enum class OutputType {
    TEMP,
    USER_URI,
    GALLERY_URI,
}
