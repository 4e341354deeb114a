/*
 * Forwards native crash reporting calls to a component that arrives later through a Deferred. The
 * constructor registers a callback that stores the component in an AtomicReference once it becomes
 * available. Until then, a returns a provider whose files are all null, and b and d return false.
 * c does not read the reference; it queues its own whenAvailable callback, so opening a session
 * waits for the component instead of being dropped.
 */
package app.crash;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import u3.d0_2;

public final class CrashlyticsNativeBridge implements p3.a_2 {

    /**
     * A single shared instance is returned by a for every session while no native component is
     * set.
     */
    private static final p3.g_2 noOpProvider = new NoOpFileProvider();

    /**
     * Null until onNativeAvailable runs. Each method reads it once into a local, so a set that
     * happens between the null check and the call cannot make the call go to null.
     */
    private final AtomicReference<p3.a_2> nativeRef;
    private final Deferred<p3.a_2> nativeProvider;


    public CrashlyticsNativeBridge(Deferred<p3.a_2> provider) {
        nativeRef = new AtomicReference<>(null);
        nativeProvider = provider;

        nativeProvider.whenAvailable(bridge ->
                CrashlyticsNativeBridge.this.onNativeAvailable(bridge));
    }

    private void onNativeAvailable(Provider<p3.a_2> bridge) {

        p3.f_2.f().b("Crashlytics native component now available.");
        nativeRef.set(bridge.get());
    }

    private static void openSessionNow(String sessionId, String tag,
                                       long timestamp, d0_2 event, Provider<p3.a_2> bridge) {
        // Runs only from the whenAvailable callback queued in c, so bridge.get() is asked only
        // once the component exists.
        bridge.get().c(sessionId, tag, timestamp, event);
    }

    @Override
    public p3.g_2 a(String sessionId) {
        p3.a_2 component = nativeRef.get();
        return (component == null) ? noOpProvider : component.a(sessionId);
    }

    @Override
    public boolean b() {
        p3.a_2 component = nativeRef.get();
        return (component != null) && component.b();
    }


    @Override
    public void c(String sessionId, String tag,
                  long timestamp, d0_2 event) {

        p3.f_2.f().i("Deferring native open session: " + sessionId);
        // The session is opened once the native component becomes available
        nativeProvider.whenAvailable(deferred ->
                CrashlyticsNativeBridge.openSessionNow(sessionId, tag, timestamp, event, deferred));
    }

    @Override
    public boolean d(String sessionId) {
        p3.a_2 component = nativeRef.get();
        return (component != null) && component.d(sessionId);
    }

    /**
     * Every getter returns null, so callers of a get no crash files for the session.
     */
    private static final class NoOpFileProvider implements p3.g_2 {

        @Override
        public File a() {
            return null;
        }

        @Override
        public File b() {
            return null;
        }

        @Override
        public File c() {
            return null;
        }

        @Override
        public File d() {
            return null;
        }

        @Override
        public File e() {
            return null;
        }

        @Override
        public File f() {
            return null;
        }
    }
}
