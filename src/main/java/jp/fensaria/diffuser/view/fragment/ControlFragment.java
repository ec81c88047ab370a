/*
 * Runs the control tab of a two-tower diffuser, keeping each tower's output level, switch, flush,
 * timer label and cartridge name, plus one LED switch, in step with the shared model in
 * DataManager. User actions go through the listeners into WriteOutput, WriteFlush or
 * WriteLedStatus. Each of these updates the model, then calls BleManager.write with only the
 * operation characteristic UUID. A failed write is kept as a single WriteFailInfo and replayed by
 * RetryWrite when connect(true) arrives. BLE notifications are posted through UpdateHandler and
 * then redraw the screen. The _isNotWriteOutput flag stops switch changes made by those redraws
 * from being written back to the device.
 */
package jp.fensaria.diffuser.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.ble.BleManager;
import jp.fensaria.diffuser.ble.BleUuid;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.AppInfo;
import jp.fensaria.diffuser.model.DiffuserInfo;
import jp.fensaria.diffuser.model.EngineFlushInfo;
import jp.fensaria.diffuser.model.LedStatusInfo;
import jp.fensaria.diffuser.model.OutputInfo;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.model.TowerInfo;
import jp.fensaria.diffuser.util.LogManager;
import jp.fensaria.diffuser.view.dialog.DialogItems;
import jp.fensaria.diffuser.view.util.UpdateStatusView;

/**
 * Control画面、コントロールタブのFragmentクラスです。
 */
public class ControlFragment extends TabFragment {
    private final String LOG_TAG = "ControlFragment :";

    //Handlerのパラメーター
    ///callbackの取得
    private static final String BUNDLE_HANDLER_CALLBACK = "handler_callback";

    ///notify通知の場合:値
    private static final String BUNDLE_HANDLER_CALLBACK_NOTIFY = "callback_notify";

    ///読み込み結果
    private static final String BUNDLE_HANDLER_RESULT = "handler_result";

    ///UUIDの取得
    private static final String BUNDLE_HANDLER_UUID = "handler_uuid";

    ///エラーリトライ回数
    private int _ERROR_RETRY_MAX = 3;

    ///画面インスタンス（シングルトン）
    private static ControlFragment _controlFragment = null;

    ///UIハンドラー
    private UpdateHandler _updateHandler = null;

    ///書き込み失敗時の情報
    private WriteFailInfo _writeFailInfo = null;

    ///リトライ回数
    private int _retryCnt = 0;

    ///ダイアログ
    private DialogItems _dialogItems = null;

    ///Output書き込みを抑止するフラグ
    private boolean _isNotWriteOutput = false;

    ///タブ選択中
    private boolean _isSelect = false;

    ///ダイアログ対象の塔
    private TowerInfo.Type _towerInfoDialog = null;

    ///ダイアログ対象の出力表示
    private TextView _textviewDialog = null;

    //ListenerとCallback

    ///OutputのClick
    private final View.OnClickListener _mOnClickListener_Output = new View.OnClickListener() {
        // Does nothing unless a diffuser is selected. It records which tower and which text view
        // the output dialog is for, because onDialogOutputResult and RetryWrite later read
        // _towerInfoDialog and _textviewDialog. Any view id other than output_1 is treated as
        // tower 2.
        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_Output");

            int id = v.getId();

            DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

            if (diffuserInfo.selected()) {
                if (id == R.id.output_1) {
                    _towerInfoDialog = TowerInfo.Type.Tower_Type_1;
                    _textviewDialog = (TextView) _viewContent.findViewById(R.id.textview_output_1);
                } else {
                    _towerInfoDialog = TowerInfo.Type.Tower_Type_2;
                    _textviewDialog = (TextView) _viewContent.findViewById(R.id.textview_output_2);
                }

                String setString = _textviewDialog.getText().toString();

                // The level shown on screen is turned into its int so that the dialog opens on the
                // current level. While the output is off, the text still holds the last level, as
                // SetOutputText keeps it.
                int setInt = OutputInfo.Type.getType(setString).getInt();
                _dialogItems.showDialogOutput(_activity, _context, setInt);
            }
        }
    };

    ///FlushのClick
    private final View.OnClickListener _mOnClickListener_Flush = new View.OnClickListener() {
        // Flushes the tower whose layout was tapped; any id other than layout_tower_1 means tower
        // 2. Nothing is written when no diffuser is selected.
        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_Flush");

            int id = v.getId();

            DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

            if (diffuserInfo.selected()) {
                if (id == R.id.layout_tower_1) {
                    WriteFlush(TowerInfo.Type.Tower_Type_1);
                } else {
                    WriteFlush(TowerInfo.Type.Tower_Type_2);
                }
            }
        }
    };

    ///出力のSwitch
    private final CompoundButton.OnCheckedChangeListener _mOnCheckedChangeListener_OutputSwitch = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
            LogManager.getInstance().write(LOG_TAG + "_mOnCheckedChangeListener_OutputSwitch");

            // Switch changes are ignored entirely while the tab is not selected. The flag is set
            // in onSelected and cleared in onNotSelected and onStop, so redraws done while the tab
            // is hidden never reach the device.
            if(_isSelect){
                DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

                int id = buttonView.getId();

                if (diffuserInfo.selected()) {
                    TowerInfo.Type type = TowerInfo.Type.Tower_Type_1;
                    int value = -1;

                    if (id == R.id.switch_output_1) {
                        type = TowerInfo.Type.Tower_Type_1;
                        if (ischecked) {
                            SetEngineColor(TowerInfo.Type.Tower_Type_1, true);
                            // -1 tells WriteOutput to take the level from the displayed text
                            // instead of a fixed value, so switching on restores the level last
                            // shown.
                            value = -1;
                        } else {
                            SetEngineColor(TowerInfo.Type.Tower_Type_1, false);
                            value = OutputInfo.Type.Output_Type_Off.getInt();
                        }
                    } else {
                        type = TowerInfo.Type.Tower_Type_2;
                        if (ischecked) {
                            SetEngineColor(TowerInfo.Type.Tower_Type_2, true);
                            value = -1;
                        } else {
                            SetEngineColor(TowerInfo.Type.Tower_Type_2, false);
                            value = OutputInfo.Type.Output_Type_Off.getInt();
                        }
                    }

                    // The flag is used only once: it is cleared below whether or not it blocked
                    // this write. setChecked calls this listener only when the checked state
                    // really changes, so a flag raised before a no-change setChecked stays set
                    // until some later callback or an explicit reset.
                    if(!_isNotWriteOutput){
                        WriteOutput(type, value);
                    }

                    _isNotWriteOutput = false;
                } else {
                    // With no diffuser selected, the switch is pushed back off. The callback this
                    // triggers takes the same branch, but setChecked(false) on a switch that is
                    // already off fires nothing more, so it stops there.
                    Switch switchOutput = (Switch) _viewContent.findViewById(id);
                    switchOutput.setChecked(false);
                }
            }

        }
    };

    ///LedのSwitch
    private final CompoundButton.OnCheckedChangeListener _mOnCheckedChangeListener_LedSwitch = new CompoundButton.OnCheckedChangeListener() {
        // Unlike the output switch, this listener does not check _isSelect. When setChecked is
        // called from code, writes are avoided inside WriteLedStatus, which skips the write
        // whenever the model already holds the requested state.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
            LogManager.getInstance().write(LOG_TAG + "_mOnCheckedChangeListener_LedSwitch");

            DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

            int id = buttonView.getId();

            Switch switchLED = (Switch) _viewContent.findViewById(id);

            if (diffuserInfo.selected()) {
                if (ischecked) {
                    WriteLedStatus(LedStatusInfo.Type.LED_Type_ON);
                } else {
                    WriteLedStatus(LedStatusInfo.Type.LED_Type_OFF);
                }
            } else {
                switchLED.setChecked(false);
            }
        }
    };

    ///CartridgeのClick
    private final View.OnClickListener _mOnClickListener_Cartridge = new View.OnClickListener() {
        // Works whether or not a diffuser is selected. It opens the name dialog filled with the
        // stored cartridge name, and the result is saved in onDialogInputResult.
        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_Cartridge");

            int id = v.getId();

            AppInfo appInfo = DataManager.getInstance().getAppInfo();

            TowerInfo.Type type;
            String str;

            if (id == R.id.textview_cartridge_1) {
                type = TowerInfo.Type.Tower_Type_1;
                str = appInfo.getNameCartridge1();
            } else {
                type = TowerInfo.Type.Tower_Type_2;
                str = appInfo.getNameCartridge2();
            }

            _dialogItems.showInputDialog(type, _context, str);
        }
    };

    /**
     * インスタンス保持のためのメソッドです。
     *
     * @return control Fragment
     */
    public static ControlFragment newInstance() {
        // The first call creates the fragment with an empty argument bundle. Every later call
        // returns the same object, so its view, pending write and flags outlive tab recreation.
        if (_controlFragment == null) {
            _controlFragment = new ControlFragment();

            Bundle args = new Bundle();

            _controlFragment.setArguments(args);
        }

        return _controlFragment;
    }

    /**
     * Fragment生成時の処理です。
     *
     * @param inflater           レイアウトのインフレーター
     * @param container          このfragmentが挿入されるViewGroup
     * @param savedInstanceState 前回のインスタンスで使用されたデータ
     * @return 処理の結果
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.getInstance().write(LOG_TAG + "onCreateView");

        // This registration happens before the container check, so a new InterfaceCallbacksBle
        // bound to this instance is passed even when no view is returned.
        BleManager.getInstance().setCallbackControl(new InterfaceCallbacksBle());

        // Returning here leaves _activity and _context as they were. While _context is still null,
        // the refresh methods guarded by it do nothing.
        if(container == null){
            return null;
        }

        //Viewが未生成の場合のみ生成
        if (_viewContent == null) {
            // Because the view is reused, its text views keep their values between calls,
            // including the output level remembered while a tower is off.
            LogManager.getInstance().write(LOG_TAG + "onCreateView inflater == null");
            _viewContent = inflater.inflate(R.layout.fragment_control, container, false);
        }

        // 保存用の変数を初期化
        _activity = getActivity();
        _context = getContext();

        return _viewContent;
    }

    /**
     * Fragmentのライフサイクルメソッドです。
     */
    @Override
    public void onStart() {
        super.onStart();
        LogManager.getInstance().write(LOG_TAG + "onStart()");

        // Taken again on each start, because the host activity may have changed since
        // onCreateView.
        _activity = getActivity();
        _context = getContext();

        DataManager.getInstance().getDiffuserInfo();

        // A Handler made with no Looper argument is bound to the thread that runs onStart.
        // onNotify uses it to hand results to HandleMessage on that thread. Before the first
        // onStart the handler is null, and notifications are dropped.
        _updateHandler = new UpdateHandler(this);

        //Layout
        ///エンジン
        LinearLayout linearlayout_tower_1 = (LinearLayout) _viewContent.findViewById(R.id.layout_tower_1);
        // Both tower layouts share one listener, which branches on the view id. The same pattern
        // is used for outputs, switches and cartridges.
        linearlayout_tower_1.setOnClickListener(_mOnClickListener_Flush);
        LinearLayout linearlayout_tower_2 = (LinearLayout) _viewContent.findViewById(R.id.layout_tower_2);
        linearlayout_tower_2.setOnClickListener(_mOnClickListener_Flush);

        ///出力
        LinearLayout linearlayout_output_1 = (LinearLayout) _viewContent.findViewById(R.id.output_1);
        linearlayout_output_1.setOnClickListener(_mOnClickListener_Output);
        LinearLayout linearlayout_output_2 = (LinearLayout) _viewContent.findViewById(R.id.output_2);
        linearlayout_output_2.setOnClickListener(_mOnClickListener_Output);

        ///出力スイッチ
        Switch switch_output_1 = (Switch) _viewContent.findViewById(R.id.switch_output_1);
        switch_output_1.setOnCheckedChangeListener(_mOnCheckedChangeListener_OutputSwitch);
        Switch switch_output_2 = (Switch) _viewContent.findViewById(R.id.switch_output_2);
        switch_output_2.setOnCheckedChangeListener(_mOnCheckedChangeListener_OutputSwitch);

        ///カートリッジ
        TextView textview_cartridge_1 = (TextView) _viewContent.findViewById(R.id.textview_cartridge_1);
        textview_cartridge_1.setOnClickListener(_mOnClickListener_Cartridge);
        TextView textview_cartridge_2 = (TextView) _viewContent.findViewById(R.id.textview_cartridge_2);
        textview_cartridge_2.setOnClickListener(_mOnClickListener_Cartridge);

        ///LED
        Switch switchLED = (Switch) _viewContent.findViewById(R.id.switch_led);
        switchLED.setOnCheckedChangeListener(_mOnCheckedChangeListener_LedSwitch);

        //Retryの回数
        _ERROR_RETRY_MAX = DataManager.getInstance().getRetryTimes();

        // A new dialog helper is made on each start. Its results come back through
        // ControlDialogItems.
        _dialogItems = new DialogItems();
        _dialogItems.setCallbacks(new ControlDialogItems());

        // Starts with switch writes allowed, dropping any flag left over from before the stop.
        _isNotWriteOutput = false;
    }

    /**
     * Fragmentのライフサイクルメソッドです。
     */
    @Override
    public void onStop() {
        super.onStop();
        LogManager.getInstance().write(LOG_TAG + "onStop()");

        // While this is false, the output switch listener ignores all changes until onSelected
        // runs again.
        _isSelect = false;
    }

    /**
     * Fragmentのライフサイクルメソッドです。
     */
    @Override
    public void onResume() {
        super.onResume();
        LogManager.getInstance().write(LOG_TAG + "onResume()");

        //タブの再表示時に再描画するベント
        if (_context != null) {
            // No suppression flag is raised here. Switch changes caused by this redraw are not
            // written only because _isSelect is false after onStop until onSelected.
            SetOutputText(TowerInfo.Type.Tower_Type_1);
            SetTimerText(TowerInfo.Type.Tower_Type_1);
            SetCartridgeText(TowerInfo.Type.Tower_Type_1);
            SetOutputText(TowerInfo.Type.Tower_Type_2);
            SetTimerText(TowerInfo.Type.Tower_Type_2);
            SetCartridgeText(TowerInfo.Type.Tower_Type_2);
        }
    }

    /**
     * Fragmentの選択イベントです。
     */
    public void onSelected() {
        LogManager.getInstance().write(LOG_TAG + "onSelected()" + _context );
        // Set before the redraw, so that later user toggles are written. The redraw's own toggles
        // are blocked by the flag instead.
        _isSelect = true;

        if (_context != null) {
            // The refresh below may move both output switches. The flag, raised again for the
            // second tower, stops those moves from being sent to the diffuser.
            _isNotWriteOutput = true;
            SetOutputText(TowerInfo.Type.Tower_Type_1);
            SetTimerText(TowerInfo.Type.Tower_Type_1);
            SetCartridgeText(TowerInfo.Type.Tower_Type_1);
            _isNotWriteOutput = true;
            SetOutputText(TowerInfo.Type.Tower_Type_2);
            SetTimerText(TowerInfo.Type.Tower_Type_2);
            SetCartridgeText(TowerInfo.Type.Tower_Type_2);
            // The LED needs no flag, because the model already equals the state being shown, so
            // WriteLedStatus skips the write.
            SetLedStatus();
            // Clears any flag that no switch change used up, so it cannot swallow the next user
            // toggle.
            _isNotWriteOutput = false;
        }
    }

    /**
     * Fragmentの選択解除イベントです。
     */
    public void onNotSelected() {
        LogManager.getInstance().write(LOG_TAG + "onNotSelected()");

        // Leaving the tab drops any unused suppression and makes the output switch listener inert.
        _isNotWriteOutput = false;
        _isSelect = false;
    }

    /**
     * タイマ名が変更されたイベントです。
     */
    public void changedTimerName() {
        LogManager.getInstance().write(LOG_TAG + "changedTimerName:" + _context);

        // Only the timer labels change. With no view created yet (_context null), nothing is
        // drawn.
        if (_context != null) {
            SetTimerText(TowerInfo.Type.Tower_Type_1);
            SetTimerText(TowerInfo.Type.Tower_Type_2);
        }
    }

    /**
     * 接続状態が変わったイベントです。
     *
     * @param isSuccess 接続に成功したか
     */
    public void connect(boolean isSuccess) {
        LogManager.getInstance().write(LOG_TAG + "connect:" + String.valueOf(isSuccess));
        if (isSuccess && _context != null) {
            // Raised before RetryWrite, which calls SetOutputText. A switch change there would
            // otherwise start a second write while the retry is writing.
            _isNotWriteOutput = true;

            //再接続時（未接続時での実行した変更を書き込む）
            if (_writeFailInfo != null && _retryCnt < _ERROR_RETRY_MAX) {
                // Only a pending failed write is replayed, and only while the retry count is below
                // the limit read in onStart (default 3).
                RetryWrite();
            }

            // The counter is reset after every successful connection, whatever the retry outcome.
            _retryCnt = 0;

            SetOutputText(TowerInfo.Type.Tower_Type_1);
            SetTimerText(TowerInfo.Type.Tower_Type_1);
            SetCartridgeText(TowerInfo.Type.Tower_Type_1);
            _isNotWriteOutput = true;
            SetOutputText(TowerInfo.Type.Tower_Type_2);
            SetTimerText(TowerInfo.Type.Tower_Type_2);
            SetCartridgeText(TowerInfo.Type.Tower_Type_2);
            SetLedStatus();

            _isNotWriteOutput = false;
        } else {
            // A failed connection, or having no view, throws away the pending write, so a later
            // connection does not replay it.
            _writeFailInfo = null;
            _retryCnt = 0;
        }
    }

    /**
     * 切断されたイベントです。
     */
    public void disconnect() {
        LogManager.getInstance().write(LOG_TAG + "disconnect");
        //切断時処理
        if (_context != null && _writeFailInfo != null) {
            _writeFailInfo = null;

            _retryCnt = 0;
            _isNotWriteOutput = false;

            if (_tabFragmentCallback != null) {
                _tabFragmentCallback.cancelMessage();
            }
        }
    }

    /**
     * Outputの画面表示のセットです。
     *
     * @param tower 塔のタイプ
     */
    private void SetOutputText(TowerInfo.Type tower) {
        // The text, engine colour and switch all come from the tower's model output. These three
        // cases are the only places the output switch is moved from code.
        LogManager.getInstance().write(LOG_TAG + "SetOutputText");

        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();
        OutputInfo.Type outputType;
        TextView textview = null;
        Switch switchOutput = null;

        ///タイプ
        if (tower == TowerInfo.Type.Tower_Type_1) {
            outputType = diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_1).getOutput();

            textview = (TextView) _viewContent.findViewById(R.id.textview_output_1);
            switchOutput = (Switch) _viewContent.findViewById(R.id.switch_output_1);
        } else {
            outputType = diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_2).getOutput();

            textview = (TextView) _viewContent.findViewById(R.id.textview_output_2);
            switchOutput = (Switch) _viewContent.findViewById(R.id.switch_output_2);
        }

        //タイプ-表示用の設定
        if (textview != null && switchOutput != null) {
            LogManager.getInstance().write(LOG_TAG + "SetOutputText:" + outputType);

            // An unknown output shows the unknown text and unchecks the switch. The flag is raised
            // because unchecking may fire the listener. If the switch was already off, the flag
            // stays set until a later reset.
            if (outputType == null) {
                textview.setText(getString(R.string.string_unknown));
                _isNotWriteOutput = true;
                switchOutput.setChecked(false);
            } else if (outputType == OutputInfo.Type.Output_Type_Off) {
                // When the model is Off, the text keeps the last level shown, so that switching on
                // (value -1 in WriteOutput) sends that level again. If the text itself reads as
                // Off, it is replaced with Full, so switching on can never send Off.
                String str = textview.getText().toString();

                OutputInfo.Type type = OutputInfo.Type.getType(str);

                if (type == OutputInfo.Type.Output_Type_Off) {
                    textview.setText(OutputInfo.Type.Output_Type_Full.getString());
                }

                SetEngineColor(tower, false);
                switchOutput.setChecked(false);
            } else {
                // Any other level is shown and the switch is checked. Checking can fire the switch
                // listener, which writes unless the flag or _isSelect stops it.
                textview.setText(outputType.getString());
                SetEngineColor(tower, true);
                switchOutput.setChecked(true);
            }
        }
    }

    /**
     * Cartridgeの画面表示のセットです。
     *
     * @param tower 塔のタイプ
     */
    private void SetCartridgeText(TowerInfo.Type tower) {
        // Shows the cartridge name stored in AppInfo for the tower. Names are changed only through
        // the input dialog.
        LogManager.getInstance().write(LOG_TAG + "SetCartridgeText");

        String str = "";
        AppInfo appInfo = DataManager.getInstance().getAppInfo();
        TextView textview = null;

        ///タイプ
        if (tower == TowerInfo.Type.Tower_Type_1) {
            str = appInfo.getNameCartridge1();
            textview = (TextView) _viewContent.findViewById(R.id.textview_cartridge_1);
        } else {
            str = appInfo.getNameCartridge2();
            textview = (TextView) _viewContent.findViewById(R.id.textview_cartridge_2);
        }

        if (textview != null) {
            textview.setText(str);
        }
    }

    /**
     * エンジンの色の設定です。
     *
     * @param tower        塔のタイプ
     * @param outputEnable 出力状態
     */
    private void SetEngineColor(TowerInfo.Type tower, boolean outputEnable) {
        // Colours the tower block as enabled or disabled, using the inflated view's own context
        // for the colour resources.
        LogManager.getInstance().write(LOG_TAG + "SetEngineColor");

        LinearLayout linearlayoutTower = null;
        TextView textviewTower = null;

        ///タイプ
        if (tower == TowerInfo.Type.Tower_Type_1) {
            linearlayoutTower = (LinearLayout) _viewContent.findViewById(R.id.layout_tower_1);
            textviewTower = (TextView) _viewContent.findViewById(R.id.textview_tower_1);
        } else {
            linearlayoutTower = (LinearLayout) _viewContent.findViewById(R.id.layout_tower_2);
            textviewTower = (TextView) _viewContent.findViewById(R.id.textview_tower_2);
        }

        if (linearlayoutTower != null && textviewTower != null) {
            if (outputEnable) {
                linearlayoutTower.setBackgroundColor(ContextCompat.getColor(_viewContent.getContext(), R.color.control_output_enable));
                textviewTower.setTextColor(ContextCompat.getColor(_viewContent.getContext(), R.color.control_output_enable_text));
            } else {
                linearlayoutTower.setBackgroundColor(ContextCompat.getColor(_viewContent.getContext(), R.color.control_output_disable));
                textviewTower.setTextColor(ContextCompat.getColor(_viewContent.getContext(), R.color.control_output_disable_text));
            }
        }
    }

    /**
     * Timerの画面表示のセットです。
     *
     * @param tower 塔のタイプ
     */
    private void SetTimerText(TowerInfo.Type tower) {
        // The tower's timer index is 1-based into DataManager's timer list, and 0 means no timer.
        LogManager.getInstance().write(LOG_TAG + "SetTimerText");

        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();
        int timerIndex = 0;
        TextView timerText = null;
        LinearLayout layoutTimerState = null;

        ///タイプ
        if (tower == TowerInfo.Type.Tower_Type_1) {
            timerIndex = diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_1).getTimerIndex();
            timerText = (TextView) _viewContent.findViewById(R.id.textview_timer_state_1);
            layoutTimerState = (LinearLayout) _viewContent.findViewById(R.id.timer_state_1);
        } else {
            timerIndex = diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_2).getTimerIndex();
            timerText = (TextView) _viewContent.findViewById(R.id.textview_timer_state_2);
            layoutTimerState = (LinearLayout) _viewContent.findViewById(R.id.timer_state_2);
        }

        //タイプ-表示用の設定
        if (timerText != null && layoutTimerState != null) {
            //Timerの名前の取得

            ArrayList<TimerInfo> arrayTimerInfo = DataManager.getInstance().getArrayTimerInfo();

            // Uses _context, so callers only run this after onCreateView has set it.
            String name = _context.getString(R.string.string_not_setting_timer);

            // Example: index 2 with a list of three whose second name is empty gives the fixed
            // prefix plus "2". An index outside 1..size keeps the not-set text.
            if (timerIndex > 0 && timerIndex <= arrayTimerInfo.size()) {
                String nameTmp = arrayTimerInfo.get(timerIndex - 1).getName();
                if (nameTmp == null || nameTmp.equals("")) {
                    nameTmp = "タイマー" + String.valueOf(timerIndex);
                }
                name = nameTmp;
            }

            // The colour depends only on whether the index is 0. An index past the end of the list
            // gets enabled colours but the not-set text.
            if (timerIndex == 0) {
                layoutTimerState.setBackgroundColor(ContextCompat.getColor(_viewContent.getContext(), R.color.control_timer_disable));
                timerText.setTextColor(ContextCompat.getColor(_viewContent.getContext(), R.color.control_timer_disable_text));
            } else {
                layoutTimerState.setBackgroundColor(ContextCompat.getColor(_viewContent.getContext(), R.color.control_timer_enable));
                timerText.setTextColor(ContextCompat.getColor(_viewContent.getContext(), R.color.control_timer_enable_text));
            }

            timerText.setText(name);
        }
    }


    /**
     * 再度書き込みを試みます。（失敗時など）
     */
    private void RetryWrite() {
        LogManager.getInstance().write(LOG_TAG + "RetryWrite");

        // The same limit is checked in connect, so this guard matters only for other callers.
        if (_retryCnt < _ERROR_RETRY_MAX) {
            String strValueChanged = null;
            int intValue = 0;

            DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

            // The write below receives only the UUID, so the stored change is first put back into
            // the model and onto the screen. For outputs, the int is turned back into its level.
            switch (_writeFailInfo.getWriteType()) {
                case Output_1:
                    intValue = _writeFailInfo.getValue();
                    OutputInfo.Type outType = OutputInfo.Type.getType(intValue);

                    strValueChanged = outType.getString();
                    diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_1).setOutput(outType);
                    SetOutputText(TowerInfo.Type.Tower_Type_1);
                    break;
                case Output_2:
                    intValue = _writeFailInfo.getValue();
                    OutputInfo.Type outType2 = OutputInfo.Type.getType(intValue);
                    strValueChanged = outType2.getString();
                    diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_2).setOutput(outType2);
                    SetOutputText(TowerInfo.Type.Tower_Type_2);
                    break;
                case Flush_1:
                    // The flush is set On for the write and back Off only after success, the same
                    // pulse WriteFlush uses.
                    SetFlushValue(TowerInfo.Type.Tower_Type_1, EngineFlushInfo.Type.Flush_Type_On);
                    break;
                case Flush_2:
                    SetFlushValue(TowerInfo.Type.Tower_Type_2, EngineFlushInfo.Type.Flush_Type_On);
                    break;
                case LED_Status:
                    intValue = _writeFailInfo.getValue();
                    LedStatusInfo.Type led = LedStatusInfo.Type.getType(intValue);

                    SetLedStatusValue(led);
                    break;
                default:
                    break;
            }

            boolean isSuccess = BleManager.getInstance().write(_writeFailInfo.getUuid());
            if (isSuccess) {
                // The dialog text is updated only when the pending write is for the tower whose
                // output dialog was last opened. The ternary maps that tower to Output_1 or
                // Output_2.
                if(_textviewDialog != null && _writeFailInfo.getWriteType() == (_towerInfoDialog == TowerInfo.Type.Tower_Type_1 ? WriteType.Output_1 : WriteType.Output_2)){
                    _textviewDialog.setText(strValueChanged);
                }

                if (_writeFailInfo.getWriteType() == WriteType.Flush_1) {
                    SetFlushValue(TowerInfo.Type.Tower_Type_1, EngineFlushInfo.Type.Flush_Type_Off);
                } else if (_writeFailInfo.getWriteType() == WriteType.Flush_2) {
                    SetFlushValue(TowerInfo.Type.Tower_Type_2, EngineFlushInfo.Type.Flush_Type_Off);
                }

                // Success clears the pending write, so later connections do not replay it.
                _writeFailInfo = null;
                _retryCnt = 0;
            } else {
                // On failure the pending write is kept, so the next connect(true) tries it again.
                if (_tabFragmentCallback != null) {
                    _tabFragmentCallback.cancelMessage();
                    _tabFragmentCallback.showMessage(_context.getString(R.string.ble_write_fail), _context.getString(R.string.ble_connect_fail));
                }
            }
        }
    }

    /**
     * Flushの値を設定します。
     *
     * @param tower タイプ
     * @param flush Flush
     */
    private void SetFlushValue(TowerInfo.Type tower, EngineFlushInfo.Type flush){
        // Changes only the model's flush state; it neither writes nor redraws.
        LogManager.getInstance().write(LOG_TAG + "FlushOutput" + tower);

        //駆動の結果を書き込み
        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

        if (tower == TowerInfo.Type.Tower_Type_1) {
            diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_1).setFlush(flush);
        } else{
            diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_2).setFlush(flush);
        }
    }

    /**
     * Flushを書き込みます。
     *
     * @param tower タイプ
     * @return isSuccess
     */
    private boolean WriteFlush(TowerInfo.Type tower) {
        // Pulses the flush: On in the model, one write, then Off on success. It returns the write
        // result.
        LogManager.getInstance().write(LOG_TAG + "FlushOutput" + tower);

        boolean isSuccess = true;
        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

        WriteType type = WriteType.None;
        // Flush, output and LED all go through this one operation characteristic.
        UUID uuid = BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC;

        if (tower == TowerInfo.Type.Tower_Type_1) {
            type = WriteType.Flush_1;
            diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_1).setFlush(EngineFlushInfo.Type.Flush_Type_On);
        } else{
            type = WriteType.Flush_2;
            diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_2).setFlush(EngineFlushInfo.Type.Flush_Type_On);
        }

        if (type != WriteType.None) {
            isSuccess = BleManager.getInstance().write(uuid);
            LogManager.getInstance().write(LOG_TAG + "WriteFlush-write:" + String.valueOf(isSuccess));

            UpdateStatusView updateStatusView = new UpdateStatusView();

            //切断の設定
            if (isSuccess) {
                _writeFailInfo = null;
                _retryCnt = 0;

                updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.Connect);

                if (type == WriteType.Flush_1) {
                    diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_1).setFlush(EngineFlushInfo.Type.Flush_Type_Off);
                } else{
                    diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_2).setFlush(EngineFlushInfo.Type.Flush_Type_Off);
                }
            } else {
                // On failure the model's flush stays On. The entry stores 0 because a flush retry
                // needs only its type. connect(true) replays it through RetryWrite.
                updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.DiffuserStatus_Error);

                _writeFailInfo = new WriteFailInfo(uuid, type, 0);

                if (_tabFragmentCallback != null) {
                    _tabFragmentCallback.onConnect();
                }
            }
        }

        return isSuccess;
    }

    /**
     * LEDの状態を書き込みます。
     *
     * @param ledType LedEnum
     * @return isSuccess
     */
    private boolean WriteLedStatus(LedStatusInfo.Type ledType) {
        // Writes only when the requested state differs from the model. It returns true when
        // nothing needed writing.
        LogManager.getInstance().write(LOG_TAG + "WriteLedStatus:" + String.valueOf(ledType.getInt()));

        boolean isSuccess = true;
        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

        if (diffuserInfo.getLedStatusInfo().getType() != ledType) {
            WriteType type = WriteType.LED_Status;

            // The model is updated before the write and keeps the new state even if the write
            // fails.
            diffuserInfo.getLedStatusInfo().setType(ledType);

            isSuccess = BleManager.getInstance().write(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC);
            LogManager.getInstance().write(LOG_TAG + "WriteLedStatus-BleWrite:" + String.valueOf(isSuccess));

            UpdateStatusView updateStatusView = new UpdateStatusView();

            //切断の設定
            if (isSuccess) {
                _writeFailInfo = null;
                _retryCnt = 0;

                updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.Connect);
            } else {
                updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.DiffuserStatus_Error);
                // The LED int is stored here so that RetryWrite can turn it back into the type
                // with LedStatusInfo.Type.getType.
                _writeFailInfo = new WriteFailInfo(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC, type, ledType.getInt());

                if (_tabFragmentCallback != null) {
                    _tabFragmentCallback.onConnect();
                }
            }
        }

        return isSuccess;
    }

    /**
     * Ledの状態に応じたセッターです。
     */
    private void SetLedStatus() {
        // Any model state other than ON shows as unchecked. A resulting switch callback finds the
        // model equal and writes nothing.
        LogManager.getInstance().write(LOG_TAG + "SetLedStatus");

        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();
        Switch switchLED = (Switch) _viewContent.findViewById(R.id.switch_led);

        if (switchLED != null) {
            if (diffuserInfo.getLedStatusInfo().getType() == LedStatusInfo.Type.LED_Type_ON) {
                switchLED.setChecked(true);
            } else {
                switchLED.setChecked(false);
            }
        }
    }

    /**
     * Ledの状態に応じたセッターです。
     *
     * @param status Ledの状態Enum
     */
    private void SetLedStatusValue(LedStatusInfo.Type status) {
        LogManager.getInstance().write(LOG_TAG + "SetLedStatusValue" + status);

        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

        // The model is set first, so the switch callback fired by setChecked finds them equal and
        // skips writing.
        diffuserInfo.getLedStatusInfo().setType(status);

        Switch switchLED = (Switch) _viewContent.findViewById(R.id.switch_led);

        if (switchLED != null) {
            if (status == LedStatusInfo.Type.LED_Type_ON) {
                switchLED.setChecked(true);
            } else {
                switchLED.setChecked(false);
            }
        }
    }

    /**
     * 処理をハンドルに書き込むためのメソッドです。（Callbackメソッドからの呼び出し）
     *
     * @param result   結果
     * @param uuid     UUID
     * @param callback Callbackの種類
     */
    private void MakeHandleMessage(boolean result, UUID uuid, String callback) {
        // Packs the callback result into a Message for UpdateHandler, which runs HandleMessage on
        // the handler's thread. If there is no handler yet, the notification is dropped.
        if (_updateHandler != null) {
            LogManager.getInstance().write(LOG_TAG + "MakeHandleMessage" + String.valueOf(result) + "/" + String.valueOf(result) + "/" + callback);

            //UIハンドラーにスレッド通信を行う
            Message msg = _updateHandler.obtainMessage();

            Bundle bundleData = new Bundle();

            bundleData.putBoolean(BUNDLE_HANDLER_RESULT, result);
            // The UUID is carried as a string and parsed back with UUID.fromString in
            // HandleMessage.
            bundleData.putString(BUNDLE_HANDLER_UUID, uuid.toString());
            bundleData.putString(BUNDLE_HANDLER_CALLBACK, callback);

            msg.setData(bundleData);

            _updateHandler.sendMessage(msg);
        }
    }

    /**
     * Handlerで受信したメッセージを処理するメソッドです。
     *
     * @param inputMessage 処理で使用する、データ
     */
    private void HandleMessage(Message inputMessage) {
        LogManager.getInstance().write(LOG_TAG + "HandleMessage");

        Bundle bundle = inputMessage.getData();
        String uuidString = bundle.getString(BUNDLE_HANDLER_UUID);
        String callback = bundle.getString(BUNDLE_HANDLER_CALLBACK);
        boolean result = bundle.getBoolean(BUNDLE_HANDLER_RESULT);

        // The key always holds a UUID string written by MakeHandleMessage, so parsing is expected
        // to succeed.
        UUID uuid = UUID.fromString(uuidString);

        if (callback != null) {
            if (callback.equals(BUNDLE_HANDLER_CALLBACK_NOTIFY)) {
                if (BleUuid.equals(uuid, BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC)) {
                    // result is the ischanged value from onNotify. false shows the data error
                    // message instead of a redraw.
                    if (result) {
                        LogManager.getInstance().write(LOG_TAG + "HandleMessage-BUNDLE_HANDLER_CALLBACK_NOTIFY");

                        // The flag is raised again for the second tower, because the first tower's
                        // switch callback may have cleared it.
                        _isNotWriteOutput = true;
                        SetOutputText(TowerInfo.Type.Tower_Type_1);
                        SetTimerText(TowerInfo.Type.Tower_Type_1);
                        _isNotWriteOutput = true;
                        SetOutputText(TowerInfo.Type.Tower_Type_2);
                        SetTimerText(TowerInfo.Type.Tower_Type_2);
                        SetLedStatus();

                    } else {
                        if (_tabFragmentCallback != null) {
                            _tabFragmentCallback.showMessage(_context.getString(R.string.diffuser_ble_data_error), null);
                        }
                    }
                }
                // Cleared for every notify message, including the error path, which releases the
                // flag set in onNotify.
                _isNotWriteOutput = false;
            }
        }
    }

    /**
     * Outputを書き込みます。
     *
     * @param tower タイプ
     * @param value 出力の値（-1の場合は画面表示の値）
     */
    private void WriteOutput(TowerInfo.Type tower, int value) {
        // value is an output int, or -1 to send the level currently shown in the tower's text
        // view.
        LogManager.getInstance().write(LOG_TAG + "WriteOutput-" + tower + ":" + String.valueOf(value));

        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

        WriteType type = WriteType.None;

        // Writes when the model differs from the request, or always for -1, since that level is
        // known only after reading the text. Example: the model is Off and the switch turns on, so
        // -1 forces a write.
        if (diffuserInfo.getDiffuserTower(tower).getOutput().getInt() != value || value == -1) {
            OutputInfo.Type valueType = OutputInfo.Type.getType(value);

            TextView textview = null;

            ///タイプ
            if (tower == TowerInfo.Type.Tower_Type_1) {
                type = WriteType.Output_1;
                textview = (TextView) _viewContent.findViewById(R.id.textview_output_1);
            } else {
                type = WriteType.Output_2;
                textview = (TextView) _viewContent.findViewById(R.id.textview_output_2);
            }

            if (value == -1 && textview != null) {
                String str = textview.getText().toString();

                valueType = OutputInfo.Type.getType(str);

                LogManager.getInstance().write(LOG_TAG + "WriteOutput(-1)" + str);
            }

            // The model holds the new level before the write and keeps it if the write fails. The
            // failure entry records valueType's int for RetryWrite.
            diffuserInfo.getDiffuserTower(tower).setOutput(valueType);

            boolean isSuccess = BleManager.getInstance().write(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC);
            LogManager.getInstance().write(LOG_TAG + "WriteOutput-BleWrite:" + String.valueOf(isSuccess));

            UpdateStatusView updateStatusView = new UpdateStatusView();

            //切断の設定
            if (isSuccess) {
                _writeFailInfo = null;
                _retryCnt = 0;

                updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.Connect);
            } else {
                updateStatusView.updateConnectStatus(_activity, UpdateStatusView.ConnectStatus.DiffuserStatus_Error);
                // The dialog, switch and text are left as they are. The stored int lets RetryWrite
                // rebuild the level and redraw it.
                _writeFailInfo = new WriteFailInfo(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC, type, valueType.getInt());

                if (_tabFragmentCallback != null) {
                    _tabFragmentCallback.onConnect();
                }
            }
        }
    }

    /**
     * このクラスの使用用途：BLEのコールバック
     */
    public class InterfaceCallbacksBle implements BleManager.InterfaceCallbacks {
        /**
         * Connect, disconnect and scan events are ignored by this callback object.
         */
        @Override
        public void onConnect(long serialID) {
        }

        @Override
        public void onDisconnect(long serialID) {
        }

        @Override
        public void onScanUpdateArrayList() {

        }

        /**
         * Only notifications on the operation characteristic are forwarded; all other UUIDs are
         * ignored.
         */
        @Override
        public void onNotify(long serialID, UUID uuid, boolean ischanged) {
            LogManager.getInstance().write(LOG_TAG + "onNotify:" + uuid.toString());

            if (BleUuid.equals(uuid, BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC)) {
                // Raised before the handler refreshes the switches, so those refreshes are not
                // written back. The handler clears it.
                _isNotWriteOutput = true;
                MakeHandleMessage(ischanged, uuid, BUNDLE_HANDLER_CALLBACK_NOTIFY);
            }
        }
    }

    /**
     * This class is used callback method after dialog event
     */
    private class ControlDialogItems implements DialogItems.InterfaceCallbacks {
        /**
         * If the tower's switch is on, the chosen level is written at once. If it is off, the
         * level is only shown in the text, and is sent later when the switch is turned on (value
         * -1).
         */
        @Override
        public void onDialogOutputResult(int value, boolean isCancel) {
            LogManager.getInstance().write(LOG_TAG + "onDialogOutputResult-" + String.valueOf(value));

            if (!isCancel) {
                TowerInfo.Type tower = TowerInfo.Type.Tower_Type_1;
                Switch switchOutput = null;

                if (_towerInfoDialog == TowerInfo.Type.Tower_Type_1) {
                    tower = TowerInfo.Type.Tower_Type_1;
                    switchOutput = (Switch) _viewContent.findViewById(R.id.switch_output_1);
                } else {
                    tower = TowerInfo.Type.Tower_Type_2;
                    switchOutput = (Switch) _viewContent.findViewById(R.id.switch_output_2);
                }

                if(switchOutput.isChecked()){
                    WriteOutput(tower, value);
                }

                OutputInfo.Type type = OutputInfo.Type.getType(value);
                // The text is set whether or not a write happened or succeeded, so it always shows
                // the user's last choice.
                _textviewDialog.setText(type.getString());
            }
        }

        @Override
        public void onDialogTowerResult(int value, boolean isCancel) {
            // Tower dialog results only log here.
            LogManager.getInstance().write(LOG_TAG + "onDialogTowerResult");
        }

        @Override
        public void onDialogInputResult(TowerInfo.Type type, String value, boolean isCancel) {
            LogManager.getInstance().write(LOG_TAG + "onDialogInputResult:" + value);

            // An accepted name is stored in AppInfo, redrawn for that tower, and saved through
            // writeAppToSql. A cancelled dialog changes nothing.
            if (!isCancel) {
                AppInfo appInfo = DataManager.getInstance().getAppInfo();

                if(type == TowerInfo.Type.Tower_Type_1){
                    appInfo.setNameCartridge1(value);
                    SetCartridgeText(TowerInfo.Type.Tower_Type_1);
                } else{
                    appInfo.setNameCartridge2(value);
                    SetCartridgeText(TowerInfo.Type.Tower_Type_2);
                }

                DataManager.getInstance().writeAppToSql();
            }
        }
    }

    /**
     * このクラスの使用用途：Handlerのスレッドの間合い
     */
    private static class UpdateHandler extends Handler {
        /**
         * Held weakly, so queued messages do not keep the fragment alive. Once it is collected,
         * messages are dropped.
         */
        private final WeakReference<ControlFragment> _weakReferenceFragment;

        UpdateHandler(ControlFragment fragment) {
            _weakReferenceFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            ControlFragment fragment = _weakReferenceFragment.get();

            if (fragment != null) {
                fragment.HandleMessage(inputMessage);
            }
        }
    }

    /**
     * このクラスの使用用途：書き込みを行うUUIDと書き込む値の保持
     */
    private class WriteFailInfo {
        /**
         * Only one instance is kept, in _writeFailInfo, so a newer failure replaces an older
         * pending one. It holds the characteristic, the kind of write and its value.
         */
        private UUID _uuid = BleUuid.NONE;
        /**
         * Holds the output int for Output_1 and Output_2, the LED int for LED_Status, and 0 for
         * flushes.
         */
        private final int _value;
        private WriteType _writeType = WriteType.None;

        public WriteFailInfo(UUID uuid, WriteType writeType, int value) {
            _uuid = uuid;
            _writeType = writeType;
            _value = value;
        }

        public UUID getUuid() {
            return _uuid;
        }

        public int getValue() {
            return _value;
        }

        public WriteType getWriteType() {
            return _writeType;
        }
    }

    /**
     * Names the kind of write being retried. None is the starting value before a tower or LED is
     * chosen.
     */
    enum WriteType {
        Flush_1,
        Flush_2,
        Output_1,
        Output_2,
        LED_Status,
        None
    }
}
