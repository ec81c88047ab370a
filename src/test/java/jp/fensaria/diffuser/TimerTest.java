/*
 * Robolectric tests of the timer tab against a SimulatedDiffuser. Each test connects one diffuser
 * with its own serial, moves the pager to the timer page, then drives the list, the edit dialog,
 * the Get and Set buttons and the engine-output dialog. Helpers click views or dialog items and
 * call idle() so posted work runs before the assertions. BLE reads and writes finish off the main
 * thread, so results are awaited with waitFor, either on a toast or on the diffuser's write log.
 * Checks cover what the list and icons show, what bytes the diffuser received, and what
 * DataManager holds after restart().
 */
package jp.fensaria.diffuser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.fensaria.diffuser.ble.BleUuid;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.DateTimeInfo;
import jp.fensaria.diffuser.model.EngineOutputInfo;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.model.TimerStateInfo;
import jp.fensaria.diffuser.stub.SimulatedDiffuser;

@RunWith(RobolectricTestRunner.class)
public class TimerTest extends AppTestBase {

    /**
     * The diffuser connected by the current test, kept so assertions can read its memory and write
     * log.
     */
    private SimulatedDiffuser diffuser;

    private void openTimerTab(String serial) {
        openTimerTab(new SimulatedDiffuser(serial));
    }

    /**
     * After startConnected, page index 1 of the pager is the timer tab; idle() lets the page
     * switch and list fill run before any view lookup.
     */
    private void openTimerTab(SimulatedDiffuser connected) {
        diffuser = connected;
        startConnected(diffuser);
        ((ViewPager) view(R.id.viewpager)).setCurrentItem(1);
        idle();
    }

    /**
     * Builds the row view from the adapter with no view to reuse, so the text reflects the
     * adapter's current data even if the list has not been laid out.
     */
    private String cell(int row, int id) {
        ListView list = view(R.id.timer_listview);
        View item = list.getAdapter().getView(row, null, list);
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * An item click on a row opens the editor for that timer; the dialog shown last is taken to be
     * that editor.
     */
    private Dialog openEditor(int row) {
        ListView list = view(R.id.timer_listview);
        list.performItemClick(null, row, row);
        idle();
        return latestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Picks an entry in the most recent list dialog, then presses its positive button to confirm.
     */
    private static void choose(int item) {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(item);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens the time picker from the editor field, sets the time and confirms it, so the editor
     * receives the value through its own callback.
     */
    private static void pickTime(Dialog editor, int id, int hour, int minute) {
        click(editor, id);
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void name(Dialog editor, String name) {
        ((EditText) editor.findViewById(R.id.timer_textview_name)).setText(name);
    }

    private void setTimers() {
        view(R.id.button_set_timer).performClick();
        // Set completes asynchronously over the link, so the test polls until the write-ok toast
        // appears.
        waitFor("write ok", () -> string(R.string.ble_write_ok).equals(lastToast()));
    }

    @Test
    public void listShowsTheTwelveStoredTimers() {
        openTimerTab("TM000001");
        ListView list = view(R.id.timer_listview);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("タイマー1", cell(0, R.id.timer_header_name));
        assertEquals("タイマー12", cell(11, R.id.timer_header_name));
        assertEquals("OFF", cell(0, R.id.timer_header_timer_state));
        assertEquals("両方", cell(0, R.id.timer_header_tower));
        assertEquals("Full", cell(0, R.id.timer_header_output));
        assertEquals(" 0:00 -  0:00", cell(0, R.id.timer_header_timer));
    }

    @Test
    public void editDialogChangesAndStoresATimer() throws Exception {
        openTimerTab("TM000002");
        setTimers();
        assertEquals(R.mipmap.timer_ichi, icon(R.id.diffuser_image_db_state));
        String stamp = text(R.id.timer_textview_update);

        Dialog editor = openEditor(0);
        name(editor, "朝");
        click(editor, R.id.timer_radiobutton_on);
        click(editor, R.id.timer_tower);
        choose(1);
        click(editor, R.id.timer_output);
        choose(1);
        pickTime(editor, R.id.timer_textview_start, 7, 5);
        pickTime(editor, R.id.timer_textview_end, 8, 30);
        click(editor, R.id.checkbox_sunday);
        // The wait covers more than a second, so the update time recorded on OK can differ from
        // stamp even if the text only shows whole seconds.
        Thread.sleep(1100);
        click(editor, R.id.button_timer_ok);

        assertEquals("朝", cell(0, R.id.timer_header_name));
        assertEquals("ON", cell(0, R.id.timer_header_timer_state));
        assertEquals("#1", cell(0, R.id.timer_header_tower));
        assertEquals("Medium", cell(0, R.id.timer_header_output));
        assertEquals(" 7:05 -  8:30", cell(0, R.id.timer_header_timer));
        assertNotEquals(stamp, text(R.id.timer_textview_update));
        assertEquals(R.mipmap.timer_fuichi, icon(R.id.diffuser_image_db_state));

        restart();
        TimerInfo stored = DataManager.getInstance().getArrayTimerInfo().get(0);
        assertEquals("朝", stored.getName());
        // 0x7E differs from the default day mask 0x7F only in the bit that the single Sunday click
        // changed.
        assertEquals(0x7E, stored.getEnableDayOfWeek());
        assertEquals(8, stored.getEndHour());
    }

    @Test
    public void editDialogRefusesDuplicatesAndOverlapsAndCancelRestores() {
        openTimerTab("TM000003");
        // timer 1: ON on tower #1 all day
        Dialog editor = openEditor(0);
        click(editor, R.id.timer_radiobutton_on);
        click(editor, R.id.timer_tower);
        choose(1);
        click(editor, R.id.button_all_day);
        click(editor, R.id.button_timer_ok);
        assertEquals("ON", cell(0, R.id.timer_header_timer_state));

        editor = openEditor(1);
        name(editor, "タイマー1");
        // Giving timer 2 the same name as timer 1 is refused: a toast starting with the duplicate
        // error appears and the dialog stays open for correction.
        click(editor, R.id.button_timer_ok);
        assertTrue(lastToast().startsWith(string(R.string.timer_dialog_error_already)));
        assertTrue(editor.isShowing());

        name(editor, "");
        click(editor, R.id.timer_radiobutton_on);
        click(editor, R.id.timer_tower);
        choose(1);
        // With the name blank, ON on tower #1 collides with timer 1's all-day slot on the same
        // tower, and the toast names the conflicting timer in parentheses.
        click(editor, R.id.button_timer_ok);
        assertEquals(string(R.string.timer_dialog_error_message) + "(タイマー1)", lastToast());
        assertTrue(editor.isShowing());

        // Cancel discards every change made in the dialog, so row 2 keeps its stored name, state
        // and tower.
        click(editor, R.id.button_timer_cancel);
        assertEquals("タイマー2", cell(1, R.id.timer_header_name));
        assertEquals("OFF", cell(1, R.id.timer_header_timer_state));
        assertEquals("両方", cell(1, R.id.timer_header_tower));

        // the same timer on tower #2 does not overlap
        editor = openEditor(1);
        click(editor, R.id.timer_radiobutton_on);
        click(editor, R.id.timer_tower);
        choose(2);
        click(editor, R.id.button_timer_ok);
        assertEquals("#2", cell(1, R.id.timer_header_tower));
    }

    @Test
    public void getReadsTheDiffusersTimersKeepingTheAppsNames() throws Exception {
        SimulatedDiffuser withTimers = new SimulatedDiffuser("TM000004");
        // Sixteen bytes hold timers 1 and 2 together; the list assertions below show how the app
        // reads them.
        withTimers.setValue(BleUuid.TIMER_1_2_CHARACTERISTIC, new byte[] {1, 1, 2, 8, 0, 9, 30, 0x7F, 0, 2, 1, 0, 0, 0, 0, 0x40});
        openTimerTab(withTimers);

        view(R.id.button_get_timer).performClick();
        waitFor("read ok", () -> string(R.string.ble_read_ok).equals(lastToast()));
        assertEquals("タイマー1", cell(0, R.id.timer_header_name));
        assertEquals("ON", cell(0, R.id.timer_header_timer_state));
        assertEquals("#1", cell(0, R.id.timer_header_tower));
        assertEquals("Medium", cell(0, R.id.timer_header_output));
        assertEquals(" 8:00 -  9:30", cell(0, R.id.timer_header_timer));
        assertEquals("#2", cell(1, R.id.timer_header_tower));
        // 57 is the second 16-bit value in the simulated diffuser's engine output, so Get reads
        // engine output into the diffuser info as well as the timers.
        assertEquals(57, DataManager.getInstance().getDiffuserInfo().getEngineOutputInfo().getLowOff());

        restart();
        // The tower read from the diffuser is still stored after restart, while the name stays the
        // one the app already had.
        assertEquals(1, DataManager.getInstance().getArrayTimerInfo().get(0).getTower().getInt());
    }

    @Test
    public void getWithTimerDataThatDoesNotParseShowsTheDataError() throws Exception {
        SimulatedDiffuser shortTimers = new SimulatedDiffuser("TM000005");
        shortTimers.setValue(BleUuid.TIMER_1_2_CHARACTERISTIC, new byte[] {1, 1, 2, 8, 0, 9, 30, 0x7F, 0, 2, 1, 0, 0, 0, 0, 0x40});
        // Four bytes is shorter than the sixteen a timer pair needs, so parsing the second pair
        // fails after the first pair was read.
        shortTimers.setValue(BleUuid.TIMER_3_4_CHARACTERISTIC, new byte[4]);
        openTimerTab(shortTimers);
        view(R.id.button_get_timer).performClick();
        waitFor("data error", () -> string(R.string.diffuser_ble_data_error).equals(lastToast()));

        // the timers read before the error are not stored
        shortTimers.leaveRange();
        restart();
        assertEquals(TimerStateInfo.Type.TimerState_Type_Off, DataManager.getInstance().getArrayTimerInfo().get(0).getTimerState());
    }

    @Test
    public void setWritesTimersEngineOutputAndUpdateTime() {
        openTimerTab("TM000006");
        // Row 3 is the fourth timer, which is why only the TIMER_3_4 value carries the edit; its
        // expected bytes pin the encoding of both timers in the pair.
        Dialog editor = openEditor(3);
        click(editor, R.id.timer_radiobutton_on);
        pickTime(editor, R.id.timer_textview_start, 22, 40);
        click(editor, R.id.button_timer_ok);

        setTimers();
        List<byte[]> pair = diffuser.writes(BleUuid.TIMER_3_4_CHARACTERISTIC);
        assertEquals(1, pair.size());
        assertArrayEquals(new byte[] {0, 0, 4, 0, 0, 0, 0, 0x7F, 1, 0, 4, 22, 40, 0, 0, 0x7F}, pair.get(0));
        // Each Set writes every timer characteristic exactly once, whether or not its timers
        // changed.
        assertEquals(1, diffuser.writes(BleUuid.TIMER_1_2_CHARACTERISTIC).size());
        assertEquals(1, diffuser.writes(BleUuid.TIMER_5_6_CHARACTERISTIC).size());
        EngineOutputInfo engine = DataManager.getInstance().getAppInfo().getEngineOutputInfo();
        // ByteBuffer reads big-endian by default; offset 4 holds middle-on, and offsets 6, 8 and
        // 10 hold middle-off, high-on and high-off, as the engine-output test asserts.
        assertEquals(engine.getMiddleOn(), ByteBuffer.wrap(diffuser.value(BleUuid.ENGINE_OUTPUT_CHARACTERISTIC)).getShort(4));
        byte[] info = diffuser.value(BleUuid.DIFFUSER_INFO_CHARACTERISTIC);
        DateTimeInfo update = DataManager.getInstance().getAppInfo().getUpdateTime();
        // In the diffuser info value, the update time's year is a 16-bit value at offset 9 and the
        // second is the byte at offset 15.
        assertEquals(update.getYear(), ByteBuffer.wrap(info).getShort(9));
        assertEquals(update.getSecond(), info[15]);
        assertEquals(R.mipmap.timer_ichi, icon(R.id.diffuser_image_db_state));
    }

    @Test
    public void advancedSettingEditsTheEngineOutput() throws Exception {
        openTimerTab("TM000007");
        setTimers();
        EngineOutputInfo before = DataManager.getInstance().getAppInfo().getEngineOutputInfo();
        int lowOn = before.getLowOn();
        int highOn = before.getHighOn();
        int highOff = before.getHighOff();

        view(R.id.button_advanced_setting).performClick();
        idle();
        // Confirming the dialog without changes leaves the icon as it was after the Set.
        click(latestDialog(), R.id.button_output_ok);
        assertEquals(R.mipmap.timer_ichi, icon(R.id.diffuser_image_db_state));

        view(R.id.button_advanced_setting).performClick();
        idle();
        Dialog dialog = latestDialog();
        EditText low = dialog.findViewById(R.id.engine_edittext_low_on);
        EditText medium = dialog.findViewById(R.id.engine_edittext_medium_off);
        assertEquals(String.valueOf(lowOn), low.getText().toString());
        medium.setText("7");
        // The initial button refills the fields with the integer resource defaults, overwriting
        // the 7 typed just before.
        dialog.findViewById(R.id.button_output_initial).performClick();
        assertEquals(String.valueOf(activity.getResources().getInteger(R.integer.default_output_middle_off)), medium.getText().toString());

        // Non-numeric text is ignored on OK, so low-on keeps its old value while the valid
        // middle-off value 33 is saved.
        low.setText("abc");
        medium.setText("33");
        dialog.findViewById(R.id.button_output_ok).performClick();
        idle();
        EngineOutputInfo after = DataManager.getInstance().getAppInfo().getEngineOutputInfo();
        assertEquals(lowOn, after.getLowOn());
        assertEquals(33, after.getMiddleOff());
        assertEquals(R.mipmap.timer_fuichi, icon(R.id.diffuser_image_db_state));
        view(R.id.button_set_timer).performClick();
        waitFor("engine output written", () -> diffuser.writes(BleUuid.ENGINE_OUTPUT_CHARACTERISTIC).size() == 2);
        ByteBuffer engine = ByteBuffer.wrap(diffuser.value(BleUuid.ENGINE_OUTPUT_CHARACTERISTIC));
        assertEquals(33, engine.getShort(6));
        assertEquals(highOn, engine.getShort(8));
        assertEquals(highOff, engine.getShort(10));

        restart();
        assertEquals(33, DataManager.getInstance().getAppInfo().getEngineOutputInfo().getMiddleOff());
    }
}
