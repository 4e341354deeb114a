package m1;

/**
 * Stand-in for Play services' remote call: it gets the client and the task source to complete.
 */
public interface i_2 {

    void accept(Object client, Object taskSource);
}
