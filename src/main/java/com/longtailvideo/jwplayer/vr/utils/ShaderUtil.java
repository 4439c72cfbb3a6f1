/*
 * Compiles an OpenGL ES 2.0 shader whose source is read from a raw resource, returning the shader
 * handle or throwing RuntimeException. As with any GLES20 call, it needs a current GL context on
 * the calling thread.
 */
package com.longtailvideo.jwplayer.vr.utils;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

public class ShaderUtil {
    private static int counter = 0;

    // Debug logging hook; intentionally does nothing.
    public static void logMessage(String message) {
    }

    public static int compileShader(Context ctx, int type, int resId) {
        int shader = 0;
        String code = RawResourceReader.readRawResource(ctx, resId);

        shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        // Get the compilation status.
        final int[] compileStatus = new int[1];
        // GL writes the compile result into element 0, where 0 means failure.
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader.
        if (compileStatus[0] == 0) {
            Log.e("GLUtil", "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        // Reached with 0 either after a failed compile, when the shader was deleted first, or when
        // glCreateShader itself returned 0.
        if (shader == 0) {
            throw new RuntimeException("Error creating shader.");
        }

        return shader;
    }
}
