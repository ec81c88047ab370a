/*
 * Shows the registered diffusers held by DataManager in a ListView, keeps that list current from
 * BLE scan callbacks, and writes timers to every checked diffuser through a background
 * WriteTimersTask. Callbacks from BleManager, the list adapter and the write task do little work
 * themselves. Most of them post a Message whose Bundle carries a callback key to UpdateHandler,
 * and HandleMessage switches on that key on the handler's thread. The handler exists only between
 * onResume and onStop, and messages posted outside that window are dropped. The tab host calls
 * onSelected and onNotSelected, which load or save the registered list and start or stop scanning.
 */
package jp.fensaria.diffuser.view.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.ble.BleManager;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.RegisteredInfo;
import jp.fensaria.diffuser.util.LogManager;
import jp.fensaria.diffuser.view.adapter.ScanArrayAdapter;
import jp.fensaria.diffuser.view.async_task.WriteTimersTask;
import jp.fensaria.diffuser.view.util.SleepStatus;
import jp.fensaria.diffuser.view.util.UpdateStatusView;

public class ManageFragment extends TabFragment {
    private final String LOG_TAG = "ManageFragment :";
    /**
     * Single shared instance returned by newInstance. It is static and never cleared in this
     * class, so every caller gets the same fragment object.
     */
    private static ManageFragment _manageFragment = null;

    static final String BUNDLE_HANDLER_CALLBACK_ADAPTER_UPDATE = "callback_adapterUpdate";

    /**
     * Bundle key whose string value tells HandleMessage which action to run. The
     * BUNDLE_HANDLER_CALLBACK_* constants are the values it switches on.
     */
    private static final String BUNDLE_HANDLER_CALLBACK = "handler_callback";
    private static final String BUNDLE_HANDLER_CALLBACK_SCAN_UPDATE = "callback_scanUpdate";
    private static final String BUNDLE_HANDLER_CALLBACK_UPDATE_VIEW = "callback_updateView";
    private static final String BUNDLE_HANDLER_CALLBACK_START_TIMER_WRITE = "callback_startTimerWrite";
    private static final String BUNDLE_HANDLER_CALLBACK_RESULT_TIMER_WRITE = "callback_resultTimerWrite";

    /**
     * Payload keys read by the UPDATE_VIEW, START_TIMER_WRITE and RESULT_TIMER_WRITE cases of
     * HandleMessage.
     */
    private static final String BUNDLE_HANDLER_SERIAL = "handler_serial";
    private static final String BUNDLE_HANDLER_NAME = "handler_name";
    private static final String BUNDLE_HANDLER_RESULT = "handler_result";

    /**
     * These are only starting values. onStart replaces both with integer resources before it
     * installs the Set button listener, so a write never starts with these numbers.
     */
    private int _WRITE_TIMERS_TIMEOUT = 3;
    private int _WRITE_TIMERS_CONNECT_TIMEOUT = 3;

    private ScanArrayAdapter _scanArrayAdapter;

    private UpdateHandler _updateHandler = null;
    private ProgressDialog _progressDialog = null;
    private WriteTimersTask _writeTimersTask = null;

    /**
     * True while this tab is selected. HandleMessage reads it to decide whether to restart
     * scanning after a connect result.
     */
    private boolean _isSelect = false;

    /**
     * Constructor.
     */
    public ManageFragment() {
        super();
    }

    /**
     * Make new instance.
     *
     * @return instance
     */
    public static ManageFragment newInstance() {
        // The fragment is created once, with an empty argument Bundle, and later calls return that
        // same object.
        if (_manageFragment == null) {
            _manageFragment = new ManageFragment();
            Bundle args = new Bundle();
            _manageFragment.setArguments(args);
        }
        return _manageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.getInstance().write(LOG_TAG + "onCreateView");

        // BleManagerクラスにManageFragmentのコールバックを設定
        BleManager.getInstance().setCallbackManage(new InterfaceCallbacksBle());

        // The layout is inflated only on the first call and then kept in _viewContent, so later
        // calls return the existing view. The BleManager callback registered just above is
        // replaced with a new instance on every call.
        if (_viewContent == null) {
            // Inflate the layout for this fragment
            _viewContent = inflater.inflate(R.layout.fragment_manage, container, false);
        }

        // Later methods use these fields instead of calling getActivity and getContext, so they
        // are refreshed here and again in onStart.
        _activity = getActivity();
        _context = getContext();

        return _viewContent;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogManager.getInstance().write(LOG_TAG + "onStart()");

        // onAttach()の後に呼び出される
        _activity = getActivity();
        _context = getContext();

        // シリアライズ情報をSQLデータから読み込む
        DataManager.getInstance().readRegisteredInfoFromSql();

        // リスナークラスの設定
        Button button = (Button) _activity.findViewById(R.id.manage_button_set);
        // Views are looked up through the activity, not through _viewContent. The fragment layout
        // must therefore already be part of the activity's view hierarchy when onStart runs.
        button.setOnClickListener(_mOnClickListener_SetButton);
        LinearLayout linearLayout = (LinearLayout) _activity.findViewById(R.id.linearlayout_device_uuid);
        linearLayout.setOnClickListener(_mOnClickListener_ShowDeviceUuid);

        // MakeWriteTimersList passes these values unchanged to the WriteTimersTask constructor.
        _WRITE_TIMERS_CONNECT_TIMEOUT = _context.getResources().getInteger(R.integer.default_timer_connect_timeout);
        _WRITE_TIMERS_TIMEOUT = _context.getResources().getInteger(R.integer.default_timer_write_timeout);

        // シリアライズ情報をSQLデータから読み込む
        DataManager.getInstance().readRegisteredInfoFromSql();
        // リストビューを作成
        MakeListview();
    }

    @Override
    public void onResume() {
        LogManager.getInstance().write(LOG_TAG + "onResume()");

        super.onResume();

        // メッセージハンドラーの作成
        LogManager.getInstance().write(LOG_TAG + "onResume()");
        // The handler is created here on the main thread, so queued messages are handled on that
        // thread. Each resume creates a fresh handler, and onStop sets it to null.
        _updateHandler = new UpdateHandler(this);
    }

    /**
     * onSelected Method.
     */
    public void onSelected() {
        LogManager.getInstance().write(LOG_TAG + "onSelected()" + _context);
        // When _context is null the fragment has not been set up yet, so nothing happens and
        // _isSelect stays unchanged.
        if (_context != null) {
            _isSelect = true;

            DataManager.getInstance().readRegisteredInfoFromSql();
            // リストビューを作成
            MakeListview();

            // Scan results come back through InterfaceCallbacksBle.onScanUpdateArrayList, which
            // posts a SCAN_UPDATE message.
            BleManager.getInstance().startScan();
        }
    }

    /**
     * onNotSelected Method.
     */
    public void onNotSelected() {
        LogManager.getInstance().write(LOG_TAG + "onNotSelected()" + _context);
        if (_context != null) {
            // The steps run in this order: close the dialog, persist the list, stop scanning, then
            // stop any running timer write. onCancelAll is called on the task before
            // AsyncTask.cancel(true), which may also interrupt the task's thread.
            _isSelect = false;

            // プログレスダイアログを削除
            ShowProgressDialog(false, null);

            // シリアライズ情報をSQLデータに書き出す
            DataManager.getInstance().writeRegisteredInfoToSql();

            // スキャンを停止する
            BleManager.getInstance().stopScan();

            // WriteTimersTaskを終了させる
            if (_writeTimersTask != null) {
                LogManager.getInstance().write(LOG_TAG + "_writeTimersTask.cancel");
                _writeTimersTask.onCancelAll();
                _writeTimersTask.cancel(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogManager.getInstance().write(LOG_TAG + "onStop()");

        // Once the handler is null, MakeHandleMessage, updateConnectResult and the write-task
        // callbacks discard their updates until the next onResume.
        _updateHandler = null;
    }


    /**
     * disconnect Method.
     */
    public void disconnect() {
        // Only posts a list-redraw request. Nothing happens before _context is set or while the
        // handler is null.
        if (_context != null) {
            MakeHandleMessage(BUNDLE_HANDLER_CALLBACK_ADAPTER_UPDATE);
        }
    }

    /**
     * updateConnectResult Method.
     * @param serial long
     * @param result boolean
     */
    public void updateConnectResult(long serial, boolean result) {
        LogManager.getInstance().write(LOG_TAG + "updateConnectResult : " + _updateHandler);

        // Posts the connect result so that HandleMessage runs UpdateResult and restarts scanning
        // if this tab is selected. When the handler is null the result is dropped.
        if (_updateHandler != null) {
            Message message = _updateHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putString(BUNDLE_HANDLER_CALLBACK, BUNDLE_HANDLER_CALLBACK_UPDATE_VIEW);
            data.putLong(BUNDLE_HANDLER_SERIAL, serial);
            data.putBoolean(BUNDLE_HANDLER_RESULT, result);
            message.setData(data);
            _updateHandler.sendMessage(message);
        }
    }


    /*
     * Listener Class implements.
     */
    /**
     * InterfaceCallbacksBle Class.
     */
    private class InterfaceCallbacksBle implements BleManager.InterfaceCallbacks {
        /**
         * BleManager gets this callback in onCreateView. Only disconnects and scan-list changes
         * are forwarded, each as a handler message; connect and notify events are ignored.
         */
        @Override
        public void onConnect(long serialId) {

        }

        @Override
        public void onDisconnect(long serialId) {
            LogManager.getInstance().write(LOG_TAG + "onDisconnect");
            MakeHandleMessage(BUNDLE_HANDLER_CALLBACK_ADAPTER_UPDATE);
        }

        @Override
        public void onNotify(long serialId, UUID characteristicUuid, boolean isChanged) {

        }

        @Override
        public void onScanUpdateArrayList() {
            LogManager.getInstance().write(LOG_TAG + "onScanUpdateArrayList");
            MakeHandleMessage(BUNDLE_HANDLER_CALLBACK_SCAN_UPDATE);
        }
    }


    /** リスナークラスの実装 */
    /**
     * Set Timer クリックリスナー.
     */
    private final View.OnClickListener _mOnClickListener_SetButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_SetButton");
            MakeWriteTimersList();
        }
    };

    /**
     * Device UUID表示ボタンクリックリスナー.
     */
    private final View.OnClickListener _mOnClickListener_ShowDeviceUuid = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_ShowDeviceUuid");
            ShowDeviceUuid();
        }
    };


    /**
     * Update Hanlder Class.
     */
    private static class UpdateHandler extends Handler {
        /**
         * The reference is weak so a queued message does not keep the fragment alive. Once the
         * fragment has been collected, incoming messages are ignored.
         */
        private final WeakReference<ManageFragment> _weakReferenceFragment;

        /**
         * Constructor.
         *
         * @param fragment ManageFragment
         */
        UpdateHandler(ManageFragment fragment) {
            _weakReferenceFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            ManageFragment fragment = _weakReferenceFragment.get();
            if (fragment != null) {
                fragment.HandleMessage(inputMessage);
            }
        }
    }


    /**
     * Adapterからのコールバック
     */
    private class InterfaceCallbacksScanArrayAdapter implements ScanArrayAdapter.InterfaceCallbacks {

        /**
         * MakeListview attaches this callback to each new ScanArrayAdapter. Every method here
         * works on the shared registered list from DataManager.
         */
        @Override
        public void onUpdateAdapter() {
            MakeHandleMessage(BUNDLE_HANDLER_CALLBACK_ADAPTER_UPDATE);
        }

        @Override
        public void onDeleteItem(int position) {
            LogManager.getInstance().write(LOG_TAG + "InterfaceCallbacksConnect:onDeleteItem");
            DeleteAdmin(position);
        }

        @Override
        public void onConnect() {
            LogManager.getInstance().write(LOG_TAG + "InterfaceCallbacksConnect:onConnect");

            // スキャン停止
            BleManager.getInstance().stopScan();

            // 選択状態の解除
            ArrayList<RegisteredInfo> values = DataManager.getInstance().getArrayRegisteredInfo();
            // Every check mark is cleared before the connection is handed to the host, so a later
            // Set press starts with nothing selected.
            for (RegisteredInfo info : values) {
                info.setCheck(false);
            }

            if (_tabFragmentCallback != null) {
                _tabFragmentCallback.onConnect();
            }

        }

        @Override
        public void onDisconnect() {
            LogManager.getInstance().write(LOG_TAG + "InterfaceCallbacksConnect:onDisconnect");

            // 選択状態の解除
            ArrayList<RegisteredInfo> values = DataManager.getInstance().getArrayRegisteredInfo();
            // Unchecks all entries, resets the selected diffuser with selectDiffuserInfo(0) and
            // restores the default status-bar name. DeleteAdmin performs the same reset when the
            // selected diffuser is deleted.
            for (RegisteredInfo info : values) {
                info.setCheck(false);
            }

            // 選択済みのデータを初期化
            DataManager.getInstance().selectDiffuserInfo(0);
            // ステータスバーの表示を初期化
            UpdateStatusView updateStatusView = new UpdateStatusView();
            updateStatusView.defaultConnectName(_activity, _context);
            if (_tabFragmentCallback != null) {
                _tabFragmentCallback.onDisconnect();
            }
        }
    }

    /**
     * Show a progress dialog.
     *
     * @param isShow  boolean
     * @param message String
     */
    private void ShowProgressDialog(boolean isShow, final String message) {
        LogManager.getInstance().write(LOG_TAG + "ShowProgressDialog :" + String.valueOf(isShow));
        // Before a new dialog is shown, any host message is cancelled and a dialog that is still
        // showing is dismissed. A dialog that exists but is not showing is simply replaced.
        if (isShow) {
            if (_tabFragmentCallback != null) {
                _tabFragmentCallback.cancelMessage();
            }

            if (_progressDialog != null) {
                if (_progressDialog.isShowing()) {
                    _progressDialog.dismiss();
                    _progressDialog = null;
                }
            }

            // Any exception while building or showing the dialog is logged and swallowed, and the
            // dialog stays unshown.
            try {
                _progressDialog = new ProgressDialog(getActivity());
                if (_progressDialog != null) {
                    _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    _progressDialog.setMessage(message);
                    // Back press and outside touches do not close the dialog. Its Cancel button
                    // asks a running WriteTimersTask to stop through onCancelAll before it cancels
                    // the dialog.
                    _progressDialog.setCancelable(false);
                    _progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, _context.getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogManager.getInstance().write(LOG_TAG + "Cancel");
                            if (_writeTimersTask != null) {
                                _writeTimersTask.onCancelAll();
                            }
                            dialog.cancel();
                        }
                    });
                    _progressDialog.show();
                }
            } catch (Exception e) {
                LogManager.getInstance().write(LOG_TAG + "ShowProgressDialog :" + e.toString());
            }
        } else {
            // Hiding only acts on a dialog that is currently showing. A dialog that exists but is
            // not showing keeps its reference.
            if (_progressDialog != null) {
                if (_progressDialog.isShowing()) {
                    _progressDialog.dismiss();
                    _progressDialog = null;
                }
            }
        }
    }

    /**
     * Update the scan listview.
     */
    private void UpdateScanListview() {
        LogManager.getInstance().write(LOG_TAG + "UpdateScanListview()");
        // Nothing happens until MakeListview has created the adapter. After that, every registered
        // entry is offered to the adapter through tryAdd, followed by one redraw.
        if (_scanArrayAdapter != null) {
            for (RegisteredInfo updateInfo : DataManager.getInstance().getArrayRegisteredInfo()) {
                _scanArrayAdapter.tryAdd(updateInfo);
            }
            _scanArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 管理者削除
     */
    private void DeleteAdmin(int position) {
        LogManager.getInstance().write(LOG_TAG + "DeleteAdmin");
        ArrayList<RegisteredInfo> arrayRegisteredInfo = DataManager.getInstance().getArrayRegisteredInfo();
        if (arrayRegisteredInfo != null) {
            // Positions at or beyond the list size are ignored. For example, position 3 on a
            // three-entry list does nothing.
            if (position < arrayRegisteredInfo.size()) {
                RegisteredInfo delInfo = arrayRegisteredInfo.get(position);
                DataManager.getInstance().removeSerialScan(delInfo.getSerial());
                _scanArrayAdapter.notifyDataSetChanged();
                // If the deleted serial is the selected diffuser's serial, the status bar falls
                // back to its default name and the selection is reset with selectDiffuserInfo(0).
                if (DataManager.getInstance().getDiffuserInfo().getSerial() == delInfo.getSerial()) {
                    UpdateStatusView updateStatusView = new UpdateStatusView();
                    updateStatusView.defaultConnectName(_activity, _context);
                    DataManager.getInstance().selectDiffuserInfo(0);
                }
                // The deletion is written to SQL at once instead of waiting for onNotSelected.
                DataManager.getInstance().writeRegisteredInfoToSql();
            }
        }
    }

    /**
     * UpdateResult Method.
     * @param serial long
     * @param result boolean
     * @param isInitial boolean
     */
    private void UpdateResult(long serial, boolean result, boolean isInitial) {
        LogManager.getInstance().write(LOG_TAG + "UpdateResult:" + String.valueOf(result));

        // When isInitial is true, the stored diffuser info is replaced with a new RegisteredInfo
        // whose serial is 0. Both callers in this class pass false, and serial is not used here.
        if (isInitial) {
            RegisteredInfo initInfo = new RegisteredInfo();
            initInfo.setSerial(0l);
            DataManager.getInstance().updateDiffuserInfo(initInfo);
        }

        // Redraws through the adapter if it exists. Otherwise it builds the whole list with
        // MakeListview.
        if (_scanArrayAdapter != null) {
            _scanArrayAdapter.notifyDataSetChanged();
        } else {
            MakeListview();
        }
    }

    /**
     * WriteTimersTaskCallbacks Interface.
     */
    private final WriteTimersTask.WriteTimersTaskCallbacks _writeTimerTaskCallbacks = new WriteTimersTask.WriteTimersTaskCallbacks() {
        @Override
        public void postExecute(boolean result) {
            LogManager.getInstance().write(LOG_TAG + "postExecute");
            // The field is cleared first, so Cancel and onNotSelected no longer reach this task
            // and a new write can be started.
            _writeTimersTask = null;

            // Scanning, stopped in MakeWriteTimersList, resumes here, and the window is allowed to
            // sleep again. A failure while changing the sleep state is logged and ignored.
            BleManager.getInstance().startScan();

            // スリープ可能な状態に戻す
            SleepStatus status = new SleepStatus();
            if (status != null) {
                try {
                    status.setSleepStatus(_activity.getWindow(), true);
                } catch (Exception e) {
                    LogManager.getInstance().write(LOG_TAG + "postExecute" + e.toString());
                }
            }

            // 1秒待機
            Wait(1000);

            // シリアライズ情報をSQLデータから読み込む
            DataManager.getInstance().readRegisteredInfoFromSql();
            // After a one-second wait and a reload from SQL, a diffuser that is still selected is
            // reported to the host through onConnect. Then the progress dialog is closed.
            if (DataManager.getInstance().getDiffuserInfo().selected()) {
                if (_tabFragmentCallback != null) {
                    _tabFragmentCallback.onConnect();
                }
            }

            ShowProgressDialog(false, null);
        }

        @Override
        public void onWriteStart(RegisteredInfo registeredInfo) {

            LogManager.getInstance().write(LOG_TAG + "onWriteStart");
            // The field is copied into a local variable so that onStop setting _updateHandler to
            // null cannot happen between the null check and sendMessage.
            UpdateHandler handler = _updateHandler;
            if (handler != null) {
                Message message = handler.obtainMessage();
                Bundle data = new Bundle();
                data.putString(BUNDLE_HANDLER_CALLBACK, BUNDLE_HANDLER_CALLBACK_START_TIMER_WRITE);
                // The diffuser's display name is carried to the START_TIMER_WRITE case, which puts
                // it in the progress dialog text.
                data.putString(BUNDLE_HANDLER_NAME, registeredInfo.getShowString());
                message.setData(data);
                handler.sendMessage(message);
            }
        }

        @Override
        public void onWriteResult(RegisteredInfo registeredInfo, boolean result) {

            LogManager.getInstance().write(LOG_TAG + "onWriteResult:" + String.valueOf(result));
            // The RESULT_TIMER_WRITE case closes the dialog, calls setScanToAppDate for the serial
            // when result is true, and then redraws the list.
            UpdateHandler handler = _updateHandler;
            if (handler != null) {
                Message message = handler.obtainMessage();
                Bundle data = new Bundle();
                data.putString(BUNDLE_HANDLER_CALLBACK, BUNDLE_HANDLER_CALLBACK_RESULT_TIMER_WRITE);
                data.putLong(BUNDLE_HANDLER_SERIAL, registeredInfo.getSerial());
                data.putBoolean(BUNDLE_HANDLER_RESULT, result);
                message.setData(data);
                handler.sendMessage(message);
            }
        }

        /**
         * Wait Method.
         * @param wait Waiting time ms
         */
        private void Wait(long wait) {
            try {
                // An interrupt ends the wait early and is otherwise ignored.
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
    };

    /**
     * リストビュー作成処理
     */
    private void MakeListview() {
        LogManager.getInstance().write(LOG_TAG + "MakesScanListview :");
        // If the fields are still null, it falls back to getContext and getActivity. The list is
        // built only when both of them and DataManager's registered list are non-null.
        if (_context == null) {
            _context = getContext();
            LogManager.getInstance().write(LOG_TAG + "MakesScanListview _context:" + _context);
        }
        if (_activity == null) {
            _activity = getActivity();
            LogManager.getInstance().write(LOG_TAG + "MakesScanListview _activity:" + _activity);
        }
        if (DataManager.getInstance().getArrayRegisteredInfo() != null && _context != null && _activity != null) {
            // 接続候補のリストビュー
            _scanArrayAdapter = new ScanArrayAdapter(_activity, _context, DataManager.getInstance().getArrayRegisteredInfo());
            _scanArrayAdapter.setCallbackScanArrayAdapter(new ManageFragment.InterfaceCallbacksScanArrayAdapter());
            ListView listViewDiffuser = (ListView) _activity.findViewById(R.id.diffuser_listview);
            if (listViewDiffuser != null) {
                listViewDiffuser.setAdapter(_scanArrayAdapter);
            }
        }
    }

    /**
     * チェックされたディフューザーにタイマーを書き込む.
     */
    private void MakeWriteTimersList() {
        LogManager.getInstance().write(LOG_TAG + "MakeWriteTimersList");
        ArrayList<RegisteredInfo> arrayConnectList = new ArrayList<>();
        // Every entry ends up unchecked. Checked entries are also marked as not matching their
        // timer and collected. For example, with A checked, B unchecked and C checked, the task
        // receives [A, C] and all three entries are left unchecked.
        for (RegisteredInfo info : DataManager.getInstance().getArrayRegisteredInfo()) {
            if (info.isCheck()) {
                info.setTimerMatch(false);
                arrayConnectList.add(info);
            }
            info.setCheck(false);
        }

        _scanArrayAdapter.notifyDataSetChanged();
        // The cleared check marks are saved to SQL whether or not a write starts.
        DataManager.getInstance().writeRegisteredInfoToSql();

        if (arrayConnectList.size() > 0) {
            // スキャン停止
            BleManager.getInstance().stopScan();

            // 選択中のディフューザーの接続シリアルをSQLに保存
            if (DataManager.getInstance().getDiffuserInfo().selected()) {
                DataManager.getInstance().writeConnectSerialToSql();
            }

            // タイマーの送信が完了するまで、スリープできないようにする
            SleepStatus status = new SleepStatus();
            // Sleep is turned back on in postExecute once the task finishes.
            status.setSleepStatus(_activity.getWindow(), false);

            _writeTimersTask = new WriteTimersTask(_writeTimerTaskCallbacks, arrayConnectList, _WRITE_TIMERS_CONNECT_TIMEOUT, _WRITE_TIMERS_TIMEOUT);
            // The thread-pool executor runs this task without waiting behind other AsyncTasks on
            // the default serial executor.
            _writeTimersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            _writeTimersTask = null;
            // With nothing checked, no task is created, and the host shows the cant-find-diffuser
            // string as the message title.
            if (_tabFragmentCallback != null) {
                _tabFragmentCallback.showMessage(_context.getString(R.string.ble_message_cant_find_diffuser), null);
            }
        }

    }

    /**
     * Show the device UUID dialog.
     */
    private void ShowDeviceUuid() {
        LogManager.getInstance().write(LOG_TAG + "ShowDeviceUuid");
        // Shows the app UUID from DataManager's AppInfo. The OK button has no listener and only
        // closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
        dialog.setTitle(_context.getString(R.string.device_uuid_dialog_title));
        dialog.setMessage(DataManager.getInstance().getAppInfo().getUuid());
        dialog.setPositiveButton(_context.getString(R.string.string_ok), null);
        dialog.show();
    }

    /**
     * Make handle message.
     *
     * @param callbackString String
     */
    private void MakeHandleMessage(String callbackString) {
        LogManager.getInstance().write(LOG_TAG + "MakeHandleMessage:" + callbackString);

        // The message carries only the callback key. When the handler is null, that is before
        // onResume or after onStop, nothing is sent.
        UpdateHandler handler = _updateHandler;
        if (handler != null) {
            Message message = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString(BUNDLE_HANDLER_CALLBACK, callbackString);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    /**
     * Handle the message queue.
     *
     * @param inputMessage Message
     */
    private void HandleMessage(Message inputMessage) {

        Bundle data = inputMessage.getData();
        // Messages with no callback key, or with a key that no case matches, are ignored.
        String callback = data.getString(BUNDLE_HANDLER_CALLBACK);

        LogManager.getInstance().write(LOG_TAG + "HandleMessage:" + callback);
        if (callback != null) {
            switch (callback) {
                case BUNDLE_HANDLER_CALLBACK_SCAN_UPDATE:
                    UpdateScanListview();
                    break;
                case BUNDLE_HANDLER_CALLBACK_ADAPTER_UPDATE:
                    if (_scanArrayAdapter != null) {
                        _scanArrayAdapter.notifyDataSetChanged();
                    }
                    break;
                case BUNDLE_HANDLER_CALLBACK_UPDATE_VIEW:
                    // Bundle returns 0 and false for missing keys, so an incomplete message is
                    // handled as serial 0 with a failed result.
                    long serialUpdate = data.getLong(BUNDLE_HANDLER_SERIAL);
                    boolean resultUpdate = data.getBoolean(BUNDLE_HANDLER_RESULT);
                    UpdateResult(serialUpdate, resultUpdate, false);
                    if (_isSelect) {
                        LogManager.getInstance().write(LOG_TAG + "BUNDLE_HANDLER_CALLBACK_UPDATE_VIEW.startScan:" + String.valueOf(resultUpdate));
                        BleManager.getInstance().startScan();
                    }
                    break;
                case BUNDLE_HANDLER_CALLBACK_START_TIMER_WRITE:
                    String nameStart = data.getString(BUNDLE_HANDLER_NAME);
                    // The dialog text is the setting label and the diffuser name, each on its own
                    // line.
                    ShowProgressDialog(true, _context.getString(R.string.ble_setting) + "\n" + nameStart);
                    break;
                case BUNDLE_HANDLER_CALLBACK_RESULT_TIMER_WRITE:
                    // The dialog closes after each diffuser's result, and the next onWriteStart
                    // opens a new dialog for the next diffuser.
                    ShowProgressDialog(false, null);
                    long serialResult = data.getLong(BUNDLE_HANDLER_SERIAL);
                    boolean resultWrite = data.getBoolean(BUNDLE_HANDLER_RESULT);
                    if (resultWrite) {
                        DataManager.getInstance().setScanToAppDate(serialResult);
                    }
                    UpdateResult(serialResult, resultWrite, false);
                    break;
                default:
                    break;
            }
        }
    }
}
