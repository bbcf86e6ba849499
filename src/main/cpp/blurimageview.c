#include <jni.h>
#include <GLES3/gl3.h>

static int passes = 2; // BlurFactor.low, never forwarded
static GLuint program, textures[3], framebuffers[3]; // targets of the passes, then the bitmap
static int widths[3], heights[3];

static void texture(int i, const void *pixels) {
    glBindTexture(GL_TEXTURE_2D, textures[i]);
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, widths[i], heights[i], 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[i]);
    glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textures[i], 0);
}

JNIEXPORT void JNICALL Java_dorlatec_tech_uilib_widget_BlurImageViewRender_prepare(JNIEnv *env, jobject self,
        jstring vertex, jstring fragment, jobject bitmap, jint surfaceWidth, jint surfaceHeight) {
    glDeleteProgram(program);
    glDeleteTextures(3, textures);
    glDeleteFramebuffers(3, framebuffers);
    program = glCreateProgram();
    jstring sources[] = {vertex, fragment};
    for (int i = 0; i < 2; i++) {
        const char *text = (*env)->GetStringUTFChars(env, sources[i], NULL);
        GLuint shader = glCreateShader(i ? GL_FRAGMENT_SHADER : GL_VERTEX_SHADER);
        glShaderSource(shader, 1, &text, NULL);
        glCompileShader(shader);
        glAttachShader(program, shader);
        glDeleteShader(shader);
        (*env)->ReleaseStringUTFChars(env, sources[i], text);
    }
    glLinkProgram(program);
    glUseProgram(program);
    static const GLfloat identity[] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    const char *matrices[] = {"view", "model", "projection"};
    for (int i = 0; i < 3; i++)
        glUniformMatrix4fv(glGetUniformLocation(program, matrices[i]), 1, GL_FALSE, identity);
    static const GLfloat quad[] = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};
    for (int i = 0; i < 2; i++) {
        glVertexAttribPointer(i, 2, GL_FLOAT, GL_FALSE, sizeof quad / 4, quad + 2 * i);
        glEnableVertexAttribArray(i);
    }

    jclass type = (*env)->GetObjectClass(env, bitmap);
    int width = widths[2] = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getWidth", "()I"));
    int height = heights[2] = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getHeight", "()I"));
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, type, "getPixels", "([IIIIIII)V"),
            array, 0, width, 0, 0, width, height);
    jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
    for (int i = 0; i < width * height; i++) // ARGB to R, G, B, A
        pixels[i] = pixels[i] & 0xff00ff00 | (pixels[i] >> 16 & 0xff) | (pixels[i] & 0xff) << 16;
    widths[0] = widths[1] = surfaceWidth;
    heights[0] = heights[1] = surfaceHeight;
    glGenTextures(3, textures);
    glGenFramebuffers(3, framebuffers);
    for (int i = 0; i < 3; i++)
        texture(i, i < 2 ? NULL : pixels);
    (*env)->ReleaseIntArrayElements(env, array, pixels, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_dorlatec_tech_uilib_widget_BlurImageViewRender_draw(JNIEnv *env, jobject self) {
    if (!program)
        return;
    int source = 2;
    for (int i = 0; i < passes; source = i++ % 2) {
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[i % 2]);
        glBindTexture(GL_TEXTURE_2D, textures[source]);
        glUniform1i(glGetUniformLocation(program, "isVertical"), i % 2);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }
    glBindFramebuffer(GL_READ_FRAMEBUFFER, framebuffers[source]);
    glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0); // flipped: top row at the top
    glBlitFramebuffer(0, 0, widths[source], heights[source], 0, heights[0], widths[0], 0, GL_COLOR_BUFFER_BIT, GL_LINEAR);
}

JNIEXPORT void JNICALL Java_dorlatec_tech_uilib_widget_BlurImageViewRender_setBlurFactor(JNIEnv *env, jobject self, jint factor) {
    passes = factor;
}
