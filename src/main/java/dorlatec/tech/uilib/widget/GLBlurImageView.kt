/*
 * Wraps BlurImageViewRender in a GLSurfaceView that requests an OpenGL ES 3 context and redraws
 * continuously. Bitmaps, whether passed in directly or decoded from a drawable resource, are
 * queued onto the GL thread before they reach the renderer. Blur factor changes are assigned to
 * the renderer from the calling thread. BlurFactor lists the allowed factor values.
 */
package dorlatec.tech.uilib.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.support.annotation.DrawableRes
import android.util.AttributeSet

class GLBlurImageView(context: Context, attributeSet: AttributeSet?) : GLSurfaceView(context, attributeSet) {
    private var isSetRender: Boolean = false
    private var render: BlurImageViewRender

    init {
        // Has to come before setRenderer for GLSurfaceView to create an ES 3 context.
        setEGLContextClientVersion(3)
        render = BlurImageViewRender(context, null)
        setRenderer(render)
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        isSetRender = true
    }

    fun setBlurFactor(@BlurFactor factor: Int) {
        render.factor = factor
    }

    fun setImageBitmap(bitmap: Bitmap) {
        // queueEvent runs the native prepare on the GL thread, where the renderer's context is
        // current.
        queueEvent { render.setImageBitmap(bitmap) }
    }


    fun setImageResource(@DrawableRes resid: Int) {
        val bitmap = BitmapFactory.decodeResource(resources, resid)
        setImageBitmap(bitmap)
    }

    override fun onResume() {
        // Forwarded only after init has installed the renderer.
        if (isSetRender)
            super.onResume()
    }

    override fun onPause() {
        if (isSetRender)
            super.onPause()
    }


    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class BlurFactor {
        companion object {
            const val none = 0
            const val low = 2
            const val media = 6
            const val high = 12
        }
    }
}
