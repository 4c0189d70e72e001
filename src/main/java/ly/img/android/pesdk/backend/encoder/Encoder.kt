package ly.img.android.pesdk.backend.encoder

import android.net.Uri
import java.io.OutputStream
import ly.img.android.pesdk.utils.AppContext

object Encoder {
    /**
     * Opens [uri], a file or a content uri, for writing through the app's ContentResolver.
     */
    @JvmStatic
    fun createOutputStream(uri: Uri): OutputStream? = AppContext.context.contentResolver.openOutputStream(uri)
}
