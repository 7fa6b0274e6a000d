package loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Base of the app's background loaders; subclasses load in loadInBackground.
 */
public abstract class AsyncLoader extends AsyncTaskLoader<Object> {

    protected AsyncLoader(Context context) {
        super(context);
    }
}
