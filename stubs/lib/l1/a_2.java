package l1;

/**
 * Stand-in for Play services' Api: a name, the builder of its client and the client's key. The
 * library's own builds clients that connect to Play services on the phone.
 */
public final class a_2<O> {

    private final String name;
    private final a_3<?, O> clientBuilder;
    private final g_2<?> clientKey;

    public <C> a_2(String name, a_3<C, O> clientBuilder, g_2<C> clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }

    a_3<?, O> b() {
        return clientBuilder;
    }

    /** Builds a client from the options it is given. */
    public abstract static class a_3<C, O> {
        public abstract C a(android.content.Context context, O options);
    }

    /** Identifies one kind of client. */
    public static final class g_2<C> {
    }
}
