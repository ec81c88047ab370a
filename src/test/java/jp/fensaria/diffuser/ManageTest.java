/*
 * Exercises the manage tab with up to three SimulatedDiffusers: a is connected at start, while b
 * and c enter range afterwards. Each test selects the tab through the ViewPager and waits until
 * the scan list holds the expected count. It then acts on rows obtained from the adapter's getView
 * with no convertView, so every helper call works on the view getView returns rather than a row on
 * screen. The tests cover which diffusers are listed and stored, renaming and deleting, connecting
 * and disconnecting from a row, writing timers to checked diffusers with progress and cancel, and
 * the app UUID dialog.
 */
package jp.fensaria.diffuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.fensaria.diffuser.ble.BleUuid;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.RegisteredInfo;
import jp.fensaria.diffuser.stub.SimulatedDiffuser;
import jp.fensaria.diffuser.view.fragment.ManageFragment;

@RunWith(RobolectricTestRunner.class)
public class ManageTest extends AppTestBase {

    private SimulatedDiffuser a;
    private SimulatedDiffuser b;
    private SimulatedDiffuser c;

    /** Connected to a; b and c come into range afterwards; the manage tab is selected. */
    private void openManageTab(String prefix) {
        a = new SimulatedDiffuser(prefix + "0001");
        startConnected(a);
        // enterRange returns the diffuser itself, so the call can be chained onto construction.
        b = new SimulatedDiffuser(prefix + "0002").enterRange();
        c = new SimulatedDiffuser(prefix + "0003").enterRange();
        selectManageTab(3);
    }

    private void selectManageTab(int listed) {
        ((ViewPager) view(R.id.viewpager)).setCurrentItem(0);
        // Going to page 0 first makes setCurrentItem(2) a real page change each time, even when
        // the manage page was already selected.
        idle();
        ((ViewPager) view(R.id.viewpager)).setCurrentItem(2);
        // The wait ends only on an exact count, so one diffuser too many or too few runs into the
        // 60-second timeout.
        waitFor("scan listed", () -> list().getAdapter().getCount() == listed);
    }

    private ListView list() {
        return view(R.id.diffuser_listview);
    }

    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    /**
     * Finds a row by its shown name and fails the test with that name when no row matches.
     */
    private int position(String name) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (name.equals(name(i))) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.scan_list_name)).getText().toString();
    }

    private Button connectButton(int position) {
        return row(position).findViewById(R.id.scan_list_can_connect);
    }

    /**
     * Returns the dialog so callers can check whether a refused name kept it open.
     */
    private AlertDialog rename(int position, String name) {
        row(position).findViewById(R.id.scan_list_name).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private void check(int position) {
        ((CheckBox) row(position).findViewById(R.id.scan_list_checkbox)).setChecked(true);
    }

    private int timerIcon(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.scan_list_state)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void selectingTheTabListsTheDiffusersInRangeAndStoresThem() throws Exception {
        openManageTab("MA00");
        assertEquals("MA000001", name(0));
        // Row 0, the connected a, shows ble_connect, while an in-range row shows ble_can_connect.
        assertEquals(string(R.string.ble_connect), connectButton(0).getText().toString());
        assertEquals("MA000002", name(1));
        assertTrue(connectButton(1).isEnabled());
        assertEquals(string(R.string.ble_can_connect), connectButton(2).getText().toString());

        // only registered (admin) diffusers are stored: the connected one
        b.leaveRange();
        c.leaveRange();
        restart();
        selectManageTab(1);
        assertEquals("MA000001", name(0));

        // a registered diffuser out of range is listed as not connectable
        a.leaveRange();
        waitFor("disconnected", () -> string(R.string.status_disconnect).equals(text(R.id.diffuser_connect)));
        b.enterRange();
        // Two rows means the stored a plus b, now back in range.
        selectManageTab(2);
        assertEquals("MA000001", name(0));
        assertFalse(connectButton(0).isEnabled());
        // The out-of-range registered row has its button both disabled and invisible.
        assertEquals(View.INVISIBLE, connectButton(0).getVisibility());
        assertTrue(connectButton(1).isEnabled());
    }

    @Test
    public void renameRefusesDuplicatesAndDeleteRemoves() throws Exception {
        openManageTab("MB00");
        rename(position("MB000001"), "リビング");
        assertEquals("リビング", name(position("リビング")));
        // a is the connected diffuser, so its new name also appears in the header.
        assertEquals("リビング", text(R.id.diffuser_name));

        AlertDialog refused = rename(position("MB000002"), "リビング");
        // A duplicate name is refused with a toast, and the dialog stays open for another try.
        assertEquals(string(R.string.name_dialog_error_already), lastToast());
        assertTrue(refused.isShowing());
        refused.dismiss();

        AlertDialog empty = rename(position("MB000002"), "");
        assertFalse(empty.isShowing());
        // After the empty name the dialog is closed and the row still carries its serial name;
        // position throws if it does not.
        position("MB000002");

        // a diffuser still in range would be found again at once
        c.leaveRange();
        // c has already left range, so the next scan cannot list it again after the delete.
        row(position("MB000003")).findViewById(R.id.scan_list_name).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The neutral button deletes c, leaving a and b.
        assertEquals(2, list().getAdapter().getCount());

        restart();
        StringBuilder stored = new StringBuilder();
        for (RegisteredInfo info : DataManager.getInstance().getArrayRegisteredInfo()) {
            stored.append(info.getShowString()).append(' ');
        }
        // Only a, the one diffuser given a name that stuck, is stored across the restart.
        assertEquals("リビング ", stored.toString());
    }

    @Test
    public void listButtonConnectsAndDisconnects() {
        openManageTab("MC00");
        // Row 1 is b; pressing its button moves the connection from a to b.
        connectButton(1).performClick();
        idle();
        waitFor("b connected", () -> b.isConnected() && string(R.string.status_connect).equals(text(R.id.diffuser_connect))
                && "MC000002".equals(text(R.id.diffuser_name)));
        assertFalse(a.isConnected());
        RegisteredInfo selected = new RegisteredInfo();
        selected.setSerialString("MC000002");
        assertEquals(selected.getSerial(), DataManager.getInstance().getDiffuserInfo().getSerial());

        // Pressing the same button again disconnects b and leaves no diffuser selected.
        connectButton(1).performClick();
        idle();
        waitFor("b disconnected", () -> !b.isConnected());
        idle();
        assertEquals(string(R.string.diffuser_name_default), text(R.id.diffuser_name));
        assertFalse(DataManager.getInstance().getDiffuserInfo().selected());
    }

    @Test
    public void setWritesTimersToEachCheckedDiffuser() {
        openManageTab("MD00");
        // registered (named) diffusers keep their timer state in storage
        rename(position("MD000002"), "居間");
        // Checking is done after renaming because rows are found by their shown names.
        rename(position("MD000003"), "寝室");
        check(position("居間"));
        check(position("寝室"));
        // No idle here, because the writes run in the background and waitFor drives the looper.
        view(R.id.manage_button_set).performClick();
        waitFor("both written", () -> b.writes(BleUuid.DIFFUSER_INFO_CHARACTERISTIC).size() == 1
                && c.writes(BleUuid.DIFFUSER_INFO_CHARACTERISTIC).size() == 1);
        // Spot checks show b got the timer 1-2 write and c the timer 5-6 write, one each.
        assertEquals(1, b.writes(BleUuid.TIMER_1_2_CHARACTERISTIC).size());
        assertEquals(1, c.writes(BleUuid.TIMER_5_6_CHARACTERISTIC).size());
        // afterwards the app goes back to the selected diffuser
        waitFor("a again", () -> a.isConnected() && string(R.string.status_connect).equals(text(R.id.diffuser_connect)));
        waitFor("match icons", () -> timerIcon(position("居間")) == R.mipmap.timer_ichi
                && timerIcon(position("寝室")) == R.mipmap.timer_ichi);
        boolean named = false;
        // ShadowDialog.getShownDialogs lists every dialog shown during the test, so a progress
        // dialog that has since closed still counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && shadowOf((ProgressDialog) dialog).getMessage().toString().contains("寝室")) {
                named = true;
            }
        }
        assertTrue(named);
    }

    @Test
    public void cancelStopsTheWriteAndNothingCheckedIsAMessage() {
        openManageTab("ME00");
        view(R.id.manage_button_set).performClick();
        idle();
        // Pressing set with nothing checked only shows this toast.
        assertEquals(string(R.string.ble_message_cant_find_diffuser), lastToast());

        // b leaves range but its row is still listed, so it is checked and becomes the first
        // target.
        b.leaveRange();
        check(position("ME000002"));
        check(position("ME000003"));
        view(R.id.manage_button_set).performClick();
        waitFor("progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress message names the diffuser being written, here b first.
        assertTrue(shadowOf(progress).getMessage().toString().contains("ME000002"));
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(progress.isShowing());
        // the write to the first (out of range) diffuser times out, then the task ends
        Object manage = ReflectionHelpers.getStaticField(ManageFragment.class, "_manageFragment");
        waitFor("the write to end", () -> ReflectionHelpers.getField(manage, "_writeTimersTask") == null);
        // c got no info write, so cancel stopped the run before it reached the second diffuser.
        assertTrue(c.writes(BleUuid.DIFFUSER_INFO_CHARACTERISTIC).isEmpty());
    }

    @Test
    public void deviceUuidRowShowsTheAppsUuid() {
        openManageTab("MF00");
        // Tapping the device UUID row opens a dialog whose whole message is the app UUID.
        view(R.id.linearlayout_device_uuid).performClick();
        idle();
        String message = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals(DataManager.getInstance().getAppInfo().getUuid(), message);
    }
}
