package n5;

import l5.Continuation;

/**
 * Stand-in for the Kotlin runtime's debugger probes: no debugger is attached, so nothing is done.
 */
public final class DebugProbesKt {

    private DebugProbesKt() {
    }

    public static void probeCoroutineResumed(Continuation<?> frame) {
    }
}
