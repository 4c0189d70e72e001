package ly.img.android.pesdk.backend.operator.preview

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Passes a texture through its operations, in order, onto a stage of the given size. Runs on the GL
 * thread.
 */
class GlOperator(val stateHandler: StateHandler, val stageWidth: Int, val stageHeight: Int) {
    private var operations = emptyList<GlOperation>()
    private var renderedChange = -1

    fun setGlOperation(vararg operations: Class<out GlOperation>) {
        releaseGlContext()
        this.operations = operations.map { it.getDeclaredConstructor().newInstance().also { op -> op.operator = this } }
    }

    /** Renders when [texture] has changed since the last render, or always with [forceRender]. */
    fun render(texture: GlTexture, forceRender: Boolean) {
        if (!forceRender && texture.changeCount == renderedChange) return
        renderedChange = texture.changeCount
        operations.fold(texture) { input, operation -> operation.render(input) }
    }

    fun releaseGlContext() = operations.forEach { it.releaseGlContext() }
}
