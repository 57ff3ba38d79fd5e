/*
 * Callbacks an HttpTask uses to report progress, let the listener read the response body itself,
 * and deliver a final result code.
 */
package app.device.IO;

public interface ConnectionListener {
    void onResult(HttpTask reader, int resultCode);
    boolean onReady(HttpTask reader);
    boolean onProgress(HttpTask reader, int position, int total);
}
