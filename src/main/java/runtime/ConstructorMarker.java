package runtime;

/**
 * Marks the synthetic constructors of generated companion objects; never instantiated.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
