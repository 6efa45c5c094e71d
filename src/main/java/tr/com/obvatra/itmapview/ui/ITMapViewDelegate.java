/*
 * Callback the host implements to hear that loading a map theme failed.
 */
package tr.com.obvatra.itmapview.ui;

public interface ITMapViewDelegate {
    void loadThemeFailed();
}
