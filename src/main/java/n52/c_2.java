package n52;

/**
 * Immutable holder for one int, exposed as the public final field a.
 */
public final class c_2 implements BleManagerHandler.c_2 {
	public final int a;

	public c_2(final int value) {
		this.a = value;
	}
}
