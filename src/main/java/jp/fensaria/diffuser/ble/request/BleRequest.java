/*
 * Base for requests where one thread blocks until another completes them. terminate records the
 * GATT status, derives the result and opens a one-shot latch. await waits on that latch for up to
 * the timeout in seconds and marks expiry or interruption with its own result code. Both await and
 * callbackDone report the outcome to the optional callback. Because the latch cannot reset, each
 * instance serves one round.
 */
package jp.fensaria.diffuser.ble.request;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class BleRequest {

    public static final int RESULT_NONE = 0x00;
    public static final int RESULT_SUCCESS = 0x01;
    public static final int RESULT_ERROR = 0x02;
    public static final int RESULT_TIMEOUT = 0x03;
    public static final int RESULT_INTERRUPTED = 0x04;

    /**
     * One count, so a single terminate releases every waiter, and any await after that returns at
     * once.
     */
    private final CountDownLatch _connectLatch = new CountDownLatch(1);

    /**
     * Timeout in seconds, 9 by default; it only takes effect if set before await starts.
     */
    private int _timeout = 9;
    private int _status = BluetoothGatt.GATT_SUCCESS;
    private int _result = RESULT_NONE;

    private BleRequestCallback _callback = null;
    private boolean _callbackResult = false;

    public BleRequest() {

    }

    public BleRequest(final int timeout) {
        _timeout = timeout;
    }

    public void setTimeout(final int timeout) {
        _timeout = timeout;
    }

    public void setRequestCallback(final BleRequestCallback callback) {
        _callback = callback;
    }

    public int getStatus() {
        return _status;
    }

    public int getResult() {
        return _result;
    }

    public void setResult(final int result) {
        _result = result;
    }

    /**
     * True for every result but success, including RESULT_NONE while the request is still pending.
     */
    public boolean hasError() {
        return (_result != RESULT_SUCCESS);
    }

    public void terminate(final int status) {
        _status = status;
        // GATT_SUCCESS maps to RESULT_SUCCESS and any other status maps to RESULT_ERROR; getStatus
        // still returns the raw status.
        _result = status == BluetoothGatt.GATT_SUCCESS ? RESULT_SUCCESS : RESULT_ERROR;
        _connectLatch.countDown();
    }

    public void await() {
        try {
            // A false return means the time ran out before terminate; a terminate after that still
            // overwrites this result.
            if (!_connectLatch.await(_timeout, TimeUnit.SECONDS)) {
                _result = RESULT_TIMEOUT;
            }
        } catch (InterruptedException e) {
            _result = RESULT_INTERRUPTED;
        } finally {
            // the callback receives true when the request did not succeed
            if (_callback != null) {
                _callback.onDone(this, _result != RESULT_SUCCESS);
            }
        }
    }

    /**
     * Notifies the callback without waiting, for paths that finish without await; since await also
     * notifies, calling both notifies twice.
     */
    public void callbackDone() {
        if (_callback != null) {
            _callback.onDone(this, _result != RESULT_SUCCESS);
        }
    }
}
