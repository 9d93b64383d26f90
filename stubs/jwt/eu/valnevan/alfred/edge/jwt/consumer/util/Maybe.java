// Stand-in for the maker's JWT library, which no registry serves: only what emailsend calls.
package eu.valnevan.alfred.edge.jwt.consumer.util;

/**
 * A value that may be absent
 */
public final class Maybe<T> {

    private final T value;

    private Maybe(T value) {
        this.value = value;
    }

    public static <T> Maybe<T> of(T value) {
        return new Maybe<>(value);
    }

    public static <T> Maybe<T> empty() {
        return new Maybe<>(null);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        return value;
    }
}
