/*
 * Called with the dialog and its result code from closeWithResult.
 */
package app.device.UI;

public interface DialogListener {

    void onResult(Dialog dialog, int resultCode);
}
