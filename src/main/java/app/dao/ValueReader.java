/*
 * Interface over a key/value store: getValue reads a value by key, and save stores an entity.
 */
package app.dao;

import in.fortytwo42.iam.models.BaseEntity;

/**
 * Key/value store of the user table: reads a value by key and saves a key/value row.
 */
public interface ValueReader {
    String getValue(String key);

    void save(BaseEntity entity);
}
