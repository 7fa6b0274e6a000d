package callbacks;

/**
 * A PIN entry dialog result; the dialog takes it but never calls it.
 */
public interface ResultCallback {
}
