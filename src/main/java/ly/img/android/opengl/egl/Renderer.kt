package ly.img.android.opengl.egl

import javax.microedition.khronos.egl.EGLConfig

/**
 * Draws on the GL thread, with a current context.
 */
interface Renderer {
    fun onSurfaceCreated(config: EGLConfig)

    fun onSurfaceChanged(width: Int, height: Int)

    fun onDrawFrame()
}
