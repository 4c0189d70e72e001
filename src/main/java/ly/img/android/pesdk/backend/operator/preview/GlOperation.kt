/*
 * Defines the step type that a GlOperator chains, plus a small shader program that steps use to
 * draw a texture as a full-viewport quad. GlQuadProgram links on its first draw, so that draw must
 * run on the GL thread with a current context. release deletes the program, and the next draw
 * links it again. With external set, the fragment shader samples through samplerExternalOES, as
 * camera textures need; otherwise it samples through sampler2D.
 */
package ly.img.android.pesdk.backend.operator.preview

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ly.img.android.opengl.textures.GlTexture

/**
 * One step of a [GlOperator]: takes the texture of the step before and gives the texture for the next.
 */
abstract class GlOperation {
    /**
     * Set by GlOperator when it creates the step; reading it before then throws.
     */
    lateinit var operator: GlOperator
        internal set

    abstract fun render(input: GlTexture): GlTexture

    open fun releaseGlContext() {}
}

/**
 * Draws a texture over the whole viewport, its texture coordinates taken through a matrix.
 */
internal class GlQuadProgram(private val external: Boolean) {
    private var program = 0
    private var position = 0
    private var textureMatrixLocation = 0
    private var textureLocation = 0

    fun draw(texture: GlTexture, textureMatrix: FloatArray) {
        // Zero marks an unlinked program, so both the first draw and the first draw after release
        // link anew.
        if (program == 0) program = link()
        GLES20.glUseProgram(program)
        GLES20.glEnableVertexAttribArray(position)
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, textureMatrix, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Binds to the texture's own target, so this works for both external and 2D textures, as
        // long as the program's sampler type matches.
        GLES20.glBindTexture(texture.textureTarget, texture.textureHandle)
        GLES20.glUniform1i(textureLocation, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
    }

    fun release() {
        if (program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }

    private fun link(): Int {
        // The extension directive has to come before the sampler declaration, so it is put in
        // front of the fragment body.
        val sampler = if (external) "#extension GL_OES_EGL_image_external : require\nuniform samplerExternalOES" else "uniform sampler2D"
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, "$sampler uTexture;\n$FRAGMENT_SHADER"))
        GLES20.glLinkProgram(program)
        // The locations stay fixed for the linked program, so they are looked up once, not per frame.
        position = GLES20.glGetAttribLocation(program, "aPosition")
        textureMatrixLocation = GLES20.glGetUniformLocation(program, "uTextureMatrix")
        textureLocation = GLES20.glGetUniformLocation(program, "uTexture")
        return program
    }

    private fun compile(type: Int, source: String) = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    private companion object {
        /**
         * Maps clip space -1..1 to texture space 0..1 before the matrix is applied: corner (-1,-1)
         * becomes (0,0) and (1,1) stays (1,1).
         */
        const val VERTEX_SHADER = """
            attribute vec2 aPosition;
            uniform mat4 uTextureMatrix;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = vec4(aPosition, 0.0, 1.0);
                vTextureCoord = (uTextureMatrix * vec4((aPosition + 1.0) / 2.0, 0.0, 1.0)).xy;
            }"""
        const val FRAGMENT_SHADER = """
            precision mediump float;
            varying vec2 vTextureCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vTextureCoord);
            }"""
        /**
         * Four corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right,
         * i.e. 8 floats of 4 bytes. position(0) rewinds the buffer after put so GL starts reading
         * at the first vertex.
         */
        val QUAD = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).position(0)
    }
}
