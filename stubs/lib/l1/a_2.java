package l1;

/**
 * Stand-in for Play services' Api: a name, the builder of its client and the client's key. The
 * library's own builds clients that connect to Play services on the phone.
 */
public final class a_2<O> {

    private final String name;
    private final AbstractClientBuilder<?, O> clientBuilder;
    private final ClientKey<?> clientKey;

    public <C> a_2(String name, AbstractClientBuilder<C, O> clientBuilder, ClientKey<C> clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }

    AbstractClientBuilder<?, O> b() {
        return clientBuilder;
    }

    /** Builds a client from the options it is given. */
    public abstract static class AbstractClientBuilder<C, O> {
        public abstract C buildClient(android.content.Context context, O options);
    }

    /** Identifies one kind of client. */
    public static final class ClientKey<C> {
    }
}
