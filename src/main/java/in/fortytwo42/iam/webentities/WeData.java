/*
 * Jackson bean of a key string and a value string whose equality and hash depend on the key alone.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * A key and its value in a challenge's data. Two items are equal when their keys are equal, so
 * indexOf finds an item by its key alone.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeData {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // A null key equals only another null key, and instanceof also lets a subclass with the
        // same key count as equal.
        return o instanceof WeData && Objects.equals(key, ((WeData) o).key);
    }

    @Override
    public int hashCode() {
        // Hashes the key alone to stay consistent with equals, so two items with the same key but
        // different values collide as duplicates in a HashSet; a null key hashes to 0.
        return Objects.hashCode(key);
    }
}
