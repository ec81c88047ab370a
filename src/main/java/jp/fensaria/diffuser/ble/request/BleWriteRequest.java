/*
 * Write request keyed by a UUID fixed at construction; equalsUuid matches it by exact value and
 * throws on null.
 */
package jp.fensaria.diffuser.ble.request;

import java.util.UUID;

public class BleWriteRequest extends BleRequest {

    private UUID _uuid;

    public BleWriteRequest(UUID uuid) {
        _uuid = uuid;
    }

    public UUID getUuid() {
        return _uuid;
    }

    public boolean equalsUuid(final UUID uuid) {
        return (_uuid.compareTo(uuid) == 0);
    }
}
