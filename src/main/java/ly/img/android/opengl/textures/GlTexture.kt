/*
 * Wraps one GL texture name together with its sampling parameters, which can be set before the
 * name exists. Subclasses hook into creation and deletion through onAttach and onRelease.
 * changeCount only ever grows.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20

/**
 * A GL texture of one target. Its handle is made by [attach], on the GL thread, and freed by
 * [releaseGlContext].
 */
open class GlTexture(val textureTarget: Int) {
    /**
     * Zero means no texture yet, because glGenTextures never hands out zero as a texture name.
     */
    var textureHandle = 0
        private set

    open val textureWidth = 0
    open val textureHeight = 0

    protected var upScaleFiltering = GLES20.GL_LINEAR
    protected var downScaleFiltering = GLES20.GL_LINEAR
    protected var horizontalWrap = GLES20.GL_CLAMP_TO_EDGE
    protected var verticalWrap = GLES20.GL_CLAMP_TO_EDGE

    /** Counts content changes, so that a reader can tell a new frame from one that it has drawn. */
    var changeCount = 0
        private set

    fun attach() {
        // A second attach keeps the existing handle, so onAttach runs once per handle.
        if (textureHandle != 0) return
        val handles = IntArray(1)
        GLES20.glGenTextures(1, handles, 0)
        textureHandle = handles[0]
        onAttach(textureHandle)
    }

    protected open fun onAttach(textureHandle: Int) {}

    fun releaseGlContext() = onRelease()

    protected open fun onRelease() {
        if (textureHandle != 0) GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
        // Resetting the handle to zero lets a later attach create a fresh texture.
        textureHandle = 0
    }

    open fun isExternalTexture() = false

    /**
     * Uses the same filter for magnification and minification and the same wrap on both axes, e.g.
     * setBehave(GL_LINEAR, GL_CLAMP_TO_EDGE).
     */
    fun setBehave(filtering: Int, wrap: Int) = setBehave(filtering, filtering, wrap, wrap)

    fun setBehave(upScaleFiltering: Int, downScaleFiltering: Int, horizontalWrap: Int, verticalWrap: Int) {
        this.upScaleFiltering = upScaleFiltering
        this.downScaleFiltering = downScaleFiltering
        this.horizontalWrap = horizontalWrap
        this.verticalWrap = verticalWrap
        // Without a handle the values are only stored. attach does not apply them, so GL sees them
        // only when setBehave runs while a handle exists.
        if (textureHandle == 0) return
        // Leaves this texture bound to its target afterwards, so a caller can upload or allocate
        // into it right after.
        GLES20.glBindTexture(textureTarget, textureHandle)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, upScaleFiltering)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, downScaleFiltering)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, horizontalWrap)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, verticalWrap)
    }

    fun textureChanged() {
        changeCount++
    }
}
