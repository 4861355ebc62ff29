package com.callatro.Wasabi.stubs;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's EGL and OpenGL ES 1.0 driver; it renders nothing. Its EGL10 answers
 * display, config, context, window surface, make-current, swap and destroy calls with success and
 * reports EGL_SUCCESS. The GL10 of its contexts hands out texture names from glGenTextures and
 * reports GL_NO_ERROR. Both record every call with its arguments, in order, so that a run can show
 * what was drawn.
 */
public final class StandInGL {
    /**
     * One recorded call and the thread that made it. The arguments are the caller's own objects.
     */
    public record Call(String name, Object[] args, Thread thread) {
        public float floatArg(int index) {
            return ((Number) args[index]).floatValue();
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<>());
    private static int textureNames;

    public static final GL10 GL = recorder(GL10.class, (name, args) -> {
        if (name.equals("glGenTextures")) {
            int[] textures = (int[]) args[1];
            for (int i = 0; i < (int) args[0]; i++) {
                // Names keep counting up from 1 across contexts and resets, and deleted names are
                // never reused. On a real driver, names belong to a context's share group and can
                // be reused after deletion.
                textures[(int) args[2] + i] = ++textureNames;
            }
        }
        return null;
    });

    public static final EGL10 EGL = recorder(EGL10.class, (name, args) -> {
        switch (name) {
            case "eglGetDisplay":
                return new EGLDisplay() {
                };
            case "eglInitialize":
                ((int[]) args[1])[0] = 1;
                ((int[]) args[1])[1] = 0;
                return null;
            case "eglChooseConfig":
                ((EGLConfig[]) args[2])[0] = new EGLConfig() {
                };
                ((int[]) args[4])[0] = 1;
                return null;
            case "eglCreateContext":
                return new EGLContext() {
                    @Override
                    public GL getGL() {
                        return GL;
                    }
                };
            case "eglCreateWindowSurface":
                return new EGLSurface() {
                };
            case "eglGetError":
                return EGL10.EGL_SUCCESS;
            default:
                return null;
        }
    });

    private interface Answer {
        /** Returns the call's result, or null for the default: true, zero or null. */
        Object answer(String name, Object[] args);
    }

    private static <T> T recorder(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode")
                                ? System.identityHashCode(proxy) : type.getSimpleName();
                    }
                    Object[] given = args == null ? new Object[0] : args;
                    CALLS.add(new Call(method.getName(), given, Thread.currentThread()));
                    Object result = answer.answer(method.getName(), given);
                    if (result != null || !method.getReturnType().isPrimitive()) {
                        return result;
                    }
                    // Unlike a real driver, every boolean call succeeds here, eglSwapBuffers and
                    // eglMakeCurrent included. Every numeric call with no set answer, glGetError
                    // included, gives 0.
                    return method.getReturnType() == boolean.class ? (Object) true
                            : method.getReturnType() == void.class ? null : 0;
                }));
    }

    private StandInGL() {
    }

    /** Forgets the calls recorded so far. */
    public static void reset() {
        CALLS.clear();
    }

    /** The calls recorded so far, all or only those of the given names. */
    public static List<Call> calls(String... names) {
        List<String> wanted = Arrays.asList(names);
        synchronized (CALLS) {
            List<Call> found = new ArrayList<>();
            for (Call call : CALLS) {
                if (wanted.isEmpty() || wanted.contains(call.name())) {
                    found.add(call);
                }
            }
            return found;
        }
    }

    /** The calls of the given names in the last frame swapped: between the last two swaps. */
    public static List<Call> lastFrame(String... names) {
        List<String> wanted = new ArrayList<>(Arrays.asList(names));
        wanted.add("eglSwapBuffers");
        List<Call> calls = calls(wanted.toArray(new String[0]));
        int end = calls.size() - 1;
        while (end >= 0 && !calls.get(end).name().equals("eglSwapBuffers")) {
            end--;
        }
        int start = end - 1;
        while (start >= 0 && !calls.get(start).name().equals("eglSwapBuffers")) {
            start--;
        }
        return start < 0 ? new ArrayList<>() : new ArrayList<>(calls.subList(start + 1, end));
    }
}
