// Stand-in for the device's EGL display and GPU, for the tests
#include <jni.h>
#include <EGL/egl.h>
#include <EGL/eglext.h>
#include <GLES3/gl3.h>

JNIEXPORT void JNICALL Java_OffscreenGL_makeCurrent(JNIEnv *env, jobject self, jint width, jint height) {
    EGLDisplay display = eglGetPlatformDisplay(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, NULL);
    eglInitialize(display, NULL, NULL);
    EGLint attributes[] = {EGL_SURFACE_TYPE, EGL_PBUFFER_BIT, EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT,
            EGL_ALPHA_SIZE, 8, EGL_NONE}; // RGBA, 8 bits each
    EGLConfig config;
    EGLint count;
    eglChooseConfig(display, attributes, &config, 1, &count);
    EGLint size[] = {EGL_WIDTH, width, EGL_HEIGHT, height, EGL_NONE};
    EGLSurface surface = eglCreatePbufferSurface(display, config, size);
    EGLint version[] = {EGL_CONTEXT_CLIENT_VERSION, 3, EGL_NONE};
    eglMakeCurrent(display, surface, surface, eglCreateContext(display, config, EGL_NO_CONTEXT, version));
}

// R, G, B, A bytes, bottom row first
JNIEXPORT void JNICALL Java_OffscreenGL_readPixels(JNIEnv *env, jobject self, jint width, jint height, jbyteArray pixels) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, pixels, NULL);
    glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, bytes);
    (*env)->ReleaseByteArrayElements(env, pixels, bytes, 0);
}
