/*
 * Read request keyed by a UUID that also carries the bytes read and a changed-data flag. The value
 * starts null and the flag starts false until a caller sets them.
 */
package jp.fensaria.diffuser.ble.request;

import java.util.UUID;

public class BleReadRequest extends BleRequest {

    private byte[] _value = null;
    private boolean _isDataChanged = false;

    private final UUID _uuid;

    public BleReadRequest(final UUID uuid) {
        _uuid = uuid;
    }

    public UUID getUuid() {
        return _uuid;
    }

    /**
     * Equal when compareTo returns zero, meaning both halves of the UUID match; a null argument
     * throws.
     */
    public boolean equalsUuid(final UUID uuid) {
        return (_uuid.compareTo(uuid) == 0);
    }

    public void setValue(final byte[] value) {
        // Keeps the array reference as given, without copying it.
        _value = value;
    }

    public byte[] getValue() {
        return _value;
    }

    public void setDataChanged() {
        _isDataChanged = true;
    }

    public boolean isDataChanged() {
        return _isDataChanged;
    }

}
