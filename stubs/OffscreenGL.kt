// Stand-in for the device's EGL display and GPU, for the tests
object OffscreenGL {
    init {
        System.loadLibrary("offscreengl")
    }

    external fun makeCurrent(width: Int, height: Int)
    external fun readPixels(width: Int, height: Int, pixels: ByteArray)
}
