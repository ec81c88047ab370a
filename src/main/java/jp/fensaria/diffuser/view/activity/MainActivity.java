/*
 * Runs the main screen: a three-tab pager (control, timer, manage) plus a connect button that
 * drives a Bluetooth LE link to a diffuser through the BleManager and DataManager singletons. A
 * connect runs as a chain of asynchronous requests: connect, write descriptors, write initial
 * values, read all. The last step's result comes back through UpdateHandler, which runs
 * HandleMessage on the UI thread; that result may trigger a retry, a disconnect or a rebuild of
 * the BLE manager. Fragments reach the activity only through the TabFragmentCallback returned by
 * getCallback, and their dialog and toast requests are posted through the same handler. Connection
 * state lives in the shared DiffuserInfo and in the _isConnecting, _serialId and retry counter
 * fields, which the BLE callbacks and the handler both read.
 */
package jp.fensaria.diffuser.view.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.UUID;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.ble.BleManager;
import jp.fensaria.diffuser.ble.BleUuid;
import jp.fensaria.diffuser.ble.request.BleConnectRequest;
import jp.fensaria.diffuser.ble.request.BleRequest;
import jp.fensaria.diffuser.ble.request.BleRequestCallback;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.DiffuserInfo;
import jp.fensaria.diffuser.util.LogManager;
import jp.fensaria.diffuser.view.adapter.TabFragmentPagerAdapter;
import jp.fensaria.diffuser.view.fragment.ControlFragment;
import jp.fensaria.diffuser.view.fragment.ManageFragment;
import jp.fensaria.diffuser.view.fragment.TabFragment;
import jp.fensaria.diffuser.view.fragment.TimerFragment;
import jp.fensaria.diffuser.view.util.SleepStatus;
import jp.fensaria.diffuser.view.util.UpdateStatusView;

/**
 * メイン画面クラス
 *
 */
public class MainActivity extends FragmentActivity implements TabFragment.CallbackProvider {

    /**
     * Prefix for every LogManager line this activity writes, so log entries can be traced back to
     * these handlers.
     */
    private  final String LOG_TAG = "MainActivity :";   //ログタグ

    /**
     * Key under which every handler message carries its kind. HandleMessage reads it first and
     * picks a branch by comparing it with the callback_* strings below; the other keys carry that
     * kind's payload (result flag, UUID text, toast title and body, dialog flag and text).
     */
    private static final String BUNDLE_HANDLER_CALLBACK = "handler_callback";
    private static final String BUNDLE_HANDLER_RESULT = "handler_result";
    private static final String BUNDLE_HANDLER_UUID = "handler_uuid";
    private static final String BUNDLE_HANDLER_CALLBACK_CONNECT = "callback_connect";
    private static final String BUNDLE_HANDLER_CALLBACK_DISCONNECT = "callback_disconnect";
    private static final String BUNDLE_HANDLER_CALLBACK_CONNECT_FAIL = "callback_connect_fail";
    private static final String BUNDLE_HANDLER_CALLBACK_CONNECT_ERROR_LENGTH = "callback_connect_errorLength";
    private static final String BUNDLE_HANDLER_CALLBACK_NOTIFY = "callback_notify";
    private static final String BUNDLE_HANDLER_CALLBACK_TOAST = "callback_toast";
    private static final String BUNDLE_HANDLER_CALLBACK_TOAST_TITLE = "toast_title";
    private static final String BUNDLE_HANDLER_CALLBACK_TOAST_MESSAGE = "toast_message";
    private static final String BUNDLE_HANDLER_CALLBACK_BUTTON_VISIBLE = "callback_button_visible";
    private static final String BUNDLE_HANDLER_CALLBACK_BUTTON_VISIBLE_STATUS = "callback_visible_status";
    private static final String BUNDLE_HANDLER_CALLBACK_UPDATE_CONNECT_STATUS_FAIL = "callback_fail_status";
    private static final String BUNDLE_HANDLER_CALLBACK_SHOW_DIALOG = "callback_show_dialog";
    private static final String BUNDLE_HANDLER_CALLBACK_SHOW_DIALOG_STATUS = "callback_show_dialog_status";
    private static final String BUNDLE_HANDLER_CALLBACK_SHOW_DIALOG_MESSAGE = "callback_show_dialog_message";

    /**
     * Cap on automatic reconnects after a plain connect failure. HandleMessage retries while this
     * is greater than _connectRetryCount, so with 5 and a count starting at 0, the failures at
     * counts 0 through 4 each start a new attempt: five retries and six attempts in all before
     * scanning stops.
     */
    private final int ConnectRetryMaxCount = 5;             //リトライ回数

    /**
     * Application context stored in onCreate and used for strings and toasts; dialogs are built on
     * the activity itself.
     */
    private Context _context;                               //コンテキスト
    /**
     * Last toast shown, kept so the next ShowMessage can cancel it before showing another.
     */
    private Toast _toast;

    /**
     * Spinner shown while connecting or when a fragment asks for one; set back to null when it is
     * hidden, so the next show builds a new one.
     */
    private ProgressDialog _progressDialog = null;
    /**
     * Connection info dialog, kept so a second request replaces it and onDestroy can dismiss it.
     */
    private AlertDialog _alertDialogConnectInfo = null;
    /**
     * Handler that moves BLE and fragment callbacks onto the thread that created it in onCreate.
     */
    private UpdateHandler _updateHandler = null;
    private ViewPager _viewPager;
    private TabFragmentPagerAdapter _tabFragmentPagerAdapter;
    private ControlFragment _controlFragment;               //コントロール画面タブ
    private TimerFragment _timerFragment;                   //タイマー画面タブ
    private ManageFragment _manageFragment;                 //拡張設定画面タブ
    /**
     * Index of the selected page, updated in onPageSelected. Used to notify that page's fragment
     * again after the progress dialog closes, and to refresh the manage page in onResume.
     */
    private int _position = 0;

    /**
     * Retries made in the current connect sequence. Each connect started by the user, a fragment
     * or onResume resets it to 0, and only the CONNECT branch of HandleMessage raises it.
     */
    private int _connectRetryCount = 0;
    /**
     * True from ConnectDiffuser until ShowConnectResult or DisconnectDiffuser clears it. The
     * DISCONNECT branch of HandleMessage reads it to decide whether the progress dialog may close,
     * so a link drop during a connect attempt leaves the spinner up.
     */
    private boolean _isConnecting = false;

    /**
     * Limit for _errorCnt, read from DataManager in onCreate; once it is reached, the BLE manager
     * is set up again.
     */
    private int _ERR_RETRY_MAX;
    /**
     * Failed connect results counted across retries and button presses; cleared on success or
     * after the BLE manager is rebuilt.
     */
    private int _errorCnt;

    //-------------------------------------------------------------------------------------------------------------
    /**
     * Bluetooth有効化要求のリクエストコード
     */
    private final int REQUEST_ENABLE_BLUETOOTH = 201;

    /**
     * ページ：コントロール画面
     */
    private final int _PAGE_CONTROL = 0;
    /**
     * ページ：タイマー画面
     */
    private final int _PAGE_TIMER = 1;
    /**
     * ページ：管理画面
     */
    private final int _PAGE_MANAGE = 2;

    private final boolean _DEBUG_EMULATOR = false;

    //-------------------------------------------------------------------------------------------------------------
    /**
     * 接続ボタンクリック時
     */
    private final View.OnClickListener _mOnClickListener_ConnectButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_ConnectButton");

            //未接続
            if (DataManager.getInstance().getDiffuserInfo().getSerial() == 0) {
                // With no serial yet, the last diffuser stored in SQL is loaded first. If nothing
                // was stored, or the serial is still 0 after loading, a connect starts with
                // retries reset. Otherwise only the stored name is shown; a second press then
                // finds a nonzero serial and takes the disconnected branch below.
                String defaultDiffuser = DataManager.getInstance().connectDiffuserFromSql();
                if(defaultDiffuser == null || DataManager.getInstance().getDiffuserInfo().getSerial() == 0) {
                    _connectRetryCount = 0;
                    ConnectDiffuser();
                } else {
                    UpdateStatusView view = new UpdateStatusView();
                    view.updateConnectName(MainActivity.this, defaultDiffuser);
                }
            } else {
                // A known diffuser that is connected gets the info dialog; a known one that is
                // disconnected is reconnected, counting retries from 0.
                if(DataManager.getInstance().getDiffuserInfo().getConnectStatus()) {
                    ShowConnectInfo();
                } else {
                    _connectRetryCount = 0;
                    ConnectDiffuser();
                }
            }
        }
    };

    // コールバック：接続（キャラクタUUID書き込み）
    private final BleRequestCallback _mBleRequestCallback_WriteDescriptors = new BleRequestCallback() {
        // Second step of the sequence started in ConnectDiffuser: once the descriptors are
        // written, the initial values are written. A failure is posted as CONNECT_FAIL, which
        // disconnects without any retry.
        @Override
        public void onDone(BleRequest request, boolean status) {
            LogManager.getInstance().write(LOG_TAG + "_mBleRequestCallback_WriteDescriptors:" + String.valueOf(status));
            if(status) {
                BleManager.getInstance().writeInitial(_mBleRequestCallback_WriteInitial);
            }else {
                MakeHandleMessage(false, null, BUNDLE_HANDLER_CALLBACK_CONNECT_FAIL);
            }
        }
    };

    // コールバック：接続（初期値書き込み）
    private final BleRequestCallback _mBleRequestCallback_WriteInitial = new BleRequestCallback() {
        // Third step: after the initial write, every value is read; a failure here is also a
        // CONNECT_FAIL with no retry.
        @Override
        public void onDone(BleRequest request, boolean status) {
            LogManager.getInstance().write(LOG_TAG + "_mBleRequestCallback_WriteInitial:" + String.valueOf(status));
            if (status) {
                BleManager.getInstance().readAll(_mBleRequestCallback_ReadAll);
            } else {
                MakeHandleMessage(false, null, BUNDLE_HANDLER_CALLBACK_CONNECT_FAIL);
            }
        }
    };

    // コールバック：接続（データ読み出し）
    private final BleRequestCallback _mBleRequestCallback_ReadAll = new BleRequestCallback() {
        // Final step of the chain; whatever it posts ends the connect attempt in HandleMessage.
        @Override
        public void onDone(BleRequest request, boolean status) {
            LogManager.getInstance().write(LOG_TAG + "_mBleRequestCallback_ReadAll:" + String.valueOf(status));
            // Failures are split here. When getErrorState() returns RESULT_ERROR_LENGTH, the failure
            // is reported as a data-length error, which is not retried. Any other read failure goes
            // out as a plain connect result, which the handler may retry.
            if (!status && getErrorState() == RESULT_ERROR_LENGTH) {
                MakeHandleMessage(status, null, BUNDLE_HANDLER_CALLBACK_CONNECT_ERROR_LENGTH);
            } else {
                MakeHandleMessage(status, null, BUNDLE_HANDLER_CALLBACK_CONNECT);
            }
        }
    };

    //-------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        _context = getApplicationContext();
        // LogManager is initialized before its first write, which comes on the next line.
        LogManager.getInstance().initialize(_context);

        LogManager.getInstance().write(LOG_TAG + "onCreate()");

        // DataManager has to be initialized before its retry setting is read below and before any
        // diffuser info is used.
        DataManager.getInstance().initialize(_context, this);
        _ERR_RETRY_MAX = DataManager.getInstance().getRetryTimes();

        setContentView(R.layout.activity_main);

        // Built here on the UI thread, so this Handler is tied to the main looper and every
        // message posted from BLE callbacks is handled there.
        _updateHandler = new UpdateHandler(this);

        // The pager must exist before SetTabIcons, which links the tab layout to it and sets one
        // icon per page index.
        setupViewPager();
        SetTabIcons();

        Button button = (Button) findViewById(R.id.diffuser_connect);
        button.setOnClickListener(_mOnClickListener_ConnectButton);

        UpdateStatusView view = new UpdateStatusView();
        // Placeholder name shown until a diffuser is known.
        view.updateConnectName(MainActivity.this, getResources().getString(R.string.diffuser_name_default));

    }

    @Override
    public void onResume() {
        super.onResume();
        LogManager.getInstance().write(LOG_TAG + "onResume()");
        // Drops the serial from the last onConnect so a stale value cannot match in onDisconnect.
        _serialId = 0l;
        _isConnecting = false;

        // A connect starts only when the device has a Bluetooth adapter and it is switched on. A
        // missing adapter finishes the activity. A disabled one launches the system enable
        // request; if the user accepts, the activity resumes and this check passes on that later
        // call.
        if (GetIsBleSupported() && GetIsEnableBle()) {
            // The BLE manager is set up again on every resume, which first disconnects any earlier
            // link; the connect then starts with retries reset.
            CreateBleManagerInstance();
            _connectRetryCount = 0;
            ConnectDiffuser();
            // onPageSelected does not fire for a page that is already showing, so the manage page
            // is refreshed here directly.
            if(_position == _PAGE_MANAGE && _manageFragment != null) {
                _manageFragment.onSelected();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogManager.getInstance().write(LOG_TAG + "onStop");

        // The serial is saved before the disconnect below.
        DataManager.getInstance().writeConnectSerialToSql();

        // The spinner is hidden and its reference dropped, so the next show builds a new dialog.
        ShowProgressDialog(false, null);
        _progressDialog = null;

        // A null title makes ShowMessage only cancel the current toast.
        ShowMessage(null, null);
        _toast = null;

        DisconnectDiffuser();

        // All three tabs are told they are not selected, whichever page was showing.
        _controlFragment.onNotSelected();
        _timerFragment.onNotSelected();
        _manageFragment.onNotSelected();

        BleManager.getInstance().stopScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogManager.getInstance().write(LOG_TAG + "onDestroy");

        // App settings are written to SQL as the activity is destroyed.
        DataManager.getInstance().writeAppToSql();

        //接続情報ダイアログ
        if (_alertDialogConnectInfo != null) {
            // The field is cleared only when the dialog was still showing and has been dismissed
            // here.
            if (_alertDialogConnectInfo.isShowing())
            {
                _alertDialogConnectInfo.dismiss();
                _alertDialogConnectInfo = null;
            }
        }
    }

    //-------------------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------------------

    /**
     * 接続状況表示
     */
    private void ShowConnectInfo() {
        LogManager.getInstance().write(LOG_TAG + "ShowConnectInfo");
        // Any earlier info dialog is dismissed first, so at most one is on screen and the field
        // refers to the visible one.
        if (_alertDialogConnectInfo != null) {
            if (_alertDialogConnectInfo.isShowing()) {
                _alertDialogConnectInfo.dismiss();
            }
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(_context.getString(R.string.connectInfo_dialog_title));

        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

        // Four lines: serial, version, diffuser state and last timer update, each label followed
        // by a space and the value from the current DiffuserInfo.
        String string = _context.getString(R.string.connectInfo_dialog_serial) + " " + diffuserInfo.getSerialString();
        string += "\n";
        string += _context.getString(R.string.connectInfo_dialog_version) + " " + diffuserInfo.getVersionInfo().getVersionString();
        string += "\n";
        string += _context.getString(R.string.connectInfo_dialog_status) + " " + diffuserInfo.getDiffuserStateInfo().getString();
        string += "\n";
        string += _context.getString(R.string.connectInfo_dialog_timer_update) + " " + diffuserInfo.getUpdateTime().getString();
        alertDialog.setMessage(string);

        // The OK button has no listener; pressing it just closes the dialog.
        alertDialog.setPositiveButton(_context.getString(R.string.string_ok), null);
        _alertDialogConnectInfo = alertDialog.create();
        _alertDialogConnectInfo.show();
    }

    /**
     * メッセージ表示
     *
     * @param title
     * @param message
     */
    private void ShowMessage (final String title, final String message) {
        LogManager.getInstance().write(LOG_TAG + "ShowMessage title=" + title + " message=" + message);
        // Each call cancels the previous toast, so a call with a null title acts as a cancel. With
        // a title, any message goes on a second line: title "A" and message "B" show as "A" above
        // "B".
        if (_toast != null) {
            _toast.cancel();
        }
        if(title != null) {
            if (message != null) {
                _toast = Toast.makeText(_context, title + "\n" + message, Toast.LENGTH_LONG);
            } else {
                _toast = Toast.makeText(_context, title, Toast.LENGTH_LONG);
            }
            _toast.show();
        }
    }

    //-------------------------------------------------------------------------------------------------------------
    /**
     * ディフューザーに接続
     */
    private void ConnectDiffuser () {

        //Bluetooth未接続
        if(GetIsEnableBle()==false) {
            // With Bluetooth off, GetIsEnableBle has already launched the enable request, so
            // nothing else happens and _isConnecting keeps its value.
            return;
        }

        final DiffuserInfo diffuser = DataManager.getInstance().getDiffuserInfo();

        // Set before any asynchronous work, so a disconnect event during the attempt leaves the
        // spinner alone.
        _isConnecting = true;

        SleepStatus sleepStatus = new SleepStatus();
        // Sets the window's sleep status to false for the attempt; ShowConnectResult sets it back
        // to true when the attempt ends.
        sleepStatus.setSleepStatus(getWindow(), false);

        // On a retry the spinner is already showing, so only its message is replaced.
        ShowProgressDialog(true, _context.getString(R.string.ble_message_startConnecting));

        UpdateStatusView view = new UpdateStatusView();

        // Serial 0 means no diffuser is chosen yet, so the default name is shown instead of the
        // diffuser's.
        if (diffuser.getSerial() == 0) {
            view.updateConnectName(this, _context.getString(R.string.diffuser_name_default));
        } else {
            view.updateConnectName(this, diffuser.getShowString());
        }
        view.updateConnectStatus(this, UpdateStatusView.ConnectStatus.Connecting);

        // The request targets the current serial, which may be 0; its timeout comes from
        // resources.
        BleConnectRequest request = new BleConnectRequest(diffuser.getSerial());
        LogManager.getInstance().write(LOG_TAG + "ConnectDiffuser:" + diffuser.getSerial());
        request.setTimeout(_context.getResources().getInteger(R.integer.default_connect_timeout));
        request.setRequestCallback(new BleRequestCallback() {
            @Override
            public void onDone(BleRequest request, boolean status) {

                LogManager.getInstance().write(LOG_TAG + "connect result=" + request.getResult());
                // Only RESULT_SUCCESS continues the setup chain. Every other result is posted as a
                // failed connect, so it counts toward the retry limit.
                if(request.getResult() == BleRequest.RESULT_SUCCESS) {
                    // Success starts the setup chain: descriptors, then initial values, then read
                    // all. The final result arrives through _mBleRequestCallback_ReadAll.
                    BleManager.getInstance().writeDescriptors(_mBleRequestCallback_WriteDescriptors);
                }else {
                    // ViewがまだUIスレッドで動かせてないのでHandler経由
                    MakeHandleMessage(false, null, BUNDLE_HANDLER_CALLBACK_CONNECT);
                }
            }
        });
        BleManager.getInstance().connect(request);
    }

    /**
     * ディフューザーから切断要求
     */
    private void DisconnectDiffuser () {
        // The flag is cleared first, so a DISCONNECT message that arrives later may close the
        // progress dialog.
        _isConnecting = false;
        LogManager.getInstance().write(LOG_TAG + "DisconnectDiffuser");
        final DiffuserInfo diffuser = DataManager.getInstance().getDiffuserInfo();
        Button button = (Button) findViewById(R.id.diffuser_connect);
        // The button shows the disconnected label at once, before the request finishes.
        button.setText(_context.getString(R.string.status_disconnect));
        BleConnectRequest request = new BleConnectRequest(diffuser.getSerial());
        request.setTimeout(_context.getResources().getInteger(R.integer.default_disconnect_timeout));
        request.setRequestCallback(new BleRequestCallback() {
            @Override
            public void onDone(BleRequest request, boolean status) {
                // The timer tab is told about the disconnect whether or not the request succeeded.
                _timerFragment.disconnect();
                if(status) {
                    // On success the shared DiffuserInfo is marked disconnected directly in the
                    // callback. On failure the handler runs ShowDisconnect, which also resets the
                    // button, the status view and every tab.
                    diffuser.setConnectStatus(false);
                }else {
                    // ViewがまだUIスレッドで動かせてないのでHandler経由
                    MakeHandleMessage(false, null, BUNDLE_HANDLER_CALLBACK_DISCONNECT);
                }

                // Clears the serial from the last onConnect, then stops scanning.
                _serialId = 0l;
                LogManager.getInstance().write(LOG_TAG + "DisconnectDiffuser-result:" + String.valueOf(status));
                BleManager.getInstance().stopScan();
            }
        });
        BleManager.getInstance().disconnect(request);
    }

    /**
     * デフォルトディフューザ名表示
     */
    private void defaultConnectName() {
        // Shows the default diffuser name through the status view; used before a disconnect
        // requested by a fragment.
        UpdateStatusView view = new UpdateStatusView();
        view.defaultConnectName(this, _context);
    }

    //-------------------------------------------------------------------------------------------------------------
    /**
     * ページセットアップ
     */
    private void setupViewPager() {

        LogManager.getInstance().write(LOG_TAG + "setupViewPager");

        _viewPager = (ViewPager) findViewById(R.id.viewpager);
        _tabFragmentPagerAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());

        // The three tab fragments are made once here; the fields keep them for page changes,
        // connect results and disconnects.
        _controlFragment = ControlFragment.newInstance();
        _timerFragment = TimerFragment.newInstance();
        _manageFragment = ManageFragment.newInstance();

        _viewPager.setAdapter(_tabFragmentPagerAdapter);
        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Page the listener last reported as selected; starts at the first page, which the
            // pager shows first.
            private int _previousPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The new page is told it is selected before the old page is told it is not.
                // Swiping from page 0 to page 2 calls onSelected on the manage tab, then
                // onNotSelected on the control tab.
                LogManager.getInstance().write(LOG_TAG + "onPageSelected() " + _previousPosition + "->" + position);
                _position = position;
                if (position == _PAGE_CONTROL) {
                    _controlFragment.onSelected();
                } else if (position == _PAGE_TIMER) {
                    _timerFragment.onSelected();
                } else if (position == _PAGE_MANAGE) {
                    _manageFragment.onSelected();
                }
                if (_previousPosition == _PAGE_CONTROL) {
                    _controlFragment.onNotSelected();
                } else if (_previousPosition == _PAGE_TIMER) {
                    _timerFragment.onNotSelected();
                } else if (_previousPosition == _PAGE_MANAGE) {
                    _manageFragment.onNotSelected();
                }
                _previousPosition = _position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * アイコン設定
     */
    private void SetTabIcons() {
        LogManager.getInstance().write(LOG_TAG + "SetTabIcons");

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the pager's adapter, then icons are set by page
        // index; getTabAt returns null for an index the adapter has no page for.
        tabLayout.setupWithViewPager(_viewPager);
        tabLayout.getTabAt(_PAGE_CONTROL).setIcon(R.mipmap.remocon);
        tabLayout.getTabAt(_PAGE_TIMER).setIcon(R.mipmap.timer);
        tabLayout.getTabAt(_PAGE_MANAGE).setIcon(R.mipmap.kanri);
    }

    /**
     * BLE管理クラス生成
     */
    private void CreateBleManagerInstance() {
        LogManager.getInstance().write(LOG_TAG + "CreateBleManagerInstance");
        // The old link is disconnected and scanning stopped before initialize is called again.
        DisconnectDiffuser();
        BleManager.getInstance().stopScan();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BleManager.getInstance().initialize(_context, bluetoothManager);
        // Connect, disconnect and notify events from the manager arrive in InterfaceCallbacksBle.
        BleManager.getInstance().setCallbackMain(new InterfaceCallbacksBle());
    }

    /**
     * Bluetooth対応可否を確認
     *
     * @return
     */
    private boolean GetIsBleSupported() {
        // 端末がBluetoothに対応しているかをチェック
        LogManager.getInstance().write(LOG_TAG + "GetIsBleSupported");

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth. A toast is shown and the activity
        // finishes; false tells onResume not to connect.
        if (bluetoothAdapter == null) {
            ShowMessage(_context.getString(R.string.ble_message_not_support), null);
            finish();
            return false;
        }
        return true;
    }

    /**
     * Bluetooth利用可否を要求
     *
     * @return
     */
    private boolean GetIsEnableBle() {
        LogManager.getInstance().write(LOG_TAG + "GetIsEnableBle");

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // When the adapter is off, the system enable request is launched and false is returned;
        // onActivityResult receives the answer under REQUEST_ENABLE_BLUETOOTH.
        if (!bluetoothAdapter.isEnabled()) { // Bluetoothが有効になっていない場合は、Bluetoothを有効化
            ShowMessage(_context.getString(R.string.ble_message_enable), null);
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogManager.getInstance().write(LOG_TAG + "onActivityResult");

        switch (requestCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                // Declining the enable request finishes the activity after a short toast.
                // Accepting needs no action here, because onResume runs again afterwards and
                // connects.
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(_context, _context.getString(R.string.ble_message_finish_app), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    /**
     * スレッド通信
     */
    private static class UpdateHandler extends Handler {
        /**
         * A weak reference, so messages still queued do not keep a finished activity alive.
         */
        private final WeakReference<MainActivity> _weakReferenceActivity;

        UpdateHandler(MainActivity activity) {
            _weakReferenceActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            MainActivity activity = _weakReferenceActivity.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (activity != null) {
                activity.HandleMessage(inputMessage);
            }
        }
    }

    /**
     * プログレスバー表示
     *
     * @param isShow
     * @param message
     */
    private void ShowProgressDialog (final boolean isShow, String message) {
        LogManager.getInstance().write(LOG_TAG + "ShowProgressDialog:" + String.valueOf(isShow));
        if (isShow) {
            // When a spinner is already showing, only its message changes, so repeated shows
            // during retries reuse one dialog.
            if (_progressDialog != null && _progressDialog.isShowing()) {
                _progressDialog.setMessage(message);
            } else {
                _progressDialog = new ProgressDialog(MainActivity.this);
                _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                _progressDialog.setMessage(message);
                // Not cancelable, so the user cannot dismiss it while a request runs; only a hide
                // call closes it.
                _progressDialog.setCancelable(false);
                _progressDialog.show();
            }
        } else {
            if (_progressDialog != null && _progressDialog.isShowing()) {
                _progressDialog.dismiss();
                _progressDialog = null;
                if (_tabFragmentPagerAdapter != null) {
                    // After the spinner closes, the adapter is refreshed and the tab icons set
                    // again, then the fragment of the current page is told it is selected again.
                    _tabFragmentPagerAdapter.notifyDataSetChanged();
                    SetTabIcons();
                }
                if(_position == _PAGE_CONTROL) {
                    _controlFragment.onSelected();
                }else if(_position == _PAGE_TIMER) {
                    _timerFragment.onSelected();
                }else if(_position == _PAGE_MANAGE) {
                    _manageFragment.onSelected();
                }
            } else {
                // A hide with no spinner showing does nothing but log, so repeated hide calls are
                // harmless.
                LogManager.getInstance().write(LOG_TAG + "ShowProgressDialog-false-already");
            }
        }
    }

    //-------------------------------------------------------------------------------------------------------------
    /**
     * ディフューザー状態表示
     */
    private void ShowDiffuserStatusDialog() {
        LogManager.getInstance().write(LOG_TAG + "ShowDiffuserStatusDialog");
        UpdateStatusView view = new UpdateStatusView();
        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();
        // When the lowest bit of the diffuser state is set, the error status is shown; otherwise
        // the connected status.
        if ((diffuserInfo.getDiffuserStateInfo().getState() & 0x01) == 0x01) {
            view.updateConnectStatus(this, UpdateStatusView.ConnectStatus.DiffuserStatus_Error);
        } else {
            view.updateConnectStatus(this, UpdateStatusView.ConnectStatus.Connect);
        }
    }

    //-------------------------------------------------------------------------------------------------------------

    /**
     * スレッドハンドラ処理
     *
     * @param inputMessage
     */
    private void HandleMessage(Message inputMessage) {
        Bundle bundle = inputMessage.getData();
        // Messages with no kind string are ignored.
        String callbackString = bundle.getString(BUNDLE_HANDLER_CALLBACK);
        if(callbackString != null) {
            LogManager.getInstance().write(LOG_TAG + "HandleMessage:" + callbackString);
            if (callbackString.equals(BUNDLE_HANDLER_CALLBACK_NOTIFY)) {
                boolean result = bundle.getBoolean(BUNDLE_HANDLER_RESULT);
                // NOTIFY messages rely on the UUID text that onNotify always attaches.
                String uuidString = bundle.getString(BUNDLE_HANDLER_UUID);
                UUID uuid = UUID.fromString(uuidString);
                // A failed read shows a data error toast; a successful one updates the status view
                // only for the diffuser info characteristic.
                if (result == false) {
                    ShowMessage(_context.getString(R.string.diffuser_ble_data_error), null);
                } else {
                    if (BleUuid.equals(uuid, BleUuid.DIFFUSER_INFO_CHARACTERISTIC)) {
                        ShowDiffuserStatusDialog();
                    }
                }
            } else if (callbackString.equals(BUNDLE_HANDLER_CALLBACK_CONNECT)) {
                boolean result = bundle.getBoolean(BUNDLE_HANDLER_RESULT);
                // A retry happens only for a failure while the count is below the cap. With the
                // count at 2, a failure shows the result without the final toast, raises the count
                // to 3 and connects again; with the count at 5, the failure is final and scanning
                // stops.
                boolean isRetry = (result == false && ConnectRetryMaxCount > _connectRetryCount);
                ShowConnectResult(result, isRetry); // 接続状態の変化を反映
                if(isRetry) {
                    _connectRetryCount++;
                    LogManager.getInstance().write(LOG_TAG + "connect retry:"+_connectRetryCount);
                    ConnectDiffuser();
                }else {
                    BleManager.getInstance().stopScan();
                }
            }else if (callbackString.equals(BUNDLE_HANDLER_CALLBACK_CONNECT_FAIL)) {
                // Setup failed after the link was up: the failure is shown as final and the link
                // is closed.
                ShowConnectResult(false, false);
                DisconnectDiffuser();
            }else if (callbackString.equals(BUNDLE_HANDLER_CALLBACK_CONNECT_ERROR_LENGTH)) {
                // Same as CONNECT_FAIL, with an extra toast about bad data from the diffuser.
                ShowConnectResult(false, false);
                DisconnectDiffuser();
                ShowMessage(_context.getString(R.string.diffuser_ble_connect_data_error), null);
            } else if (callbackString.equals(BUNDLE_HANDLER_CALLBACK_DISCONNECT)) {
                // Sent by onDisconnect or by a failed disconnect request. The spinner is closed
                // only when no connect attempt is running.
                ShowDisconnect(_isConnecting==false);
            } else if (callbackString.equals(BUNDLE_HANDLER_CALLBACK_TOAST)) {
                String title = bundle.getString(BUNDLE_HANDLER_CALLBACK_TOAST_TITLE);
                String message = bundle.getString(BUNDLE_HANDLER_CALLBACK_TOAST_MESSAGE);
                ShowMessage(title, message);
            } else if (callbackString.equals(BUNDLE_HANDLER_CALLBACK_BUTTON_VISIBLE)) {
                boolean result = bundle.getBoolean(BUNDLE_HANDLER_CALLBACK_BUTTON_VISIBLE_STATUS);
                VisibleConnectButton(result);
            } else if (callbackString.equals(BUNDLE_HANDLER_CALLBACK_UPDATE_CONNECT_STATUS_FAIL)) {
                // Shows the error status without changing connection state.
                UpdateStatusView view = new UpdateStatusView();
                view.updateConnectStatus(this, UpdateStatusView.ConnectStatus.DiffuserStatus_Error);
            } else if (callbackString.equals(BUNDLE_HANDLER_CALLBACK_SHOW_DIALOG)) {
                // Request from a fragment, via MakeDialogHandleMessage, to show or hide the
                // spinner.
                boolean isShow = bundle.getBoolean(BUNDLE_HANDLER_CALLBACK_SHOW_DIALOG_STATUS);
                String message = bundle.getString(BUNDLE_HANDLER_CALLBACK_SHOW_DIALOG_MESSAGE);
                ShowProgressDialog(isShow, message);
            }
        }
    }

    /**
     * Packs the result, an optional UUID and the kind into a Bundle and queues it on the handler.
     * BLE callbacks can therefore call it from any thread, while HandleMessage does the UI work on
     * the main thread.
     */
    private void MakeHandleMessage(boolean result, UUID uuid, String callbackString) {
        LogManager.getInstance().write(LOG_TAG + "MakeHandleMessage:" + callbackString + " result=" + String.valueOf(result));
        Message message = _updateHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_HANDLER_RESULT, result);
        if(uuid != null) {
            bundle.putString(BUNDLE_HANDLER_UUID, uuid.toString());
        }
        bundle.putString(BUNDLE_HANDLER_CALLBACK, callbackString);
        message.setData(bundle);
        _updateHandler.sendMessage(message);
    }

    /**
     * Queues a toast request; a null title results in a cancel only.
     */
    private void MakeToastHandleMessage(String title, String message) {
        LogManager.getInstance().write(LOG_TAG + "MakeToastHandleMessage");
        Message msg = _updateHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_HANDLER_CALLBACK, BUNDLE_HANDLER_CALLBACK_TOAST);
        bundle.putString(BUNDLE_HANDLER_CALLBACK_TOAST_TITLE, title);
        bundle.putString(BUNDLE_HANDLER_CALLBACK_TOAST_MESSAGE, message);
        msg.setData(bundle);
        _updateHandler.sendMessage(msg);
    }

    /**
     * Queues a show or hide request for the spinner, with the text to show.
     */
    private void MakeDialogHandleMessage(boolean isShow, String message) {
        LogManager.getInstance().write(LOG_TAG + "MakeDialogHandleMessage");
        Message msg = _updateHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_HANDLER_CALLBACK, BUNDLE_HANDLER_CALLBACK_SHOW_DIALOG);
        bundle.putBoolean(BUNDLE_HANDLER_CALLBACK_SHOW_DIALOG_STATUS, isShow);
        bundle.putString(BUNDLE_HANDLER_CALLBACK_SHOW_DIALOG_MESSAGE, message);
        msg.setData(bundle);
        _updateHandler.sendMessage(msg);
    }

    /**
     * 切断処理
     */
    private void ShowDisconnect(boolean isShow) {
        LogManager.getInstance().write(LOG_TAG + "ShowDisconnect:_isConnecting-"+String.valueOf(_isConnecting));
        Button button = (Button)findViewById(R.id.diffuser_connect);
        button.setText(_context.getString(R.string.status_disconnect));
        // Acts only when a diffuser is selected: clears the connect flag in DiffuserInfo and in
        // the registered info, resets the button and status, and tells every tab. isShow decides
        // whether the spinner closes as well.
        if(DataManager.getInstance().getDiffuserInfo().selected()) {
            DataManager.getInstance().getDiffuserInfo().setConnectStatus(false);
            DataManager.getInstance().connectRegisteredInfo(false);
            ShowConnectButtonText(false);
            if(isShow) {
                ShowProgressDialog(false, null); }
            if(_controlFragment != null) {
                _controlFragment.disconnect(); }
            if(_timerFragment != null) {
                _timerFragment.disconnect(); }
            if(_manageFragment != null) {
                _manageFragment.disconnect(); }
        }
    }

    /**
     * 接続状況表示
     */
    private void ShowConnectResult(boolean isConnect, boolean isRetry) {

        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();
        UpdateStatusView view = new UpdateStatusView();
        // The default name is used only when no serial is known and the attempt failed; otherwise
        // the diffuser's own display string.
        if(diffuserInfo.getSerial() == 0 && isConnect == false) {
            view.updateConnectName(this, getResources().getString(R.string.diffuser_name_default));
        } else {
            view.updateConnectName(this, diffuserInfo.getShowString());
        }
        LogManager.getInstance().write(LOG_TAG + "ShowConnectResult:" + String.valueOf(isConnect) + ":" + String.valueOf(diffuserInfo.getSerial()));
        // Button text and status are set first; the timer match status below and, on success, the
        // connected status then overwrite the status view.
        ShowConnectButtonText(isConnect);

        // The shared DiffuserInfo records the result for the click handler and ShowDisconnect.
        diffuserInfo.setConnectStatus(isConnect);

        // Serial captured now for the manage tab, before the failure path below can rebuild the
        // BLE manager.
        long serial = diffuserInfo.getSerial();

        boolean isStateTimerMatch = DataManager.getInstance().isMatchUpdateTime();

        if(isStateTimerMatch) {
            view.updateConnectStatus(this, UpdateStatusView.ConnectStatus.Timer_Match);
        } else {
            view.updateConnectStatus(this, UpdateStatusView.ConnectStatus.Timer_MissMatch);
        }

        if (isConnect) {
            // Success clears the failure count and marks the registered info connected.
            _errorCnt = 0;
            DataManager.getInstance().connectRegisteredInfo(true);
            view.updateConnectStatus(this, UpdateStatusView.ConnectStatus.Connect);
        } else {
            // Every failed result counts, retries included. If the limit were 3, the third failure
            // in a row would rebuild the BLE manager and reset the count to 0.
            _errorCnt++;
            if(isRetry==false) {
                ShowMessage(_context.getString(R.string.ble_message_connecting_fail), null);
            }
            // ShowDisconnect closes the spinner only for a final failure, so the spinner stays up
            // across retries.
            ShowDisconnect(isRetry==false);
            if(_errorCnt>=_ERR_RETRY_MAX) {
                // Rebuilding also disconnects, which clears _isConnecting before the next attempt.
                CreateBleManagerInstance();
                _errorCnt = 0;
            }
        }

        _isConnecting = false;

        // During a retry the spinner stays up; it closes only on success or final failure.
        if(isRetry==false) {
            ShowProgressDialog(false, null); }
        if(_controlFragment != null) {
            // Each tab is told the result; the manage tab also gets the serial captured above.
            _controlFragment.connect(isConnect); }
        if(_timerFragment != null) {
            _timerFragment.connect(isConnect); }
        if(_manageFragment != null) {
            _manageFragment.updateConnectResult(serial, isConnect); }

        SleepStatus status = new SleepStatus();
        // Sets the window's sleep status back to true now that the attempt is over.
        status.setSleepStatus(getWindow(), true);

    }

    /**
     * The button text and the status view are changed together: connected label with connected
     * status, or disconnected label with error status.
     */
    private void ShowConnectButtonText(boolean isConnect) {
        Button button = (Button)findViewById(R.id.diffuser_connect);
        UpdateStatusView view = new UpdateStatusView();
        if(isConnect) {
            button.setText(_context.getString(R.string.status_connect));
            view.updateConnectStatus(this, UpdateStatusView.ConnectStatus.Connect);
        } else {
            button.setText(_context.getString(R.string.status_disconnect));
            view.updateConnectStatus(this, UpdateStatusView.ConnectStatus.DiffuserStatus_Error);
        }
    }

    /**
     * 接続ボタンを表示状態にする。
     * @param isVisible
     */
    private void VisibleConnectButton(boolean isVisible) {
        Button button = (Button)findViewById(R.id.diffuser_connect);
        if(isVisible) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
    }

    //-------------------------------------------------------------------------------------------------------------
    /**
     * 通信用クラス
     */
    private class InterfaceCallbacksBle implements BleManager.InterfaceCallbacks {

        @Override
        public void onConnect(long serialId) {
            LogManager.getInstance().write(LOG_TAG + "Ble.onConnect:" +String.valueOf(serialId));
            // The serial is kept so onDisconnect can tell whether the drop belongs to this link.
            _serialId = serialId;
        }

        @Override
        public void onDisconnect(long serialId) {
            LogManager.getInstance().write(LOG_TAG + "Ble.onDisconnect:" +String.valueOf(serialId));
            // If onConnect reported serial 100 and onDisconnect also reports 100, a running
            // connect keeps _isConnecting true and the spinner is left for the connect result. A
            // different serial, or 0, clears the flag so the disconnect message closes the
            // spinner.
            if(_serialId != serialId || serialId==0) {
                _isConnecting = false;
            }
            _serialId = 0l;
            // Always posted with result true; the DISCONNECT branch does not read the result.
            MakeHandleMessage(true, null, BUNDLE_HANDLER_CALLBACK_DISCONNECT);
        }

        @Override
        public void onScanUpdateArrayList() {

        }

        @Override
        public void onNotify(long serial, UUID uuid, boolean readStatus) {
            LogManager.getInstance().write(LOG_TAG + "Ble.onNotify():" + uuid.toString());
            // Only notifications from the diffuser info characteristic go on to the handler;
            // others are logged and dropped.
            if (BleUuid.equals(uuid, BleUuid.DIFFUSER_INFO_CHARACTERISTIC)) {
                MakeHandleMessage(readStatus, uuid, BUNDLE_HANDLER_CALLBACK_NOTIFY);
            }
        }
    }

    /**
     * Serial from the latest onConnect; 0 when none is known, after onResume, onDisconnect or a
     * finished disconnect request.
     */
    private long _serialId;

//-------------------------------------------------------------------------------------------------------------

    /**
     * フラグメントへのコールバックを提供
     *
     * @return callback
     */
    @Override
    public TabFragment.TabFragmentCallback getCallback () {

        // Each call returns a new callback object. Its dialog and toast requests are posted
        // through the handler, so fragments may call them from any thread.
        return new TabFragment.TabFragmentCallback() {

            /**
             * フラグメントにバインドされた時
             *
             * @param fragment
             */
            @Override
            public void onAttach(TabFragment fragment) {
                LogManager.getInstance().write(LOG_TAG + "TabFragmentCallback.onAttach");
            }

            /**
             * プログレスダイアログ表示/非表示
             *
             * @param isVisible
             * @param message
             */
            @Override
            public void showProgressDialog (boolean isVisible, String message) {
                LogManager.getInstance().write(LOG_TAG + "TabFragmentCallback.showProgressDialog");
                // Posted rather than applied directly, so the spinner changes on the UI thread.
                MakeDialogHandleMessage(isVisible, message);
            }

            /**
             * メッセージ表示
             *
             * @param titleMessage
             * @param subMessage
             */
            @Override
            public void showMessage (String titleMessage, String subMessage) {
                LogManager.getInstance().write(LOG_TAG + "TabFragmentCallback.showMessage");
                // The title and the sub-message become one toast, on two lines when both are
                // given.
                MakeToastHandleMessage(titleMessage, subMessage);
            }

            /**
             * メッセージキャンセル（非表示）
             */
            @Override
            public void cancelMessage () {
                LogManager.getInstance().write(LOG_TAG + "TabFragmentCallback.cancelMessage");
                // Null title and message make the handler only cancel the current toast.
                MakeToastHandleMessage(null, null);
            }

            /**
             * 接続要求時
             */
            @Override
            public void onConnect () {
                LogManager.getInstance().write(LOG_TAG + "TabFragmentCallback.onConnect");
                // A connect requested by a fragment starts with retries reset, as a button press
                // does.
                _connectRetryCount = 0;
                ConnectDiffuser();
            }

            /**
             * 切断要求時
             */
            @Override
            public void onDisconnect() {
                LogManager.getInstance().write(LOG_TAG + "TabFragmentCallback.getCallback");
                // The default name is shown first, then the disconnect request goes out.
                defaultConnectName();
                DisconnectDiffuser();
            }

            @Override
            public void onTimerChanged() {
                LogManager.getInstance().write(LOG_TAG + "TabFragmentCallback.onTimerChanged");
                // Called directly rather than through the handler, so it runs on the caller's
                // thread.
                _controlFragment.changedTimerName();
            }
        };
    }

}
