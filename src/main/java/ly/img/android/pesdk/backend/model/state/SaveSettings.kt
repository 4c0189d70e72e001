package ly.img.android.pesdk.backend.model.state

object SaveSettings {
    /**
     * The name as a file name: characters that a file name cannot hold become '_'.
     */
    @JvmStatic
    fun convertFileName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")
}
