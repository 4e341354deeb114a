package n5;

/**
 * Stand-in for the Kotlin runtime's stack frame of a resumable chain.
 */
public interface CoroutineStackFrame {

    CoroutineStackFrame getCallerFrame();
}
