package u3;

/**
 * Stand-in for Crashlytics' session data.
 */
public class d0_2 {
}
