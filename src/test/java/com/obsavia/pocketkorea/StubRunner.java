/*
 * Extends Robolectric's runner at two points: its constructor starts the server before any test of
 * the class runs, and its class-loader config exempts the stubserver package from instrumentation.
 */
package com.obsavia.pocketkorea;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Robolectric with the stand-in server (stubs/server) running. The server's classes stay outside
 * Robolectric's sandboxes, so every test class shares the one server and its recorded state; every
 * test class runs with this runner, so that no sandbox loads a second copy of the server.
 */
public class StubRunner extends RobolectricTestRunner {

    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StubServer.start();
        } catch (Exception e) {
            // A server that fails to start is reported as an initialization error, so the class's
            // tests fail instead of running without it.
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .build();
    }
}
