/*
 * Drives MainActivity against SimulatedDiffuser devices to check the connection flow. It covers
 * the connect at startup, the writes and notification subscriptions made while connecting, the
 * connection info dialog and the failure paths: unparsable data, a dropped link, nothing in range
 * and Bluetooth off. It also checks how info notifications and a dropped link show on the status
 * bar. Each test uses its own serial, and expected serials come from serialOf, so they follow
 * RegisteredInfo's own conversion from name to long.
 */
package jp.fensaria.diffuser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.fensaria.diffuser.ble.BleUuid;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.DiffuserInfo;
import jp.fensaria.diffuser.model.RegisteredInfo;
import jp.fensaria.diffuser.stub.SimulatedDiffuser;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTestBase {

    private static long serialOf(String name) {
        RegisteredInfo info = new RegisteredInfo();
        info.setSerialString(name);
        return info.getSerial();
    }

    @Test
    public void connectOnStartSelectsTheFirstDiffuserFound() throws Exception {
        SimulatedDiffuser diffuser = new SimulatedDiffuser("DF000001");
        startConnected(diffuser);

        DiffuserInfo info = DataManager.getInstance().getDiffuserInfo();
        assertEquals(serialOf("DF000001"), info.getSerial());
        assertEquals(serialOf("DF000001"), DataManager.getInstance().getAppInfo().getSerial());
        assertTrue(diffuser.isNotifying(BleUuid.DIFFUSER_INFO_CHARACTERISTIC));
        assertTrue(diffuser.isNotifying(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC));
        UUID app = UUID.fromString(DataManager.getInstance().getAppInfo().getUuid());
        // The expected auth write is the app UUID as 16 bytes, most significant half first, in
        // ByteBuffer's default big-endian order.
        byte[] auth = ByteBuffer.allocate(16).putLong(app.getMostSignificantBits()).putLong(app.getLeastSignificantBits()).array();
        assertArrayEquals(auth, diffuser.writes(BleUuid.DEVICE_AUTH_CHARACTERISTIC).get(0));
        assertEquals(8, diffuser.writes(BleUuid.DATE_CHARACTERISTIC).get(0).length);
        // date, info and operation were read back into the model
        assertEquals(diffuser.value(BleUuid.DATE_CHARACTERISTIC)[2], info.getDateTime().getMonth());
        // 01.02.03 is the version string these tests expect from a default SimulatedDiffuser.
        assertEquals("01.02.03", info.getVersionInfo().getVersionString());

        assertEquals("DF000001", text(R.id.diffuser_name));
        assertEquals(R.mipmap.setuzoku_kan, icon(R.id.diffuser_image_connect_state));

        // the selection was saved: a new process connects to the same diffuser
        restart();
        // restart drops all in-memory state, so the serial seen afterwards has to come from
        // storage.
        assertEquals(serialOf("DF000001"), DataManager.getInstance().getDiffuserInfo().getSerial());
    }

    @Test
    public void connectButtonWhileConnectedShowsConnectionInfo() {
        SimulatedDiffuser diffuser = new SimulatedDiffuser("DF000002");
        startConnected(diffuser);

        view(R.id.diffuser_connect).performClick();
        idle();
        String message = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("DF000002"));
        assertTrue(message, message.contains("01.02.03"));
        // The state and update time are expected in their all-zero form.
        assertTrue(message, message.contains("00:0000"));
        assertTrue(message, message.contains("0000/00/00 00:00:00"));
    }

    @Test
    public void infoThatDoesNotParseEndsInTheDataErrorAndADisconnect() {
        SimulatedDiffuser diffuser = new SimulatedDiffuser("DF000003");
        // Ten zero bytes are shorter than the 15 that CodecTest already shows readInfo rejecting,
        // so the connect ends in the data error toast and a disconnect.
        diffuser.setValue(BleUuid.DIFFUSER_INFO_CHARACTERISTIC, new byte[10]);
        diffuser.enterRange();
        start();
        waitFor("data error", () -> string(R.string.diffuser_ble_connect_data_error).equals(lastToast()));
        waitFor("disconnect", () -> !diffuser.isConnected());
        assertEquals(string(R.string.status_disconnect), text(R.id.diffuser_connect));
    }

    @Test
    public void linkDroppedWhileEnablingNotificationsFailsTheConnectWithoutWaitingForTheTimeout() {
        SimulatedDiffuser diffuser = new SimulatedDiffuser("DF000005").dropLinkOnDescriptorWrite();
        diffuser.enterRange();
        start();
        long started = System.currentTimeMillis();
        // The elapsed time is wall-clock time, so staying under 9000 ms shows the dropped link
        // ended the wait rather than the descriptor timeout.
        waitFor("failure", () -> string(R.string.ble_message_connecting_fail).equals(lastToast()));
        // a descriptor write waits up to 9 s for its answer
        assertTrue(System.currentTimeMillis() - started < 9000);
    }

    @Test
    public void noDiffuserInRangeEndsInTheFailureMessageAfterTheRetries() {
        // No SimulatedDiffuser exists in this test, so every scan finds nothing.
        start();
        long started = System.currentTimeMillis();
        waitFor("failure", () -> string(R.string.ble_message_connecting_fail).equals(lastToast()));
        // 1 try and 5 retries, each waiting for the connect timeout
        int timeout = activity.getResources().getInteger(R.integer.default_connect_timeout);
        // For a timeout of T seconds this requires at least 6 × T × 1000 ms less 1000 ms of slack;
        // for example, T = 10 requires 59000 ms.
        assertTrue(System.currentTimeMillis() - started >= 6L * timeout * 1000 - 1000);
        // After the failure the name falls back to the default string.
        assertEquals(string(R.string.diffuser_name_default), text(R.id.diffuser_name));
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusalClosesTheApp() {
        setBluetooth(false);
        start();
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivityForResult returns the request the app started for a result and
        // removes it from the shadow's queue.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(string(R.string.ble_message_enable), lastToast());
        // RESULT_CANCELED stands for the user refusing to enable Bluetooth, after which the
        // activity must be finishing.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoNotificationWithErrorBitAndDroppedLinkShowOnTheStatusBar() {
        SimulatedDiffuser diffuser = new SimulatedDiffuser("DF000004");
        startConnected(diffuser);

        byte[] info = diffuser.value(BleUuid.DIFFUSER_INFO_CHARACTERISTIC);
        // Per these assertions, 0x01 in byte 0 of the info value brings up the R.mipmap.keikoku
        // icon and 0x00 restores R.mipmap.setuzoku_kan.
        info[0] = 0x01;
        diffuser.notify(BleUuid.DIFFUSER_INFO_CHARACTERISTIC, info);
        waitFor("error icon", () -> icon(R.id.diffuser_image_connect_state) == R.mipmap.keikoku);

        info[0] = 0x00;
        diffuser.notify(BleUuid.DIFFUSER_INFO_CHARACTERISTIC, info);
        waitFor("ok icon", () -> icon(R.id.diffuser_image_connect_state) == R.mipmap.setuzoku_kan);

        // The link drops from the diffuser side without the app asking, and the model's connect
        // status must follow.
        diffuser.dropLink();
        waitFor("disconnected", () -> string(R.string.status_disconnect).equals(text(R.id.diffuser_connect)));
        assertFalse(DataManager.getInstance().getDiffuserInfo().getConnectStatus());
    }
}
