package n52;

/**
 * Final class implementing BleManagerHandler.c_2 with no fields or methods.
 */
public final class k_2 implements BleManagerHandler.c_2 {
}
