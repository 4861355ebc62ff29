package com.callatro.Wasabi.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Stand-in for the device's class loading of EGL: Robolectric's runner, made to load
 * javax.microedition.khronos into its sandbox and to instrument it with com.google.android.gles_jni,
 * so that ShadowEGLContext applies.
 */
public class WasabiTestRunner extends RobolectricTestRunner {
    private static final String KHRONOS = "javax.microedition.khronos.";

    public WasabiTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                        .addInstrumentedPackage(KHRONOS)
                        .addInstrumentedPackage("com.google.android.gles_jni.");
        return new InstrumentationConfiguration(builder.classNameTranslations,
                builder.interceptedMethods, builder.instrumentedPackages,
                builder.instrumentedClasses, builder.classesToNotAcquire,
                builder.packagesToNotAcquire, builder.classesToNotInstrument,
                builder.packagesToNotInstrument, builder.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                // Robolectric normally leaves javax classes to the system loader; acquiring the
                // khronos ones lets ShadowEGLContext replace EGLContext.
                return name.startsWith(KHRONOS) || super.shouldAcquire(name);
            }
        };
    }
}
