/*
 * Checks the control tab against a connected SimulatedDiffuser by changing switches, tapping views
 * and answering dialogs. After each action it reads the bytes written to the operation
 * characteristic and the resulting view state. The diffuser field is set by connect, or directly
 * in a test, and the operations and lastOperation helpers read it, so it must be assigned before
 * they are called. Per the assertions, operation byte 0 holds tower 1's output, byte 3 tower 2's,
 * byte 4 tower 2's flush and byte 7 the LED.
 */
package jp.fensaria.diffuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.Switch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.fensaria.diffuser.ble.BleUuid;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.EngineFlushInfo;
import jp.fensaria.diffuser.model.TowerInfo;
import jp.fensaria.diffuser.stub.SimulatedDiffuser;

@RunWith(RobolectricTestRunner.class)
public class ControlTest extends AppTestBase {

    private SimulatedDiffuser diffuser;

    private SimulatedDiffuser connect(String serial) {
        diffuser = new SimulatedDiffuser(serial);
        startConnected(diffuser);
        return diffuser;
    }

    private List<byte[]> operations() {
        return diffuser.writes(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC);
    }

    /**
     * Throws if nothing has been written yet, because get then receives index -1.
     */
    private byte[] lastOperation() {
        List<byte[]> writes = operations();
        return writes.get(writes.size() - 1);
    }

    /**
     * Casts the background to ColorDrawable, so any other background type throws
     * ClassCastException.
     */
    private int background(int id) {
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    private void click(int id) {
        // Idling after the click lets dialogs and posted updates appear before the next step.
        view(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void outputSwitchesWriteTheShownLevelOrOff() {
        connect("CT000001");
        int enabled = activity.getColor(R.color.control_output_enable);
        int disabled = activity.getColor(R.color.control_output_disable);
        // an info notification does not hold back the next switch change
        diffuser.notify(BleUuid.DIFFUSER_INFO_CHARACTERISTIC, diffuser.value(BleUuid.DIFFUSER_INFO_CHARACTERISTIC));

        ((Switch) view(R.id.switch_output_1)).setChecked(true);
        // With the level still at its default, which the next test shows as Full, switching on
        // writes 4.
        assertEquals(4, lastOperation()[0]);
        assertEquals(enabled, background(R.id.layout_tower_1));

        ((Switch) view(R.id.switch_output_2)).setChecked(true);
        assertEquals(4, lastOperation()[3]);
        assertEquals(enabled, background(R.id.layout_tower_2));

        ((Switch) view(R.id.switch_output_1)).setChecked(false);
        assertEquals(0, lastOperation()[0]);
        // Turning tower 1 off writes 0 for it and resends tower 2's 4 unchanged.
        assertEquals(4, lastOperation()[3]);
        assertEquals(disabled, background(R.id.layout_tower_1));
    }

    @Test
    public void outputDialogShowsTheChosenLevelAndWritesItWhileOn() {
        connect("CT000002");
        ((Switch) view(R.id.switch_output_1)).setChecked(true);
        int writes = operations().size();

        click(R.id.output_1);
        shadowOf(dialog()).clickOnItem(0);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps Full on screen and writes nothing, even though item 0 had been picked.
        assertEquals("Full", text(R.id.textview_output_1));
        assertEquals(writes, operations().size());

        click(R.id.output_1);
        shadowOf(dialog()).clickOnItem(2);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("High", text(R.id.textview_output_1));
        // While the switch is on, picking High writes 3 at once.
        assertEquals(3, lastOperation()[0]);

        // with the switch off the level is only shown
        click(R.id.output_2);
        shadowOf(dialog()).clickOnItem(0);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Low", text(R.id.textview_output_2));
        // Only the single High write was added since the count was taken; tower 2's choice of Low
        // was only displayed.
        assertEquals(writes + 1, operations().size());
    }

    @Test
    public void tappingATowerFlushesItOnce() {
        connect("CT000003");
        click(R.id.layout_tower_2);
        // A tap sets tower 2's flush byte to 1 and leaves byte 1 at 0, and the model's flush is
        // already back to Off afterwards.
        assertEquals(1, lastOperation()[4]);
        assertEquals(0, lastOperation()[1]);
        assertEquals(EngineFlushInfo.Type.Flush_Type_Off,
                DataManager.getInstance().getDiffuserInfo().getDiffuserTower(TowerInfo.Type.Tower_Type_2).getFlush());
    }

    @Test
    public void ledSwitchWritesOncePerChange() {
        connect("CT000004");
        Switch led = view(R.id.switch_led);
        led.setChecked(true);
        assertEquals(1, lastOperation()[7]);
        int writes = operations().size();
        led.setChecked(false);
        assertEquals(0, lastOperation()[7]);
        // Exactly one operation write is made per change.
        assertEquals(writes + 1, operations().size());
    }

    @Test
    public void cartridgeNameIsShownAndStoredAndCancelKeepsIt() throws Exception {
        connect("CT000005");
        click(R.id.textview_cartridge_1);
        ((EditText) dialog().findViewById(R.id.editText)).setText("ラベンダー");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("ラベンダー", text(R.id.textview_cartridge_1));

        click(R.id.textview_cartridge_1);
        ((EditText) dialog().findViewById(R.id.editText)).setText("ミント");
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ラベンダー", text(R.id.textview_cartridge_1));

        restart();
        // The name survives a restart, so it is kept in storage rather than only in memory.
        assertEquals("ラベンダー", text(R.id.textview_cartridge_1));
    }

    @Test
    public void eachTowerShowsTheNameOfItsRunningTimer() {
        diffuser = new SimulatedDiffuser("CT000006");
        // Byte 2 set to 2 gives tower 1 timer index 2, which the tab shows as the name of timer 2;
        // tower 2 has no running timer.
        diffuser.setValue(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC, new byte[] {0, 0, 2, 0, 0, 0, 0, 0});
        startConnected(diffuser);
        assertEquals("タイマー2", text(R.id.textview_timer_state_1));
        assertEquals(string(R.string.string_not_setting_timer), text(R.id.textview_timer_state_2));
        assertEquals(activity.getColor(R.color.control_timer_enable), background(R.id.timer_state_1));
    }

    @Test
    public void operationNotificationRefreshesBothTowersAndTheLedWithoutWritingBack() {
        connect("CT000007");
        int writes = operations().size();
        // Bytes 0 and 3 give High and Low, byte 2 gives timer 1 and byte 7 turns the LED on.
        diffuser.notify(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC, new byte[] {3, 0, 1, 1, 0, 0, 0, 1});
        waitFor("tower 1 refreshed", () -> "High".equals(text(R.id.textview_output_1)));
        assertTrue(((Switch) view(R.id.switch_output_1)).isChecked());
        assertTrue(((Switch) view(R.id.switch_output_2)).isChecked());
        assertTrue(((Switch) view(R.id.switch_led)).isChecked());
        assertEquals("Low", text(R.id.textview_output_2));
        assertEquals("タイマー1", text(R.id.textview_timer_state_1));
        // An all-zero value turns both towers and the LED off.
        diffuser.notify(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC, new byte[8]);
        waitFor("tower 1 off", () -> !((Switch) view(R.id.switch_output_1)).isChecked());
        assertFalse(((Switch) view(R.id.switch_led)).isChecked());
        // Applying notifications to the views must not cause any operation write.
        assertEquals(writes, operations().size());
    }

    @Test
    public void writeWhileTheLinkIsDownReconnectsAndRetries() {
        connect("CT000008");
        // the output dialog was last used for tower 1
        click(R.id.output_1);
        // Picking item 0 sets tower 1 to Low before the link drops.
        shadowOf(dialog()).clickOnItem(0);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        diffuser.dropLink();
        waitFor("disconnected", () -> string(R.string.status_disconnect).equals(text(R.id.diffuser_connect)));
        int writes = operations().size();

        ((Switch) view(R.id.switch_output_2)).setChecked(true);
        // A switch change while disconnected must lead to a reconnect and then a retried write, so
        // the count grows.
        waitFor("retried write", () -> operations().size() > writes);
        // The retried write carries tower 2's new 4, while tower 1 still shows the Low chosen
        // before the drop.
        assertEquals(4, lastOperation()[3]);
        assertEquals("Low", text(R.id.textview_output_1));
        assertTrue(diffuser.isConnected());
        assertFalse(operations().isEmpty());
    }
}
