/*
 * Loader that keeps the last Cursor it delivered, redelivers it when started again, and closes
 * cursors it replaces, those from cancelled loads, and the one held at reset. loadInBackground is
 * left to subclasses; a change reported through changeObserver makes onContentChanged reload if
 * started, or else marks the change for the next onStartLoading.
 */
package app.core;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import androidx.loader.content.AsyncTaskLoader;

public abstract class CursorAdapter extends AsyncTaskLoader<Object> {
   private Cursor cursor;
   protected final ContentObserver changeObserver = new ContentObserver(new Handler()) {
      @Override
      public boolean deliverSelfNotifications() {
         return true;
      }

      @Override
      public void onChange(boolean selfChange) {
         CursorAdapter.this.onContentChanged();
      }
   };

   protected CursorAdapter(Context context) {
      super(context);
   }

   private void closeCursor(Cursor cursor) {
      if (cursor != null) {
         cursor.close();
      }
   }

   @Override
   public void onCanceled(Object newCursor) {
      this.changeCursor((Cursor) newCursor);
   }

   public void swapCursor(Cursor newCursor) {
      Cursor oldCursor = this.cursor;
      this.cursor = newCursor;
      if (this.isStarted()) {
         super.deliverResult(newCursor);
      }
      // onStartLoading redelivers the same cursor, so the identity check keeps it from closing the
      // cursor it has just handed out.
      if (oldCursor != null && oldCursor != newCursor) {
         oldCursor.close();
      }
   }

   public void changeCursor(Cursor cursor) {
      // A cursor from a cancelled load is never delivered, so it is closed here.
      super.onCanceled(cursor);
      this.closeCursor(cursor);
   }

   @Override
   public void deliverResult(Object newCursor) {
      this.swapCursor((Cursor) newCursor);
   }

   @Override
   protected void onReset() {
      this.onStopLoading();
      this.closeCursor(cursor);
      cursor = null;
   }

   @Override
   protected void onStartLoading() {
      if (cursor != null) {
         this.swapCursor(cursor);
      }
      // Reload if a change arrived while stopped, or if nothing is cached yet.
      if (this.takeContentChanged() || this.cursor == null) {
         this.forceLoad();
      }
   }

   @Override
   protected void onStopLoading() {
      this.cancelLoad();
   }
}
