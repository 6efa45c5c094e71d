/*
 * Callbacks a model uses to report a finished load or its error.
 */
package tr.com.obvatra.infomobil.core;

public interface IModelListener {
    void onModelUpdate();

    void onModelError(BaseError error);
}
