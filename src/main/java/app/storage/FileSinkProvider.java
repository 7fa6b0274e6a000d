/*
 * Declares a method returning an Okio Sink for a File and a File callback.
 */
package app.storage;

import java.io.File;

import okio.Sink;

public interface FileSinkProvider {

  Sink openSink(File file);

  void onFileReady(File file);
}
