package n52;

/**
 * Generic abstract layer over e0_2 that adds no members; T is not used here.
 */
public abstract class f0_2<T> extends e0_2 {
}
