/*
 * Gives each Robolectric app test the same starting point as a new process. Before each test it
 * clears the app's static singleton fields by reflection, grants the Bluetooth scan and connect
 * permissions and switches the shadow adapter on. Subclasses call start or startConnected, which
 * build MainActivity through the controller and idle the main looper, then read views, dialogs and
 * toasts through the helpers. waitFor polls a condition while advancing the main looper. stop
 * tears the activity down and drains the AsyncTask serial executor, and restart runs stop,
 * freshProcess and start in that order.
 */
package jp.fensaria.diffuser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.fensaria.diffuser.ble.BleManager;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.stub.SimulatedDiffuser;
import jp.fensaria.diffuser.view.activity.MainActivity;
import jp.fensaria.diffuser.view.fragment.ControlFragment;
import jp.fensaria.diffuser.view.fragment.ManageFragment;
import jp.fensaria.diffuser.view.fragment.TimerFragment;

/** Starts the app as a fresh process would and waits for its background work. */
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshProcess() {
        // Clearing these statics keeps one test's singletons from carrying into the next;
        // ReflectionHelpers throws if a field of this name no longer exists.
        ReflectionHelpers.setStaticField(DataManager.class, "_dataManager", null);
        ReflectionHelpers.setStaticField(BleManager.class, "_bleManager", null);
        ReflectionHelpers.setStaticField(ControlFragment.class, "_controlFragment", null);
        ReflectionHelpers.setStaticField(TimerFragment.class, "_timerFragment", null);
        ReflectionHelpers.setStaticField(ManageFragment.class, "_manageFragment", null);
        // Setting the system property log to any value, for example with -Dlog, sends
        // android.util.Log output to stdout.
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.out;
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        // Every test starts with Bluetooth on; a test that needs it off calls setBluetooth(false)
        // before start.
        setBluetooth(true);
    }

    /**
     * Closes the activity, silences its handler and waits for the BLE tasks it left, so that a
     * connect still in flight cannot reach the next start.
     */
    @After
    public void stop() throws InterruptedException {
        // Does nothing when no activity was started or it is already destroyed, so the @After call
        // that follows a restart only closes the activity restart created.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
            // Clears the weak reference held inside the activity's update handler, so anything
            // reading it later gets null instead of the destroyed activity.
            Object handler = ReflectionHelpers.getField(activity, "_updateHandler");
            ((WeakReference<?>) ReflectionHelpers.getField(handler, "_weakReferenceActivity")).clear();
            CountDownLatch drained = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in submission order, so countDown runs only
            // after every task queued before it; await gives up after 60 seconds without failing
            // the test.
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            drained.await(60, TimeUnit.SECONDS);
            // Runs whatever those tasks posted to the main looper before the next test resets
            // state.
            idle();
        }
    }

    protected static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    protected static void setBluetooth(boolean on) {
        shadowOf(adapter()).setEnabled(on);
    }

    protected MainActivity start() {
        // setup() drives create, start, postCreate, resume and visible; the idle that follows runs
        // the messages those callbacks posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Closes the activity and forgets every in-memory singleton, as a killed process would. */
    protected MainActivity restart() throws InterruptedException {
        stop();
        freshProcess();
        return start();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // Uses a 60-second wall-clock deadline; each round sleeps 20 ms so background threads can
        // progress, then advances the paused main looper by 20 ms so posted and delayed messages
        // run.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    protected int icon(int imageViewId) {
        // Yields the resource id the drawable was built from, so tests can compare it with
        // R.mipmap ids.
        return shadowOf(((ImageView) view(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    /** Starts the app with the diffuser in range and waits until it is connected. */
    protected MainActivity startConnected(SimulatedDiffuser diffuser) {
        // Entering range before start lets the connect made at startup find the diffuser.
        diffuser.enterRange();
        start();
        waitForConnected();
        return activity;
    }

    protected void waitForConnected() {
        // Connected means the button shows the connected status text and the window attributes,
        // read through their toString, no longer contain KEEP_SCREEN_ON.
        waitFor("connected", () -> string(R.string.status_connect).equals(text(R.id.diffuser_connect))
                && !activity.getWindow().getAttributes().toString().contains("KEEP_SCREEN_ON"));
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
