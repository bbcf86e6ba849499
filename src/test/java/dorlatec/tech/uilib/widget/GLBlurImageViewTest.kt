/*
 * Drives GLBlurImageView's renderer by hand on the view's GL thread against an offscreen context,
 * then reads frames back: a lone red pixel must come through unchanged with no blur and spread
 * into its right and lower neighbours with low blur.
 */
package dorlatec.tech.uilib.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
class GLBlurImageViewTest {
    @Test
    fun showsTheImageBlurredByTheFactor() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = GLBlurImageView(activity, null)
        activity.setContentView(view)
        val render: BlurImageViewRender = ReflectionHelpers.getField(view, "mRenderer")
        val size = 300 // the shader's taps step one pixel
        // GLSurfaceView's calls, and a frame before any image
        view.queueEvent {
            OffscreenGL.makeCurrent(size, size)
            render.onSurfaceCreated(null, null)
            render.onSurfaceChanged(null, size, size)
            render.onDrawFrame(null)
        }
        val pixels = ByteArray(size * size * 4)
        // get blocks until the queued draw and readback finish on the GL thread, so pixels is
        // complete before any assert.
        fun frame() = FutureTask({ render.onDrawFrame(null); OffscreenGL.readPixels(size, size, pixels) }, null)
            .also { view.queueEvent(it) }.get()
        // Flips the row so y counts from the top; (100, 50) reads byte (249 * 300 + 100) * 4 =
        // 299200, the first of that pixel's four.
        fun red(x: Int, y: Int) = pixels[((size - 1 - y) * size + x) * 4].toInt() and 0xff
        view.setImageBitmap(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { setPixel(100, 50, Color.RED) })
        view.setBlurFactor(GLBlurImageView.BlurFactor.none)
        frame()
        for (y in 0 until size) for (x in 0 until size)
            assertEquals(if (x == 100 && y == 50) 255 else 0, red(x, y))

        view.setBlurFactor(GLBlurImageView.BlurFactor.low)
        frame()
        assertTrue(red(100, 50) < 255 && red(101, 50) > 0 && red(100, 51) > 0)
    }
}
