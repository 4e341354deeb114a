package n52;

/**
 * Base for requests that hold a callback of type T in valueCallback, which may be null.
 */
public abstract class d0_2<T> extends c0_2 {
	// Callback that receives the value.
	T valueCallback;

}
