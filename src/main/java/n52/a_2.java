package n52;

/**
 * Generic abstract subclass of f0_2 that adds no members beyond those it inherits.
 */
public abstract class a_2<T> extends f0_2<T> {
}
