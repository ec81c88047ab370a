/*
 * Connect request tagged with a long serial, so that an incoming event can be matched to it
 * through exact equality in equalSerial.
 */
package jp.fensaria.diffuser.ble.request;

public class BleConnectRequest extends BleRequest {

    private long _serial;

    public BleConnectRequest(final long serial) {
        _serial = serial;
    }

    public long getSerial() {
        return _serial;
    }

    public boolean equalSerial(final long serial) {
        return (_serial == serial);
    }
}
