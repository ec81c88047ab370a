/*
 * Descriptor write request keyed by a final UUID; equalsUuid matches it by exact value and throws
 * if given null.
 */
package jp.fensaria.diffuser.ble.request;

import java.util.UUID;

public class BleWriteDescriptorRequest extends BleRequest {

    private final UUID _uuid;

    public BleWriteDescriptorRequest(final UUID uuid) {
        _uuid = uuid;
    }

    public UUID getUuid() {
        return _uuid;
    }

    public boolean equalsUuid(final UUID uuid) {
        return (_uuid.compareTo(uuid) == 0);
    }
}
