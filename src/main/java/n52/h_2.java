package n52;

/**
 * Immutable pair of two ints, a and b, set once by the constructor.
 */
public final class h_2 implements BleManagerHandler.c_2 {
	public final int a;
	public final int b;

	public h_2(final int first, final int second) {
		this.a = first;
		this.b = second;
	}
}
