package n5;

/**
 * Stand-in for the Kotlin runtime's debug metadata reader: frames here carry no debug metadata.
 * The runtime's own reader takes only the runtime's frame class, so these frames keep this one.
 */
public final class DebugMetadataKt {

    private DebugMetadataKt() {
    }

    public static StackTraceElement getStackTraceElement(BaseContinuationImpl frame) {
        // Always null; the runtime's reader builds an element from a frame's debug metadata
        // annotation.
        return null;
    }
}
