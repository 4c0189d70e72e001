/*
 * Last step of the chain: clears the window framebuffer to CameraSettings.backgroundColor, then
 * draws the input over the full stage with an identity texture matrix and passes that same texture
 * on unchanged.
 */
package ly.img.android.pesdk.backend.operator.preview

import android.opengl.GLES20
import android.opengl.Matrix
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.CameraSettings

/**
 * Draws the frame onto the view's surface, filling the stage, over the settings' background colour.
 */
class GlCameraDrawOperation : GlOperation() {
    private val program = GlQuadProgram(external = false)
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    override fun render(input: GlTexture): GlTexture {
        val color = operator.stateHandler.getStateModel(CameraSettings::class.java).backgroundColor
        // Framebuffer 0 is the surface that is current on the GL thread, so the frame lands on
        // screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, operator.stageWidth, operator.stageHeight)
        GLES20.glClearColor(color[0], color[1], color[2], color[3])
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        program.draw(input, identity)
        return input
    }

    override fun releaseGlContext() = program.release()
}
