package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLSurface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * A SurfaceView that draws on the shared GL thread, into a window surface that lives from its holder's
 * surfaceCreated to its surfaceDestroyed.
 */
abstract class ImgLyUISurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SurfaceView(context, attrs), SurfaceHolder.Callback {
    val stateHandler = StateHandler(context)
    private val glRender = ThreadUtils.getGlRender()
    private var eglSurface: EGLSurface? = null
    private var isSetUp = false
    private val isRenderQueued = AtomicBoolean(false)

    init {
        holder.addCallback(this)
    }

    fun queueEvent(runnable: Runnable) = glRender.queueEvent(runnable)

    fun requestRender() = render(false)

    /**
     * Asks for a draw on the GL thread. A draw that is already queued serves, unless [force] asks for
     * another one.
     */
    fun render(force: Boolean) {
        if (!isRenderQueued.getAndSet(true) || force) {
            queueEvent {
                isRenderQueued.set(false)
                val surface = eglSurface ?: return@queueEvent
                glRender.makeCurrent(surface)
                if (!isSetUp) isSetUp = glSetup()
                onDrawGl()
                glRender.swapBuffers(surface)
            }
        }
    }

    /** Runs once on the GL thread before the first draw; false runs it again before the next. */
    open fun glSetup(): Boolean = true

    abstract fun onDrawGl()

    open fun onSurfaceChanged(width: Int, height: Int) {}

    override fun surfaceCreated(holder: SurfaceHolder) {
        queueEvent { eglSurface = glRender.createWindowSurface(holder) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        queueEvent { onSurfaceChanged(width, height) }
        render(true)
    }

    /** Waits for the GL thread to drop the window surface, which is gone once this returns. */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        val dropped = CountDownLatch(1)
        queueEvent {
            eglSurface?.let { glRender.destroySurface(it) }
            eglSurface = null
            dropped.countDown()
        }
        dropped.await()
    }
}
