/*
 * Runs every GL call of the library on one lazily started HandlerThread that owns a single EGL
 * context. Views post their work through queueEvent. The first createWindowSurface call sets up
 * the display, config and ES 2 context, and every later surface shares that context. A draw goes
 * makeCurrent, then the GL calls, then swapBuffers; destroySurface unbinds the context before
 * deleting the surface.
 */
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.HandlerThread
import android.view.SurfaceHolder
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

object ThreadUtils {
    /**
     * by lazy is synchronized, so concurrent first calls all get the same started thread.
     */
    private val glThread by lazy { GlRender().apply { start() } }

    /** The one thread that all GL work of the library runs on. */
    @JvmStatic
    fun getGlRender(): GlRender = glThread

    /**
     * A thread with one EGL context, shared by every view's window surface. EGL is set up when the first
     * window surface is made, not before.
     */
    class GlRender internal constructor() : HandlerThread("GlRender") {
        /**
         * Created on first post; HandlerThread.getLooper waits until the started thread has its
         * looper.
         */
        private val handler by lazy { Handler(looper) }
        private val egl by lazy { EGLContext.getEGL() as EGL10 }
        lateinit var eglDisplay: EGLDisplay
            private set
        lateinit var eglContext: EGLContext
            private set
        lateinit var eglConfig: EGLConfig
            private set

        fun queueEvent(runnable: Runnable) {
            handler.post(runnable)
        }

        fun createWindowSurface(holder: SurfaceHolder): EGLSurface {
            // Only the first surface initializes EGL. Callers post this call to the GL thread,
            // which keeps the check and the setup on one thread.
            if (!::eglContext.isInitialized) {
                eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
                egl.eglInitialize(eglDisplay, IntArray(2))
                val configs = arrayOfNulls<EGLConfig>(1)
                val attributes = intArrayOf(
                    EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE,
                )
                // Asks for one config with 8 bits per RGBA channel that can render OpenGL ES 2;
                // configs[0]!! throws if no config matches.
                egl.eglChooseConfig(eglDisplay, attributes, configs, 1, IntArray(1))
                eglConfig = configs[0]!!
                eglContext = egl.eglCreateContext(
                    eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, intArrayOf(EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE),
                )
            }
            return egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null)
        }

        fun makeCurrent(surface: EGLSurface) = egl.eglMakeCurrent(eglDisplay, surface, surface, eglContext)

        fun swapBuffers(surface: EGLSurface) = egl.eglSwapBuffers(eglDisplay, surface)

        fun destroySurface(surface: EGLSurface) {
            // Unbinds the context first so the surface is not current when it is destroyed; the
            // next draw's makeCurrent binds again.
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
            egl.eglDestroySurface(eglDisplay, surface)
        }
    }

    /**
     * EGL10 has no constants for the ES 2 renderable bit or the client-version attribute, so they
     * are declared here.
     */
    private const val EGL_OPENGL_ES2_BIT = 4
    private const val EGL_CONTEXT_CLIENT_VERSION = 0x3098
}
