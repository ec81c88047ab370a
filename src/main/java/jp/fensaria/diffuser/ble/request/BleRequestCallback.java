/*
 * Callback type whose onDone does nothing here, so a subclass overrides it. It also holds a
 * boolean result and an integer error state for the caller to set and read.
 */
package jp.fensaria.diffuser.ble.request;

public class BleRequestCallback {

    public static final int RESULT_NONE = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR_LENGTH = 2;

    private boolean _result;
    private int _errorState;

    /**
     * BleRequest calls this from await or callbackDone, on whichever thread made that call.
     */
    public void onDone(final BleRequest request, final boolean result) {

    }

    public boolean getResult() {
        return _result;
    }

    public void setResult(final boolean result) {
        _result = result;
    }

    public void setErrorState(final int errorState) {
        _errorState = errorState;
    }

    public int getErrorState() {
        return _errorState;
    }
}
