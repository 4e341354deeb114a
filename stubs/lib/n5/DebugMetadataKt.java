package n5;

/**
 * Stand-in for the Kotlin runtime's debug metadata reader: frames here carry no debug metadata.
 */
public final class DebugMetadataKt {

    private DebugMetadataKt() {
    }

    public static StackTraceElement getStackTraceElement(a_2 frame) {
        return null;
    }
}
