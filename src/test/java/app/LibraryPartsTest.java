/*
 * Exercises several library pieces in isolation. The frame chain is checked for passing results
 * upward, stopping on suspension, carrying failures, and intercepting and releasing once. The
 * crash bridge is checked before and after its native component arrives. The telemetry client is
 * checked for completing its task. ColorUtils is checked for theme lookups and color arithmetic.
 * Small helper classes stand in for the collaborators: a completion that records results, a frame
 * driven by a lambda, an interceptor that records wrappers, and a deferred value set by hand.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.beltetec.iolivingreader.R;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.crash.CrashlyticsNativeBridge;
import app.telemetry.TelemetryClient;
import app.ui.colors.ColorUtils;
import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.jvm.functions.Function2;

/**
 * Robolectric supplies Android classes such as View, Color and the application context.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /** The end of a chain: keeps the result it is handed. */
    static class Completion implements Continuation<Object> {
        /**
         * Kept in arrival order. The size tells how many times a chain reached its end.
         */
        final List<Object> results = new ArrayList<>();
        final CoroutineContext context;

        Completion(CoroutineContext context) {
            this.context = context;
        }

        @Override
        public CoroutineContext getContext() {
            return context;
        }

        @Override
        public void resumeWith(Object result) {
            results.add(result);
        }
    }

    static class Frame extends n5.ContinuationImpl {
        /**
         * Acts as invokeSuspend, so each test scripts the frame to return a value, suspend, or
         * throw.
         */
        final Function<Object, Object> body;

        Frame(Continuation<Object> completion, CoroutineContext context, Function<Object, Object> body) {
            super(completion, context);
            this.body = body;
        }

        @Override
        protected Object invokeSuspend(Object result) {
            return body.apply(result);
        }
    }

    /** An interceptor, its own context, which wraps each frame once and records releases. */
    static class Intercepting implements ContinuationInterceptor {
        /**
         * One entry per wrapper created, in order, so a test can check that a frame was
         * intercepted only once.
         */
        final List<Continuation<?>> intercepted = new ArrayList<>();
        final List<Continuation<?>> released = new ArrayList<>();

        @Override
        public CoroutineContext.Key<?> getKey() {
            return ContinuationInterceptor.Key;
        }

        @Override
        public <E extends Element> E get(CoroutineContext.Key<E> key) {
            // Delegates to the interface's default element behaviour, so
            // get(ContinuationInterceptor.Key) on this context returns the interceptor itself.
            return ContinuationInterceptor.DefaultImpls.get(this, key);
        }

        @Override
        public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
            return ContinuationInterceptor.DefaultImpls.fold(this, initial, operation);
        }

        @Override
        public CoroutineContext plus(CoroutineContext context) {
            return ContinuationInterceptor.DefaultImpls.plus(this, context);
        }

        @Override
        public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
            return ContinuationInterceptor.DefaultImpls.minusKey(this, key);
        }

        @Override
        public <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation) {
            // A distinct forwarding object, so a test can tell the cached wrapper apart from the
            // frame.
            Continuation<T> wrapper = new Continuation<T>() {
                @Override
                public CoroutineContext getContext() {
                    return continuation.getContext();
                }

                @Override
                public void resumeWith(Object result) {
                    continuation.resumeWith(result);
                }
            };
            intercepted.add(wrapper);
            return wrapper;
        }

        @Override
        public void releaseInterceptedContinuation(Continuation<?> continuation) {
            released.add(continuation);
        }
    }

    @Test
    public void framesHandTheirResultsUpStopOnSuspensionAndPassFailures() {
        Intercepting context = new Intercepting();
        Completion end = new Completion(context);
        Frame outer = new Frame(end, context, r -> r + " outer");
        Frame inner = new Frame(outer, context, r -> r + " inner");
        // "start" goes through inner to become "start inner", then through outer to become "start
        // inner outer", and end receives it once.
        inner.resumeWith("start");
        assertEquals(List.of("start inner outer"), end.results);

        Frame suspending = new Frame(end, context, r -> IntrinsicsKt.getCOROUTINE_SUSPENDED());
        // The identity frame passes "again" to suspending, which returns COROUTINE_SUSPENDED. end
        // is not resumed, so its count stays 1.
        new Frame(suspending, context, r -> r).resumeWith("again");
        assertEquals(1, end.results.size());

        IllegalStateException broken = new IllegalStateException("broken");
        new Frame(end, context, r -> {
            throw broken;
        }).resumeWith("x");
        // The thrown exception arrives at end as a Result.Failure holding the very same object.
        assertSame(broken, ((Result.Failure) end.results.get(1)).exception);
    }

    @Test
    public void frameInterceptsOnceAndReleasesWhenDone() {
        Intercepting context = new Intercepting();
        Frame frame = new Frame(new Completion(context), context, r -> r);
        Continuation<Object> intercepted = frame.intercepted();
        // The second call returns the cached wrapper, and the interceptor still records only one
        // wrapper.
        assertSame(intercepted, frame.intercepted());
        assertEquals(List.of(intercepted), context.intercepted);
        // Finishing the frame releases exactly that wrapper, after which intercepted() returns the
        // completed marker.
        frame.resumeWith("done");
        assertEquals(List.of(intercepted), context.released);
        assertSame(CompletedContinuation.INSTANCE, frame.intercepted());
    }

    /** A native component that records the sessions opened through it. */
    static class NativeComponent implements p3.a_2 {
        final List<String> opened = new ArrayList<>();
        final p3.g_2 files = new p3.g_2() {
            public File a() { return new File("a"); }
            public File b() { return null; }
            public File c() { return null; }
            public File d() { return null; }
            public File e() { return null; }
            public File f() { return null; }
        };

        public p3.g_2 a(String sessionId) { return files; }
        public boolean b() { return true; }
        public void c(String sessionId, String generator, long startedAt, u3.d0_2 data) { opened.add(sessionId); }
        public boolean d(String sessionId) { return sessionId.equals("s1"); }
    }

    /** A value its caller sets later: handlers wait for it, or get it at once once it is set. */
    static class Later<T> implements Deferred<T> {
        final List<DeferredHandler<T>> waiting = new ArrayList<>();
        Provider<T> provider;

        @Override
        public void whenAvailable(DeferredHandler<T> handler) {
            // Before set, handlers queue. After set, they run at once with the current provider.
            if (provider == null) {
                waiting.add(handler);
            } else {
                handler.handle(provider);
            }
        }

        void set(T value) {
            provider = () -> value;
            // The queue is not cleared, so a second set would call the earlier handlers again.
            waiting.forEach(handler -> handler.handle(provider));
        }
    }

    @Test
    public void crashBridgeAnswersAsAbsentUntilTheComponentArrivesThenForwards() {
        Later<p3.a_2> deferred = new Later<>();
        CrashlyticsNativeBridge bridge = new CrashlyticsNativeBridge(deferred);
        // Before the component arrives, the bridge answers as if nothing is there: no file, and
        // false from b and d.
        assertNull(bridge.a("s1").a());
        assertFalse(bridge.b());
        assertFalse(bridge.d("s1"));
        // Made before arrival. The assertion after set shows the bridge delivers it once the
        // component is present.
        bridge.c("s1", "gen", 1L, new u3.d0_2());

        NativeComponent component = new NativeComponent();
        deferred.set(component);
        assertEquals(List.of("s1"), component.opened);
        assertTrue(bridge.b());
        assertTrue(bridge.d("s1"));
        // After arrival the bridge returns the component's own files object.
        assertSame(component.files, bridge.a("s1"));
    }

    @Test
    public void telemetryClientSendsTheDataAndCompletesItsTask() {
        TelemetryData data = new TelemetryData(0, null);
        Task<Void> task = new TelemetryClient(RuntimeEnvironment.getApplication(),
                TelemetryLoggingOptions.builder().build()).log(data);
        // The task is already complete when log returns, so the test needs no waiting.
        assertTrue(task.isComplete());
        // The logged data must show up in p1.a_2.RECEIVED.
        assertTrue(p1.a_2.RECEIVED.contains(data));
    }

    @Test
    public void colorUtilsResolveThemeColorsAndCompute() {
        Context context = RuntimeEnvironment.getApplication();
        // Theme attributes resolve only once a theme is set.
        context.setTheme(R.style.AppTheme);
        int primary = ContextCompat.getColor(context, androidx.appcompat.R.color.primary_material_dark);
        assertEquals(primary, ColorUtils.resolveColor(context, androidx.appcompat.R.attr.colorPrimary, Color.RED));
        // alpha is not a color attribute, so the RED fallback comes back.
        assertEquals(Color.RED, ColorUtils.resolveColor(context, androidx.appcompat.R.attr.alpha, Color.RED));
        try {
            // The by-name variant has no fallback. It throws IllegalArgumentException, and the
            // message names both the given name and the attribute.
            ColorUtils.resolveColorByName(context, androidx.appcompat.R.attr.alpha, "SensorChart");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("SensorChart") && e.getMessage().contains("alpha"));
        }
        assertEquals(primary, ColorUtils.resolveViewColor(new View(context), androidx.appcompat.R.attr.colorPrimary));
        assertEquals(primary, ColorUtils.getColorStateList(context, androidx.appcompat.R.attr.colorPrimary).getDefaultColor());
        // A non-color attribute gives null rather than a list.
        assertNull(ColorUtils.getColorStateList(context, androidx.appcompat.R.attr.alpha));

        assertTrue(ColorUtils.isLightColor(Color.WHITE));
        assertFalse(ColorUtils.isLightColor(Color.BLACK));
        // Transparent counts as not light.
        assertFalse(ColorUtils.isLightColor(Color.TRANSPARENT));
        // Only the alpha byte changes: 0xC8 (200) with 128 becomes 0x64 (100), and the red stays
        // 0xFF.
        assertEquals(0x64FF0000, ColorUtils.blendAlpha(0xC8FF0000, 128));
        // Each channel is 255 × 0.6 + 0 × 0.4 = 153 = 0x99, so the ratio weights the second color.
        assertEquals(0xFF999999, ColorUtils.blendColors(Color.WHITE, Color.BLACK, 0.4f));
        // Black at alpha 0x80 over white leaves 0x7F per channel, and the result is opaque.
        assertEquals(0xFF7F7F7F, ColorUtils.compositeColor(Color.WHITE, 0x80000000));
    }
}
