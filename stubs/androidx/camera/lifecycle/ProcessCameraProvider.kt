// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which no registry
// here serves: one device, whose bound use cases stay active whatever the lifecycle's state.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = LinkedHashSet<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.forEach {
            bound += it
            it.lens = cameraSelector
        }
        return Camera(CameraControl())
    }

    fun unbind(vararg useCases: UseCase) = useCases.forEach {
        bound -= it
        it.lens = null
    }

    fun unbindAll() = unbind(*bound.toTypedArray())

    /** The device has both a back and a front lens. */
    fun hasCamera(cameraSelector: CameraSelector) = true

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
