package ly.img.android.pesdk.backend.operator.preview

import ly.img.android.opengl.textures.GlTexture

/**
 * The filter step. The project holds no filter to apply, so the frame goes on unchanged.
 */
class GlFilterOperation : GlOperation() {
    override fun render(input: GlTexture) = input
}
