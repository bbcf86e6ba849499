/*
 * Renders a blurred bitmap in a GLSurfaceView by handing OpenGL ES 3.0 shader sources, the bitmap
 * and the surface size to native code from the blurimageview library. The Kotlin side only tracks
 * the current bitmap and surface size. onSurfaceChanged records the size and prepares native
 * state, setImageBitmap prepares again with the last recorded size, and onDrawFrame asks the
 * native code to draw. Blur strength changes go straight to native code through the factor setter.
 */
package dorlatec.tech.uilib.widget

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class BlurImageViewRender(private val context: Context, private var bitmap: Bitmap?) : GLSurfaceView.Renderer {

    @GLBlurImageView.BlurFactor
    var factor: Int = GLBlurImageView.BlurFactor.low
        set(value) {
            field = value
            // Every assignment is forwarded to native code, even one that repeats the current
            // value; the initial default is not sent until factor is first assigned.
            setBlurFactor(value)
        }
    private val vertex = "#version 300 es\n" +
            "layout(location=0)in vec2 vertexPos;\n" +
            "layout(location=1) in vec2 texturePos;\n" +
            "uniform mat4 view;\n" +
            "uniform mat4 model;\n" +
            "uniform mat4 projection;\n" +
            "out vec2 textureCoord;\n" +
            "void main()\n" +
            "{\n" +
            "   textureCoord=texturePos;\n" +
            "   gl_Position=projection*view*model*vec4(vertexPos,1.0,1.0);\n" +
            "}"
    /**
     * One pass of a separable blur. It takes the centre sample plus four neighbours on each side
     * along one axis, chosen by isVertical, spaced 1/300 apart in texture coordinates. The weights
     * sum to about 1 (0.227027 + 2 × 0.3864862 ≈ 1.0), so overall brightness is kept, and alpha
     * comes unblurred from the centre sample.
     */
    private val fragment = "#version 300 es\n" +
            "precision mediump float;\n" +
            "in vec2 textureCoord;\n" +
            "uniform sampler2D sampler;\n" +
            "out vec4 fragColor;\n" +
            "uniform bool isVertical;\n" +
            "void main()\n" +
            "{\n" +
            "   vec2 tex_offset =vec2(1.0/300.0,1.0/300.0);\n" +
            "   vec4 orColor=texture(sampler,textureCoord);\n" +
            "   float orAlpha=orColor.a;\n" +
            "   float weight[5] = float[] (0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);\n" +
            "   vec3 color=orColor.rgb*weight[0];\n" +
            "   if(!isVertical)\n" +
            "   {\n" +
            "     for(int i=1;i<5;i++)\n" +
            "     {\n" +
            "       color+=texture(sampler,textureCoord+vec2(tex_offset.x * float(i), 0.0)).rgb*weight[i];\n" +
            "       color+=texture(sampler,textureCoord-vec2(tex_offset.x * float(i), 0.0)).rgb*weight[i];\n\n" +
            "     }\n" +
            "   }\n" +
            "   else\n" +
            "   {\n" +
            "      for(int i=1;i<5;i++)\n" +
            "      {\n" +
            "        color+=texture(sampler,textureCoord+vec2(0.0,tex_offset.y * float(i))).rgb*weight[i];\n" +
            "        color+=texture(sampler,textureCoord-vec2(0.0,tex_offset.y * float(i))).rgb*weight[i];\n" +
            "      }\n" +
            "   }\n" +
            "   fragColor=vec4(color,orAlpha);\n" +
            "}"

    /**
     * Both stay 0 until the first onSurfaceChanged, so a bitmap set before then is prepared with a
     * 0×0 size and prepared again once the real size arrives.
     */
    private var surfaceWidth = 0
    private var surfaceHeight = 0

    companion object {
        init {
            // Loads the native library when the class is initialised, before any external method
            // can run.
            System.loadLibrary("blurimageview")
        }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        prepare(width, height)
        GLES30.glViewport(0, 0, width, height)
    }

    private fun prepare(width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
        // Without a bitmap only the size is stored; native preparation waits until setImageBitmap
        // supplies one.
        bitmap?.also {
            prepare(vertex, fragment, it, width, height)
        }
    }


    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        prepare(surfaceWidth, surfaceHeight)
    }

    override fun onDrawFrame(gl: GL10?) {
        draw()
    }


    // Implemented in the native "blurimageview" library
    external fun prepare(vertex: String, fragment: String, bitmap: Bitmap, surfaceWidth: Int, surfaceHeight: Int)
    external fun draw()
    external fun setBlurFactor(factor: Int)
}
