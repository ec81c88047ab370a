/*
 * Shows the diffuser's timer list, which is loaded from the local SQL store through DataManager,
 * and lets the user edit entries in a dialog and read or write the whole list over BLE through
 * BleManager. The Get and Set buttons start ReadTimers or WriteTimers, which record the phase in
 * _timerStatus, show progress and issue the request. A failed result records Read_Fail or
 * Write_Fail, asks the host to reconnect through _tabFragmentCallback.onConnect and bumps
 * _retryCnt. The host's later connect(true) call reissues the same request while the retry limit
 * allows. The host calls disconnect() when the link drops mid-operation, and that call changes how
 * the pending result callback finishes.
 */
package jp.fensaria.diffuser.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.ble.BleManager;
import jp.fensaria.diffuser.ble.request.BleRequest;
import jp.fensaria.diffuser.ble.request.BleRequestCallback;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.DiffuserInfo;
import jp.fensaria.diffuser.model.EngineOutputInfo;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.util.LogManager;
import jp.fensaria.diffuser.view.adapter.TimerArrayAdapter;
import jp.fensaria.diffuser.view.dialog.EngineOutputDialogFragment;
import jp.fensaria.diffuser.view.dialog.TimerDialogFragment;
import jp.fensaria.diffuser.view.util.UpdateStatusView;

/**
 * タイマーを設定する画面を表示する
 *
 */
public class TimerFragment extends TabFragment {
    /**
     * Prefix put in front of every log line this class writes.
     */
    private final String LOG_TAG = "TimerFragment :";

    /**
     * Holds the single instance; newInstance creates it on the first call and returns the same
     * object after that.
     */
    private static TimerFragment _timerFragment;

    /**
     * The list behind the list view; MakeListView assigns it together with the adapter, and row
     * edits go through set() on it followed by notifyDataSetChanged.
     */
    private ArrayList<TimerInfo> _arrayTimerInfo;
    private TimerArrayAdapter _timerArrayAdapter;

    /**
     * Status変数 タイマーのBLEの状態を管理する
     */
    private enum Status {Init, Disconnect, Read, Read_Fail, Write, Write_Fail}

    /**
     * Retry limit for failed BLE reads and writes; onStart overwrites it from DataManager, so 3
     * only applies before the first start.
     */
    private int _ERROR_RETRY_MAX = 3;

    // Handler変数
    private UpdateHandler _updateHandler = null;
    /**
     * Bundle key for the string carried in messages posted to _updateHandler.
     */
    private static final String BUNDLE_HANDLER_CALLBACK = "handler_callback";

    /**
     * Current BLE phase; connect, disconnect and both result callbacks read it to decide between
     * retrying, reporting or resetting.
     */
    private Status _timerStatus = Status.Init;

    /**
     * Failed attempts so far; reset to 0 on success, on giving up, on a data-length error and
     * after a disconnect.
     */
    private int _retryCnt = 0;

    /**
     * Whether this fragment has asked the host to show progress, so that show and hide requests
     * are only forwarded when the state actually changes.
     */
    private boolean _isProgressShown = false;

    /**
     * Lazily creates the shared fragment with an empty arguments bundle; later calls return it
     * unchanged.
     */
    public static TimerFragment newInstance() {
        if (_timerFragment == null) {
            _timerFragment = new TimerFragment();
            Bundle bundle = new Bundle();
            _timerFragment.setArguments(bundle);
        }
        return _timerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.getInstance().write(LOG_TAG + "onCreateView");

        // Registers a fresh BLE callback object on every view creation; its handlers are all
        // empty.
        BleManager.getInstance().setCallbackTimer(new InterfaceCallbacksBle());

        // Inflates only once and returns the same view on later calls.
        if (_viewContent == null) {
            _viewContent = inflater.inflate(R.layout.fragment_timer, container, false);
        }

        return _viewContent;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogManager.getInstance().write(LOG_TAG + "onStart()");
        // A non-null _context is what onSelected, onNotSelected, connect and disconnect use to
        // tell that onStart has run.
        _activity = getActivity();
        _context = getContext();
        // Created in onStart, which runs on the main thread, so messages are handled on the main
        // looper.
        _updateHandler = new UpdateHandler(this);

        // Get ボタンにリスナーをセットします
        Button button = (Button) _activity.findViewById(R.id.button_get_timer);
        button.setOnClickListener(_mOnClickListener_GetButton);

        // Set ボタンにリスナーをセットします
        Button buttonSet = (Button) _activity.findViewById(R.id.button_set_timer);
        buttonSet.setOnClickListener(_mOnClickListener_SetButton);

        // 詳細設定 ボタンにリスナーをセットします
        Button buttonAdvanced = (Button) _activity.findViewById(R.id.button_advanced_setting);
        buttonAdvanced.setOnClickListener(_mViewOnItemClickListener_AdvancedButton);

        // The retry limit is re-read on each start, so a changed setting applies the next time the
        // tab starts.
        _ERROR_RETRY_MAX = DataManager.getInstance().getRetryTimes();

        //リストビューを生成する
        MakeListView();

        SetTimerUpdateText();

        // Clears the flag so the next ShowProgressDialog(true, ...) call is forwarded to the host.
        _isProgressShown = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        LogManager.getInstance().write(LOG_TAG + "onStop()");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogManager.getInstance().write(LOG_TAG + "onResume()");
    }


    /**
     * Tab became visible: reloads the list from SQL and sets the status to Init, so a pending
     * Read_Fail or Write_Fail no longer triggers a retry. Does nothing before onStart.
     */
    public void onSelected() {
        LogManager.getInstance().write(LOG_TAG + "onSelected()");

        if (_context != null) {

            //リストビューを生成する
            MakeListView();

            SetTimerUpdateText();

            _timerStatus = Status.Init;
        }
    }

    /**
     * Tab hidden: setting the status to Init stops any later connect(true) from retrying, and the
     * progress dialog is hidden.
     */
    public void onNotSelected() {
        LogManager.getInstance().write(LOG_TAG + "onNotSelected()");
        if (_context != null) {
            if (_timerStatus != null) {
                _timerStatus = Status.Init;
            }

            //プログレス表示
            ShowProgressDialog(false, null);
        }


    }

    /**
     * Called by the host with the outcome of a reconnection. Only a successful reconnect after a
     * Read_Fail or Write_Fail retries; every other status just ends at Init.
     */
    public void connect(boolean isSuccess) {

        LogManager.getInstance().write(LOG_TAG + "connect:" + String.valueOf(isSuccess));

        if (_context != null) {
            if (isSuccess) {
                // OKのとき
                LogManager.getInstance().write(LOG_TAG + "connect:Success");
                // Reset before a retry, which sets its own Read or Write state.
                Status status = _timerStatus;
                _timerStatus = Status.Init;
                if (status == Status.Write_Fail) {
                    //write command 前提下記
                    if (_retryCnt <= _ERROR_RETRY_MAX) {
                        LogManager.getInstance().write(LOG_TAG + "connect:Success-writeTimers");
                        //接続成功時に再トライ
                        WriteTimers();
                    }
                } else if (status == Status.Read_Fail) {
                    //read command 前提下記
                    if (_retryCnt <= _ERROR_RETRY_MAX) {
                        //接続成功時に再トライ
                        LogManager.getInstance().write(LOG_TAG + "connect:Success-readTimers");
                        ReadTimers();
                    }
                }
            }
        }
    }

    /**
     * Link lost while an operation was in flight: reports the failure now and sets Disconnect. The
     * failing result callback then resets the count instead of retrying, unless the count is
     * already past the limit.
     */
    public void disconnect() {
        if (_context != null) {
            LogManager.getInstance().write(LOG_TAG + "disconnect");

            if (_timerStatus == Status.Write) {
                // 書き込み失敗メッセージ
                ShowWriteFailMessage();

                //プログレス表示
                ShowProgressDialog(false, null);

                _timerStatus = Status.Disconnect;
            }
            else if (_timerStatus == Status.Read) {
                // 読み込み失敗メッセージ
                // プログレスとメッセージ
                ShowReadFailMessage();

                //プログレス表示
                ShowProgressDialog(false, null);

                _timerStatus = Status.Disconnect;
            }
        }
    }


    /**
     * 取得ボタン押下イベント
     */
    private final View.OnClickListener _mOnClickListener_GetButton = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_GetButton");

            //接続状態でないと処理しない
            DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();
            // Ignored unless a diffuser is selected.
            if (diffuserInfo.selected()) {
                ReadTimers();
            }
        }
    };

    /**
     * 設定ボタン押下イベント
     */
    private final View.OnClickListener _mOnClickListener_SetButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_SetButton");

            //接続状態でないと処理しない
            DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();
            // Ignored unless a diffuser is selected.
            if (diffuserInfo.selected()) {
                WriteTimers();
            }
        }
    };

    /**
     * 詳細設定ボタン押下イベント
     */
    private final View.OnClickListener _mViewOnItemClickListener_AdvancedButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mViewOnItemClickListener_AdvancedSetting");
            //エンジン設定ダイアログを表示する
            ShowEngineOutputDialog();
        }
    };


    /**
     * タイマーリストビューアイテムクリック
     */
    private final AdapterView.OnItemClickListener _mViewOnItemClickListener_TimerListview = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            LogManager.getInstance().write(LOG_TAG + "_mViewOnItemClickListener_TimerListview:" + String.valueOf(position));
            // The position indexes _arrayTimerInfo directly, so that list must be the one the
            // adapter is showing.
            TimerInfo timerInfoTmp = _arrayTimerInfo.get(position);
            ShowTimerDialog(position, timerInfoTmp);
        }
    };

    /**
     * タイマーリストをListViewに生成する
     */
    private void MakeListView() {
        // Reads the stored timers again and builds a new adapter each time; the adapter and
        // listener are attached only if the list view is present.
        LogManager.getInstance().write(LOG_TAG + "MakeListView");

        //リストビューを生成する
        _arrayTimerInfo = DataManager.getInstance().readTimerFromSql();
        _timerArrayAdapter = new TimerArrayAdapter(_context, _arrayTimerInfo);
        ListView listViewTimer = (ListView) _activity.findViewById(R.id.timer_listview);
        if (listViewTimer != null) {
            listViewTimer.setAdapter(_timerArrayAdapter);
            listViewTimer.setOnItemClickListener(_mViewOnItemClickListener_TimerListview);
        }
    }

    /**
     * タイマーリストアイテム更新
     *
     * @param position
     * @param timerInfo
     */
    private void UpdateListviewItem(int position, TimerInfo timerInfo) {
        LogManager.getInstance().write(LOG_TAG + "UpdateListviewItem");
        // The position is the one ShowTimerDialog passed to the dialog, which hands it back in its
        // result.
        _arrayTimerInfo.set(position, timerInfo);
        _timerArrayAdapter.notifyDataSetChanged();
    }

    /**
     * タイマーリストをBLEで読み込みした結果で更新
     */
    private void UpdateListview() {
        // Merges the timers read from the device with the names stored locally. Entries are
        // matched by index, so each device entry takes the name of the SQL entry at the same
        // position. If the SQL list is shorter, get(cnt) throws.
        LogManager.getInstance().write(LOG_TAG + "UpdateListview");

        ArrayList<TimerInfo> arrayTimerInfo = DataManager.getInstance().getDiffuserInfo().getTimerInfos();

        ArrayList<TimerInfo> arrayTimerInfoSql = DataManager.getInstance().readTimerFromSql();

        // When MakeListView has never run, _arrayTimerInfo stays null and only the device list
        // gets the names.
        if (_arrayTimerInfo != null) {
            _arrayTimerInfo = DataManager.getInstance().readTimerFromSql();
        }

        for (int cnt = 0; cnt < arrayTimerInfo.size(); cnt++) {
            arrayTimerInfo.get(cnt).setName(arrayTimerInfoSql.get(cnt).getName());
            if (_arrayTimerInfo != null) {
                _arrayTimerInfo.set(cnt, arrayTimerInfo.get(cnt));
            }
        }

        if (_timerArrayAdapter != null) {
            _timerArrayAdapter.notifyDataSetChanged();
        }
    }


    /**
     * タイマー設定ダイアログ呼び出し
     *
     * @param position
     * @param timerInfo
     */
    private void ShowTimerDialog(int position, TimerInfo timerInfo) {

        LogManager.getInstance().write(LOG_TAG + "onStart");
        // The dialog returns its result through TimerFragmentCallbacks.onTimerDialogResult with
        // the same position.
        TimerDialogFragment dlgTimer = TimerDialogFragment.newInstance(position, timerInfo);
        dlgTimer.setCallbacks(new TimerFragmentCallbacks());

        if (dlgTimer != null) {
            dlgTimer.show(getFragmentManager(), "TimerDialog");
        }
    }

    /**
     * ディフーザーに書き込み
     */
    private void WriteTimers() {

        LogManager.getInstance().write(LOG_TAG + "WriteTimers");
        // The model is loaded with the current list and engine output before the BLE write is
        // issued.
        DataManager.getInstance().getDiffuserInfo().setTimerInfos(_arrayTimerInfo);
        DataManager.getInstance().setDiffuserToAppDate();

        //エンジン出力の値がすべて0の時はアプリ側のデフォルト値を入れておく
        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();
        if (diffuserInfo.getEngineOutputInfo().isAllZero()) {
            diffuserInfo.setEngineOutputInfo(DataManager.getInstance().getAppInfo().getEngineOutputInfo());
        }

        UpdateStatusView updateStatusView = new UpdateStatusView();
        // The status view shows a mismatch until a successful write switches it to Timer_Match and
        // then Connect.
        updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.Timer_MissMatch);
        // Set before the request, so a disconnect() during the write reports a write failure.
        _timerStatus = Status.Write;

        ShowProgressDialog(true, _context.getString(R.string.ble_setting));

        BleManager.getInstance().writeTimers(new BleRequestCallback() {
            @Override
            public void onDone(BleRequest request, boolean result) {

                LogManager.getInstance().write(LOG_TAG + "WriteTimers-result:" + String.valueOf(result));

                UpdateStatusView updateStatusView = new UpdateStatusView();
                UpdateStatusView.ConnectStatus status = UpdateStatusView.ConnectStatus.Timer_MissMatch;
                if (result) {
                    status = UpdateStatusView.ConnectStatus.Timer_Match;
                }

                updateStatusView.updateConnectStatus(_activity, status);

                //プログレスバー非表示
                ShowProgressDialog(false, null);

                // The branches are checked in order: success, retry limit exceeded, disconnected,
                // then retry. Example with a limit of 3: a failure arriving with the count at 4
                // shows the failure message and resets the count; with the count at 1 it sets
                // Write_Fail and raises the count to 2.
                if (result) {
                    // OKのとき
                    // メッセージ表示
                    ShowMessage(_context.getString(R.string.ble_write_ok), null);
                    _retryCnt = 0;
                    _timerStatus = Status.Init;
                    updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.Connect);

                    DataManager.getInstance().setAppDateToDiffuserDate();


                }
                else if (_retryCnt > _ERROR_RETRY_MAX) {
                    // NGだがリトライ回数を超えたとき

                    // 書き込み失敗メッセージ
                    ShowWriteFailMessage();
                    _retryCnt = 0;
                    _timerStatus = Status.Init;
                }
                else if (_timerStatus == Status.Disconnect) {
                    //切断後の処理
                    _retryCnt = 0;
                    _timerStatus = Status.Init;
                }
                else {
                    // Asks the host to reconnect; its later connect(true) call sees Write_Fail and
                    // calls WriteTimers again.
                    _timerStatus = Status.Write_Fail;
                    if (_tabFragmentCallback != null) {
                        _tabFragmentCallback.onConnect();
                    }
                    _retryCnt++;
                } // NGだがリトライ前に行う処理
            }
        });
    }

    /**
     * ディフーザーからデータを読み込んでリスト表示する
     */
    private void ReadTimers() {

        // Same shape as WriteTimers, plus a data-length error case that ends without retrying.
        LogManager.getInstance().write(LOG_TAG + "ReadTimers");

        UpdateStatusView updateStatusView = new UpdateStatusView();
        updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.Timer_MissMatch);

        //プログレスバー表示
        ShowProgressDialog(true, _context.getString(R.string.ble_getting));

        // Set after the progress dialog appears but before the request, so a disconnect() during
        // the read reports a read failure.
        _timerStatus = Status.Read;

        BleManager.getInstance().readTimers(new BleRequestCallback() {

            @Override
            public void onDone(BleRequest request, boolean result) {

                LogManager.getInstance().write(LOG_TAG + "ReadTimers-result:" + String.valueOf(result));

                UpdateStatusView updateStatusView = new UpdateStatusView();
                UpdateStatusView.ConnectStatus status = UpdateStatusView.ConnectStatus.Timer_MissMatch;
                if (result) {
                    //リストビューのデータを更新する (a failed read is neither merged nor stored)
                    UpdateListview();
                    status = UpdateStatusView.ConnectStatus.Timer_Match;

                    // On success the merged list is also stored in SQL with the same false flag
                    // used for name-only edits; edits confirmed with OK in the dialog pass true
                    // instead.
                    DataManager.getInstance().setAppDateToDiffuserDate();

                    DataManager.getInstance().writeTimerToSql(_arrayTimerInfo, false);
                }

                updateStatusView.updateConnectStatus(_activity, status);

                // The update-time text is refreshed whether or not the read succeeded.
                SetTimerUpdateText();

                //プログレスバー非表示
                ShowProgressDialog(false, null);

                if (result) {
                    // OKのとき
                    // プログレスとメッセージ
                    ShowMessage(_context.getString(R.string.ble_read_ok), null);
                    _retryCnt = 0;
                    _timerStatus = Status.Init;
                    updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.Connect);
                }
                else if (!result && getErrorState() == RESULT_ERROR_LENGTH) {
                    // diffuserのdataに異常があるとき
                    // メッセージ表示
                    ShowMessage(_context.getString(R.string.diffuser_ble_data_error), null);
                    _retryCnt = 0;
                    _timerStatus = Status.Init;
                    updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.Connect);
                }
                else if (_retryCnt > _ERROR_RETRY_MAX) {
                    // NGだがリトライ回数を超えたとき

                    // 読み込み失敗メッセージ
                    ShowReadFailMessage();
                    _retryCnt = 0;
                    _timerStatus = Status.Init;
                }
                else if (_timerStatus == Status.Disconnect) {
                    //切断後の処理
                    _retryCnt = 0;
                    _timerStatus = Status.Init;
                }
                else {
                    // Asks the host to reconnect; its connect(true) call sees Read_Fail and calls
                    // ReadTimers again.
                    _timerStatus = Status.Read_Fail;

                    if (_tabFragmentCallback != null) {
                        _tabFragmentCallback.onConnect();
                    }
                    _retryCnt++;
                } // NGだがリトライ前に行う処理
            }
        });
    }


    /**
     * プログレスダイアログ表示
     *
     * @param isShown
     * @param message
     */
    private void ShowProgressDialog(boolean isShown, String message) {

        // Only forwards real transitions: a second show request while progress is visible is
        // dropped along with its message, and a hide request when nothing is shown does nothing.
        // For example, disconnect() hiding progress after the result callback already hid it has
        // no effect.
        LogManager.getInstance().write(LOG_TAG + "ShowProgressDialog");

        if (_tabFragmentCallback != null) {

            if (isShown && !_isProgressShown) {
                _tabFragmentCallback.showProgressDialog(true, message);
                _isProgressShown = true;
            }
            else if (!isShown && _isProgressShown) {
                _tabFragmentCallback.showProgressDialog(false, null);
                _isProgressShown = false;
            }
        }
    }

    /**
     * メッセージ表示
     *
     * @param title
     * @param message
     */
    private void ShowMessage(String title, String message) {

        // Dropped without a message when no host callback is set.
        if (_tabFragmentCallback != null) {
            _tabFragmentCallback.showMessage(title, message);
        }
    }

    /**
     * 読み込み失敗メッセージ
     */
    private void ShowReadFailMessage() {

        // Uses the connection-failure text as the message body.
        if (_tabFragmentCallback != null) {
            _tabFragmentCallback.showMessage(_context.getString(R.string.ble_read_fail), _context.getString(R.string.ble_connect_fail));
        }
    }

    /**
     * 書き込み失敗メッセージ
     */
    private void ShowWriteFailMessage() {

        // Uses the same connection-failure body as the read failure.
        if (_tabFragmentCallback != null) {
            _tabFragmentCallback.showMessage(
                    _context.getString(R.string.ble_write_fail),
                    _context.getString(R.string.ble_connect_fail));
        }
    }


    /**
     * エンジン設定ダイアログ呼び出し
     */
    private void ShowEngineOutputDialog() {

        LogManager.getInstance().write(LOG_TAG + "onStart");
        // The dialog opens with the model's current engine output, and the result comes back
        // through EngineOutputDialogFragmentCallbacks.
        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

        EngineOutputDialogFragment dlgEngineOutput = EngineOutputDialogFragment.newInstance(diffuserInfo.getEngineOutputInfo());
        dlgEngineOutput.setCallbacks(new EngineOutputDialogFragmentCallbacks());
        dlgEngineOutput.show(getFragmentManager(), "EngineOutputDialog");

    }

    /**
     * タイマーの更新時間を表示する
     */
    private void SetTimerUpdateText() {
        LogManager.getInstance().write(LOG_TAG + "SetUpdateText");
        // Shows the update time held in the app info, if the text view is present.
        TextView textView = (TextView) _activity.findViewById(R.id.timer_textview_update);

        if (textView != null) {
            textView.setText(DataManager.getInstance().getAppInfo().getUpdateTime().getString());
        }
    }

    private void MakeHandleMessage(String requestString) {
        // Wraps the string in a Bundle under BUNDLE_HANDLER_CALLBACK and posts it, so
        // HandleMessage receives it later on the handler's thread.
        Message message = _updateHandler.obtainMessage();
        Bundle bundleData = new Bundle();
        bundleData.putString(BUNDLE_HANDLER_CALLBACK, requestString);
        message.setData(bundleData);
        _updateHandler.sendMessage(message);
    }

    private void HandleMessage(Message inputMessage) {
        LogManager.getInstance().write(LOG_TAG + "HandleMessage");
        // Reads back the string stored by MakeHandleMessage.
        String requestString = inputMessage.getData().getString(BUNDLE_HANDLER_CALLBACK);
    }

    /**
     * Static and holds only a weak reference, so queued messages do not keep the fragment alive; a
     * message that arrives after the fragment is collected is dropped.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<TimerFragment> _weakReferenceFragment;

        UpdateHandler(TimerFragment fragment) {
            _weakReferenceFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            TimerFragment timerFragment = _weakReferenceFragment.get();
            if (timerFragment != null) {
                timerFragment.HandleMessage(inputMessage);
            }
        }
    }

    /**
     * Registered in onCreateView; none of its handlers act on the events they receive.
     */
    private class InterfaceCallbacksBle implements BleManager.InterfaceCallbacks {

        @Override
        public void onConnect(long address) {
        }

        @Override
        public void onDisconnect(long address) {
        }


        @Override
        public void onNotify(long address, UUID charUuid, boolean onChanged) {
        }

        @Override
        public void onScanUpdateArrayList() {
        }
    }

    /**
     * Cancel is ignored. A name-only change is stored with the false flag. An OK result is stored
     * with true, and also refreshes the update time and marks the timers as mismatched until they
     * are written again. Both stored cases notify the host.
     */
    private class TimerFragmentCallbacks implements TimerDialogFragment.InterfaceCallbacks {
        @Override
        public void onTimerDialogResult(int position, TimerDialogFragment.TimerDialogResult timerDialogResult, TimerInfo timerInfo) {
            LogManager.getInstance().write(LOG_TAG + "onTimerDialogResult");
            //キャンセル以外の場合
            if (timerDialogResult != TimerDialogFragment.TimerDialogResult.Cancel) {
                //名前だけが変更された場合
                if (timerDialogResult == TimerDialogFragment.TimerDialogResult.NameChangedOnly) {
                    //リストの変更
                    UpdateListviewItem(position, timerInfo);
                    // Saves the whole list, not just the edited entry.
                    DataManager.getInstance().writeTimerToSql(_arrayTimerInfo, false);
                    if (_tabFragmentCallback != null) {
                        _tabFragmentCallback.onTimerChanged();
                    }
                }
                else if (timerDialogResult == TimerDialogFragment.TimerDialogResult.OK) {
                    LogManager.getInstance().write(LOG_TAG + "onTimerDialogResult-Change " + String.valueOf(position));

                    //リストの変更
                    UpdateListviewItem(position, timerInfo);
                    DataManager.getInstance().writeTimerToSql(_arrayTimerInfo, true);
                    if (_tabFragmentCallback != null) {
                        _tabFragmentCallback.onTimerChanged();
                    }

                    SetTimerUpdateText();

                    UpdateStatusView updateStatusView = new UpdateStatusView();
                    // The edited list now differs from what the device holds, so the status stays
                    // a mismatch until the next write succeeds.
                    updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.Timer_MissMatch);
                }
            }
        }
    }

    /**
     * Acts only when the returned output differs from the model's; it then updates the model and
     * the SQL store, refreshes the update time and marks the timers as mismatched.
     */
    private class EngineOutputDialogFragmentCallbacks implements EngineOutputDialogFragment.InterfaceCallbacks {
        @Override
        public void onEngineOutputDialogResult(EngineOutputInfo result) {
            LogManager.getInstance().write(LOG_TAG + "onEngineOutputDialogResult");

            EngineOutputInfo engineOutputInfo = DataManager.getInstance().getDiffuserInfo().getEngineOutputInfo();
            if (!engineOutputInfo.isMatch(result)) {
                DataManager.getInstance().getDiffuserInfo().setEngineOutputInfo(result);
                DataManager.getInstance().writeEngineOutputToSql(result);
                SetTimerUpdateText();

                UpdateStatusView updateStatusView = new UpdateStatusView();
                updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.Timer_MissMatch);
            }
        }
    }
}
