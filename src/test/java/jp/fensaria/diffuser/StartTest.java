/*
 * Robolectric tests of the app's first screen and its first-run data. One test checks the three
 * tab icons, the default diffuser name and the disconnected state. The other checks that a first
 * start stores a UUID, default cartridge names, engine output values and twelve timers, and that a
 * restart reads those same values back instead of creating new ones. It also checks that a timer
 * table cut short is padded back to twelve rows.
 */
package jp.fensaria.diffuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.widget.Button;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.data.sql.SqlTimerAdapter;
import jp.fensaria.diffuser.data.sql.SqlTimerItems;
import jp.fensaria.diffuser.model.AppInfo;
import jp.fensaria.diffuser.model.TimerInfo;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startShowsThreeTabsNameAndConnectButton() {
        start();
        TabLayout tabs = view(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // Expected icon resource for each tab position, in tab order; getCreatedFromResId links
        // each drawable to the resource it was loaded from.
        int[] icons = {R.mipmap.remocon, R.mipmap.timer, R.mipmap.kanri};
        for (int i = 0; i < 3; i++) {
            Drawable icon = tabs.getTabAt(i).getIcon();
            assertNotNull(icon);
            assertEquals(icons[i], shadowOf(icon).getCreatedFromResId());
        }
        assertEquals(string(R.string.diffuser_name_default), text(R.id.diffuser_name));
        Button connect = view(R.id.diffuser_connect);
        // With no diffuser connected, the button shows the disconnected status text, and both
        // state images must have a drawable set.
        assertEquals(string(R.string.status_disconnect), connect.getText().toString());
        assertNotNull(((android.widget.ImageView) view(R.id.diffuser_image_connect_state)).getDrawable());
        assertNotNull(((android.widget.ImageView) view(R.id.diffuser_image_db_state)).getDrawable());
    }

    @Test
    public void firstStartStoresDefaultsAndRestartReadsThemBack() throws Exception {
        start();
        AppInfo first = DataManager.getInstance().getAppInfo();
        String uuid = first.getUuid();
        assertNotNull(uuid);
        assertEquals(string(R.string.string_not_setting_cartridge_name_1), first.getNameCartridge1());
        assertEquals(string(R.string.string_not_setting_cartridge_name_2), first.getNameCartridge2());
        assertEquals(activity.getResources().getInteger(R.integer.default_output_low_on), first.getEngineOutputInfo().getLowOn());
        ArrayList<TimerInfo> timers = DataManager.getInstance().getArrayTimerInfo();
        assertEquals(12, timers.size());
        assertEquals("タイマー1", timers.get(0).getName());
        assertEquals("タイマー12", timers.get(11).getName());
        // The update time is kept as text so that, after restart, the test can show the stored
        // AppInfo was read back rather than rebuilt with a new time.
        String stamp = first.getUpdateTime().getString();

        restart();
        AppInfo again = DataManager.getInstance().getAppInfo();
        assertEquals(uuid, again.getUuid());
        assertEquals(stamp, again.getUpdateTime().getString());
        assertEquals(first.getEngineOutputInfo().getHighOff(), again.getEngineOutputInfo().getHighOff());
        assertEquals(12, DataManager.getInstance().getArrayTimerInfo().size());
        assertEquals("タイマー12", DataManager.getInstance().getArrayTimerInfo().get(11).getName());

        // fewer timers stored than the app keeps: the start pads the list and stores the padding
        String table = new SqlTimerItems().getSqlName();
        // The database file has the same name as the table, so the test opens it directly, outside
        // DataManager, to change rows behind the app's back.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath(table).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.delete(table, "_ID >= ?", new String[] {"10"});
        db.close();
        restart();
        // The rows are counted straight from the adapter, which shows the padding was written to
        // the table and is not only in the in-memory list.
        assertEquals(12, new SqlTimerAdapter(activity).read().size());
    }
}
