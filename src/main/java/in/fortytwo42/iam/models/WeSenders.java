/*
 * Exposes a sender id read from a package-private field that has no setter.
 */
package in.fortytwo42.iam.models;

public class WeSenders {

    String senderId;

    public String getSenderId() {
        return senderId;
    }
}
