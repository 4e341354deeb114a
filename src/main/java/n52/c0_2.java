package n52;

/**
 * Concrete subclass of z_2 that declares no members of its own.
 */
public class c0_2 extends z_2 {
}
