package ly.img.android.pesdk.backend.operator.preview

import android.opengl.GLES20
import ly.img.android.acs.opengl.textures.GlCameraTexture
import ly.img.android.opengl.textures.GlTexture

/**
 * Draws the external camera texture, through its transform matrix, into a plain texture of the stage's
 * size, which the later steps can sample like any other.
 */
class GlCameraInputCorrectionOperation : GlOperation() {
    private val program = GlQuadProgram(external = true)
    private val output = GlTexture(GLES20.GL_TEXTURE_2D)
    private val textureMatrix = FloatArray(16)
    private var frameBuffer = 0

    override fun render(input: GlTexture): GlTexture {
        if (output.textureHandle == 0) {
            output.attach()
            // Binds the new texture for the allocation below and sets filters that need no mipmaps.
            output.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, operator.stageWidth, operator.stageHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
            )
            frameBuffer = IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }[0]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, output.textureHandle, 0,
            )
        }
        (input as GlCameraTexture).getTransformMatrix(textureMatrix)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
        GLES20.glViewport(0, 0, operator.stageWidth, operator.stageHeight)
        program.draw(input, textureMatrix)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        output.textureChanged()
        return output
    }

    override fun releaseGlContext() {
        program.release()
        output.releaseGlContext()
        if (frameBuffer != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(frameBuffer), 0)
        frameBuffer = 0
    }
}
