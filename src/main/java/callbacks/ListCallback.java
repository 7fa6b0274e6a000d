/*
 * Callback receiving the raw List produced by a background load.
 */
package callbacks;

import java.util.List;

/**
 * Receives the list a background task loaded.
 */
public interface ListCallback {
    void onResult(List list);
}
