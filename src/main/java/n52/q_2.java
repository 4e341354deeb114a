package n52;

/**
 * Final subclass of d0_2 with an Object callback type and no members of its own.
 */
public final class q_2 extends d0_2<Object> {

}
