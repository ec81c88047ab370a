/*
 * Builds and runs a modal dialog for editing one timer entry: its name, on/off state, tower,
 * output, start and end time, and enabled weekdays. onCreateDialog reads the position and
 * TimerInfo from the arguments and copies each field into a snapshot, `_timerInfoBk`. It fills the
 * widgets and wires listeners that write each edit straight into `_timerInfo`. The OK handler
 * checks the list in DataManager for duplicate names and, for changed On timers, for time overlaps
 * with other On timers on the same tower, then reports through InterfaceCallbacks. Cancel restores
 * `_timerInfo` from the snapshot. setCallbacks must be called before OK can report a result or
 * close the dialog.
 */
package jp.fensaria.diffuser.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.OutputInfo;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.model.TimerStateInfo;
import jp.fensaria.diffuser.model.TowerInfo;
import jp.fensaria.diffuser.util.LogManager;
import jp.fensaria.diffuser.view.util.KeyboardUtils;

public class TimerDialogFragment extends DialogFragment {

    private final String LOG_TAG = "TimerDialogFragment :";
    /**
     * Index of the edited timer in the DataManager list; the name check skips this index, and the
     * overlap check removes it, so the timer is never compared with itself.
     */
    private int _position = 0;

    private static final String DIALOG_BUNDLE_POSITION = "position";
    private static final String DIALOG_BUNDLE_TIMER_INFO = "timer_info";

    private TextView _textviewStart;
    private TextView _textviewEnd;

    private TextView _textviewName;
    private TextView _textviewTower;
    private TextView _textviewOutput;

    /**
     * Records which time label opened the TimePickerDialog, so `_mOnTimeSetListener` knows whether
     * to write the start or the end fields; SetTimeShow sets it before each picker is shown.
     */
    private EditArea _editArea = EditArea.None;

    /**
     * `_timerInfo` is edited in place as widgets change, while `_timerInfoBk` keeps the values
     * from when the dialog opened, for change detection on OK and for restoring on Cancel.
     */
    private TimerInfo _timerInfo;
    private TimerInfo _timerInfoBk;

    private Activity _activity;
    private Context _context;
    private Dialog _dialog;

    private InterfaceCallbacks _interfaceCallbacks;

    /**
     * Cancel is also reported from OK when nothing differs from the snapshot; NameChangedOnly is
     * reported when isMatch reports a match but the name differs from the snapshot's.
     */
    public enum TimerDialogResult {
        OK,
        Cancel,
        NameChangedOnly
    }

    public interface InterfaceCallbacks {
        void onTimerDialogResult(int position, TimerDialogResult result, TimerInfo timerInfo);
    }

    /**
     * Stores the position and the timer in the fragment arguments, which onCreateDialog reads back
     * to fill the dialog.
     */
    public static TimerDialogFragment newInstance(int position, TimerInfo timerInfo) {
        TimerDialogFragment timerDialogFragment = new TimerDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_BUNDLE_POSITION, position);
        args.putSerializable(DIALOG_BUNDLE_TIMER_INFO, timerInfo);

        timerDialogFragment.setArguments(args);

        return timerDialogFragment;
    }

    /**
     * When the arguments are missing, the returned Dialog has no content view and no listeners.
     * Otherwise every listener attached here reads and writes `_timerInfo`, so it must be loaded
     * before any widget is wired.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogManager.getInstance().write(LOG_TAG + "onCreateDialog");

        _dialog = new Dialog(getActivity());

        Bundle args = getArguments();

        if( (_dialog != null) && (args != null) ) {
            _activity = getActivity();
            _context = getContext();
            _position = args.getInt(DIALOG_BUNDLE_POSITION);

            _timerInfo = (TimerInfo) args.getSerializable(DIALOG_BUNDLE_TIMER_INFO);

            // Copies field by field into a fresh TimerInfo, so setters later called on
            // `_timerInfo` do not change the snapshot that OK compares against and Cancel restores
            // from.
            _timerInfoBk = new TimerInfo();
            _timerInfoBk.setName(_timerInfo.getName());
            _timerInfoBk.setTimerState(_timerInfo.getTimerState());

            _timerInfoBk.setTower(_timerInfo.getTower());
            _timerInfoBk.setOutput(_timerInfo.getOutput());

            _timerInfoBk.setStartHour(_timerInfo.getStartHour());
            _timerInfoBk.setStartMinutes(_timerInfo.getStartMinutes());

            _timerInfoBk.setEndHour(_timerInfo.getEndHour());
            _timerInfoBk.setEndMinutes(_timerInfo.getEndMinutes());

            _timerInfoBk.setEnableDayOfWeek(_timerInfo.getEnableDayOfWeek());

            // Android requires requestFeature before setContentView, so the no-title request must
            // come first; setLayout then widens the window to full width with the height wrapping
            // its content.
            _dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            _dialog.setContentView(R.layout.input_timer);
            _dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            Button button;

            //OKボタン
            button = _dialog.findViewById(R.id.button_timer_ok);
            button.setOnClickListener(_mButtonOkOnClickListener_OK);

            //キャンセルボタン
            button = _dialog.findViewById(R.id.button_timer_cancel);
            button.setOnClickListener(_mButtonOkOnClickListener_Cancel);

            //タイマー時刻
            //開始
            _textviewStart = _dialog.findViewById(R.id.timer_textview_start);
            _textviewStart.setOnClickListener(_mButtonOkOnClickListener_Timer);
            _textviewStart.setText(_timerInfo.getStartString());

            //停止
            _textviewEnd = _dialog.findViewById(R.id.timer_textview_end);
            _textviewEnd.setOnClickListener(_mButtonOkOnClickListener_Timer);
            _textviewEnd.setText(_timerInfo.getEndString());

            //タワー
            LinearLayout linearLayout = _dialog.findViewById(R.id.timer_tower);
            linearLayout.setOnClickListener(_mOnClickListener_Tower);

            //出力
            linearLayout = _dialog.findViewById(R.id.timer_output);
            linearLayout.setOnClickListener(_mOnClickListener_Output);

            //All day
            button = _dialog.findViewById(R.id.button_all_day);
            button.setOnClickListener(_mOnClickListener_AllDay);

            //未設定時の表示文字列
            String string_unknown = _context.getString(R.string.string_unknown);

            //タイマー名を表示する
            _textviewName = _dialog.findViewById(R.id.timer_textview_name);
            _textviewName.setText(_timerInfo.getName());

            //選択したタワーを表示する
            _textviewTower = _dialog.findViewById(R.id.timer_textview_tower);
            if(_timerInfo.getTower() != null) {
                _textviewTower.setText(_timerInfo.getTower().getString());
            }else{
                _textviewTower.setText(string_unknown);
            }

            //選択した出力を表示する
            _textviewOutput = _dialog.findViewById(R.id.timer_textview_output);
            if(_timerInfo.getOutput() != null) {
                _textviewOutput.setText(_timerInfo.getOutput().getString());
            }else{
                _textviewOutput.setText(string_unknown);
            }

            // The initial radio state is set before the listener is attached, so this programmatic
            // check does not run the listener and write the state back.
            RadioGroup radioGroupStatus = _dialog.findViewById(R.id.timer_radio_group_status);
            if(_timerInfo.getTimerState() == TimerStateInfo.Type.TimerState_Type_On){
                radioGroupStatus.check(R.id.timer_radiobutton_on);
            }else{
                radioGroupStatus.check(R.id.timer_radiobutton_off);
            }
            radioGroupStatus.setOnCheckedChangeListener(_mOnClickListener_TimerStatus);

            // Sets each weekday checkbox from the stored bit field and attaches the weekday click
            // listener.
            SetEnableDayOfWeek();

            //キーボードを非表示にしておく
            KeyboardUtils keyboardUtils = new KeyboardUtils();
            // Keeps the soft keyboard hidden when the dialog first appears, even though the name
            // field is a text view.
            keyboardUtils.initHidden(_activity);
        }

        return _dialog;
    }

    /**
     * Validates and commits the edits. An empty name falls back to the snapshot name. A name
     * already used by another timer shows a toast and keeps the dialog open. Otherwise the result
     * is chosen by comparing against the snapshot and, for real changes, by the overlap check.
     */
    private final View.OnClickListener _mButtonOkOnClickListener_OK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mButtonOkOnClickListener_OK");
            //名前
            if(_textviewName.getText().toString().length() != 0) {
                // The name is written into `_timerInfo` before the duplicate check, so a rejected
                // name stays set on the object while the dialog remains open.
                _timerInfo.setName(_textviewName.getText().toString());
            }else{
                _timerInfo.setName(_timerInfoBk.getName());
                _textviewName.setText(_timerInfoBk.getName());
            }

            //同じ名前がすでに設定されていないか確認する
            int same_index = GetSameNameIndex(_timerInfo.getName());
            // The index is zero-based, so the toast adds one; a duplicate at index 2 is shown as
            // timer number 3.
            if(same_index != -1){
                Toast.makeText(_context, _context.getString(R.string.timer_dialog_error_already) + "(タイマー番号:" + (same_index + 1) + ")", Toast.LENGTH_SHORT).show();
                _textviewName.requestFocus();
            }else {

                boolean isMatch;

                isMatch = _timerInfoBk.isMatch(_timerInfo);

                // Without callbacks none of the branches below run, so the dialog neither reports
                // nor dismisses.
                if (_interfaceCallbacks != null) {
                    if(isMatch) {
                        //変更されていないです。

                        //「名前」だけが変更されている時です。コールバックは OK ではなく NameChangedOnly で返します
                        if((_timerInfo.getName() != null) && _timerInfo.getName().equals(_timerInfoBk.getName())){
                            //変更なしです。
                            _interfaceCallbacks.onTimerDialogResult(_position, TimerDialogResult.Cancel, _timerInfo);
                        }else {
                            //「名前」だけの変更です。
                            _interfaceCallbacks.onTimerDialogResult(_position, TimerDialogResult.NameChangedOnly, _timerInfo);
                        }
                        // Both no-change outcomes close the dialog without running the overlap
                        // check.
                        dismiss();
                    }else{
                        //変更されています。タイマーの設定が重複していないか確認します。
                        String same_timer_name = CanSetupTimer(_position, _timerInfo);
                        // CanSetupTimer returns null when no conflict is found, or else the name
                        // of a conflicting timer, which the toast below shows in parentheses.
                        if(same_timer_name == null) {
                            //重複するタイマーがなかった
                            _interfaceCallbacks.onTimerDialogResult(_position, TimerDialogResult.OK, _timerInfo);
                            // On a conflict the dialog stays open, so the user can change the
                            // times, state or tower and press OK again.
                            dismiss();
                        }else{
                            Toast.makeText(_context, _context.getString(R.string.timer_dialog_error_message) + "(" + same_timer_name + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Restores `_timerInfo` from the snapshot before reporting Cancel with a null timer. Both
     * steps run only when callbacks are set, but the dialog closes in either case.
     */
    private final View.OnClickListener _mButtonOkOnClickListener_Cancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mButtonOkOnClickListener_Cancel");
            if(_interfaceCallbacks != null){
                _timerInfo.updateTimerInfo(_timerInfoBk);

                _interfaceCallbacks.onTimerDialogResult(_position, TimerDialogResult.Cancel, null);
            }
            dismiss();
        }
    };

    /**
     * Shared by both time labels; any view other than the start label is treated as the end time.
     */
    private final View.OnClickListener _mButtonOkOnClickListener_Timer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mButtonOkOnClickListener");
            if(v.getId() == R.id.timer_textview_start){
                SetTimeShow(EditArea.StartTime);
            }else{
                SetTimeShow(EditArea.EndTime);
            }
        }
    };

    /**
     * Opens the tower picker preselected with the current tower's integer value; the choice comes
     * back through ControlDialogItems.onDialogTowerResult, which updates `_timerInfo` and the
     * label.
     */
    private final View.OnClickListener _mOnClickListener_Tower = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_Tower");
            DialogItems dialogItems = new DialogItems();

            ControlDialogItems controlDialogItems = new ControlDialogItems();
            dialogItems.setCallbacks(controlDialogItems);
            dialogItems.showDialogTower(_activity, _context, _timerInfo.getTower().getInt());
        }
    };

    /**
     * Same flow as the tower picker, for the output value; the result arrives in
     * onDialogOutputResult.
     */
    private final View.OnClickListener _mOnClickListener_Output = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_Output");
            DialogItems dialogItems = new DialogItems();

            ControlDialogItems controlDialogItems = new ControlDialogItems();
            dialogItems.setCallbacks(controlDialogItems);
            dialogItems.showDialogOutput(_activity, _context, _timerInfo.getOutput().getInt());
        }
    };

    private final View.OnClickListener _mOnClickListener_AllDay = new View.OnClickListener() {
        // Sets both start and end to 00:00 in the model and on the labels; the TimePicker is not
        // involved, so `_editArea` is left unchanged.
        public void onClick(View v) {
            LogManager.getInstance().write(LOG_TAG + "_mOnCheckedChangeListener_AllDay");
            //時刻を 00:00 ～ 00:00 にしたい
            _timerInfo.setStartHour((byte)0);
            _timerInfo.setStartMinutes((byte)0);
            _timerInfo.setEndHour((byte)0);
            _timerInfo.setEndMinutes((byte)0);

            //表示
            SetTimeText(_textviewEnd, 0, 0);
            // SetTimeText formats hour 0 and minute 0 as " 0:00", with the hour padded by a space.
            SetTimeText(_textviewStart, 0, 0);
        }
    };

    //月火水木金土日
    private final View.OnClickListener _mOnClickListener_DayOfWeek = new View.OnClickListener() {@Override
                                                                                                 public void onClick(View v) {
        // Maps the clicked checkbox's id to its weekday flag and sets or clears that flag from the
        // box's new checked state.
        LogManager.getInstance().write(LOG_TAG + "_mOnClickListener_DayOfWeek");

        //CheckBox
        int view_id = v.getId();
        // An id outside the seven weekday boxes keeps Enable_All, so the update below would then
        // apply to that value.
        TimerInfo.EnableDayOfWeek enableDayOfWeek = TimerInfo.EnableDayOfWeek.Enable_All;
        switch (view_id) {
            case R.id.checkbox_monday:
                enableDayOfWeek = TimerInfo.EnableDayOfWeek.Enable_Monday;
                break;
            case R.id.checkbox_tuesday:
                enableDayOfWeek = TimerInfo.EnableDayOfWeek.Enable_Tuesday;
                break;
            case R.id.checkbox_wednesday:
                enableDayOfWeek = TimerInfo.EnableDayOfWeek.Enable_Wednesday;
                break;
            case R.id.checkbox_thursday:
                enableDayOfWeek = TimerInfo.EnableDayOfWeek.Enable_Thursday;
                break;
            case R.id.checkbox_friday:
                enableDayOfWeek = TimerInfo.EnableDayOfWeek.Enable_Friday;
                break;
            case R.id.checkbox_saturday:
                enableDayOfWeek = TimerInfo.EnableDayOfWeek.Enable_Saturday;
                break;
            case R.id.checkbox_sunday:
                enableDayOfWeek = TimerInfo.EnableDayOfWeek.Enable_Sunday;
                break;
            default:
                break;
        }

        // The cast holds because SetEnableDayOfWeek attaches this listener only to the seven
        // weekday checkboxes.
        CheckBox checkBox = (CheckBox)v;

        // isChecked already reflects the toggle by the time the click listener runs.
        if(checkBox.isChecked()) {
            _timerInfo.updateEnableDayOfWeek(true, enableDayOfWeek);
        }else{
            _timerInfo.updateEnableDayOfWeek(false, enableDayOfWeek);
        }
    }
    };

    //タイマー「ON,Off」
    private final RadioGroup.OnCheckedChangeListener _mOnClickListener_TimerStatus = new RadioGroup.OnCheckedChangeListener() {

        // Compares the view found for checkedId with the On button by reference; every other id,
        // including a cleared group, stores Off.
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

            RadioButton radioButton = _dialog.findViewById(checkedId);
            RadioButton radioBtnON = _dialog.findViewById(R.id.timer_radiobutton_on);

            if (radioButton == radioBtnON) {
                _timerInfo.setTimerState(TimerStateInfo.Type.TimerState_Type_On);
            }else{
                _timerInfo.setTimerState(TimerStateInfo.Type.TimerState_Type_Off);
            }
        }
    };

    /**
     * Writes the chosen time into whichever pair `_editArea` names. Hours 0 to 23 and minutes 0 to
     * 59 fit in a byte. Any value other than StartTime, including None, goes to the end time.
     */
    private final TimePickerDialog.OnTimeSetListener _mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            LogManager.getInstance().write(LOG_TAG + "_mOnTimeSetListener");
            if(_editArea == EditArea.StartTime){
                _timerInfo.setStartHour((byte)hourOfDay);
                _timerInfo.setStartMinutes((byte)minute);

                //表示
                SetTimeText(_textviewStart, hourOfDay, minute);
            }else{
                _timerInfo.setEndHour((byte)hourOfDay);
                _timerInfo.setEndMinutes((byte)minute);

                SetTimeText(_textviewEnd, hourOfDay, minute);
            }
        }
    };

    /**
     * Receives results from the DialogItems pickers and converts each integer back to its enum
     * type through getType. The Cancel flags are ignored, so each result overwrites the current
     * value.
     */
    private class ControlDialogItems implements DialogItems.InterfaceCallbacks {

        @Override
        public void onDialogOutputResult(int result, boolean Cancel) {
            LogManager.getInstance().write(LOG_TAG + "onDialogOutputResult");
            //キャンセルはない
            _timerInfo.setOutput(OutputInfo.Type.getType(result));
            // The label is refreshed from the stored value, so it shows whatever getType produced
            // for the result.
            _textviewOutput.setText(_timerInfo.getOutput().getString());
        }

        @Override
        public void onDialogTowerResult(int result, boolean Cancel) {
            LogManager.getInstance().write(LOG_TAG + "onDialogTowerResult");
            //キャンセルはない
            _timerInfo.setTower(TowerInfo.Type.getType(result));
            // Same conversion for the tower, and the tower label is refreshed from the stored
            // value.
            _textviewTower.setText(_timerInfo.getTower().getString());
        }

        /**
         * Required by DialogItems.InterfaceCallbacks; this dialog opens no input picker, so the
         * method only logs.
         */
        @Override
        public void onDialogInputResult(TowerInfo.Type tower, String name, boolean cancel) {
            LogManager.getInstance().write(LOG_TAG + "onDialogInputResult");
        }
    }

    //タイマーの時刻編集に利用する
    private enum EditArea
    {
        /**
         * Target of the next TimePicker result; None is the value before any time label has been
         * clicked.
         */
        StartTime,
        EndTime,
        None
    }

    /**
     * Saves the target first, then opens a 24-hour TimePickerDialog preset to the stored hour and
     * minute of that target.
     */
    private void SetTimeShow(EditArea editArea){
        LogManager.getInstance().write(LOG_TAG + "SetTimeShow");
        int hour, minute;

        //Editした場所を記憶しておく
        _editArea = editArea;

        if(editArea == EditArea.StartTime) {
            hour = _timerInfo.getStartHour();
            minute = _timerInfo.getStartMinutes();
        }else{
            hour = _timerInfo.getEndHour();
            minute = _timerInfo.getEndMinutes();
        }

        TimePickerDialog timerDialog = new TimePickerDialog(getContext(), _mOnTimeSetListener, hour, minute, true);
        timerDialog.show();
    }

    /**
     * Reads the weekday bit field once and, for each of the seven boxes, sets its checked state
     * from that bit before attaching the click listener.
     */
    private void SetEnableDayOfWeek(){
        LogManager.getInstance().write(LOG_TAG + "SetEnableDayOfWeek");
        //曜日のチェックボックスの初期化
        byte week_bits = _timerInfo.getEnableDayOfWeek();
        // Setting the state with setChecked before the listener is attached keeps these initial
        // values from being written back into `_timerInfo`.
        CheckBox checkBox;

        checkBox = _dialog.findViewById(R.id.checkbox_monday);
        if(_timerInfo.isEnableDayOfWeek(week_bits, TimerInfo.EnableDayOfWeek.Enable_Monday)){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(_mOnClickListener_DayOfWeek);

        checkBox = _dialog.findViewById(R.id.checkbox_tuesday);
        if(_timerInfo.isEnableDayOfWeek(week_bits, TimerInfo.EnableDayOfWeek.Enable_Tuesday)){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(_mOnClickListener_DayOfWeek);

        checkBox = _dialog.findViewById(R.id.checkbox_wednesday);
        if(_timerInfo.isEnableDayOfWeek(week_bits, TimerInfo.EnableDayOfWeek.Enable_Wednesday)){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(_mOnClickListener_DayOfWeek);

        checkBox = _dialog.findViewById(R.id.checkbox_thursday);
        if(_timerInfo.isEnableDayOfWeek(week_bits, TimerInfo.EnableDayOfWeek.Enable_Thursday)){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(_mOnClickListener_DayOfWeek);

        checkBox = _dialog.findViewById(R.id.checkbox_friday);
        if(_timerInfo.isEnableDayOfWeek(week_bits, TimerInfo.EnableDayOfWeek.Enable_Friday)){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(_mOnClickListener_DayOfWeek);

        checkBox = _dialog.findViewById(R.id.checkbox_saturday);
        if(_timerInfo.isEnableDayOfWeek(week_bits, TimerInfo.EnableDayOfWeek.Enable_Saturday)){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(_mOnClickListener_DayOfWeek);

        checkBox = _dialog.findViewById(R.id.checkbox_sunday);
        if(_timerInfo.isEnableDayOfWeek(week_bits, TimerInfo.EnableDayOfWeek.Enable_Sunday)){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(_mOnClickListener_DayOfWeek);
    }

    /**
     * Returns null when the edited timer may be saved, or the name of a conflicting timer. A timer
     * that is not On never conflicts. Otherwise each active span of the new timer is compared with
     * each span of every other On timer on a matching tower.
     */
    private String CanSetupTimer(int position, TimerInfo new_info){
        LogManager.getInstance().write(LOG_TAG + "canSetupTimer");

        //まず、ONでなかったら、設定ＯＫ
        if(new_info.getTimerState() != TimerStateInfo.Type.TimerState_Type_On){
            // Off timers cannot collide, so the list and calendar work below is skipped entirely.
            return null;
        }

        //position の番号以外の全部のタイマー情報をチェックすれば良い
        //すでに使っているTimer
        ArrayList<TimerInfo> array_timer = new ArrayList<>(DataManager.getInstance().getArrayTimerInfo());
        array_timer.remove(position);

        ArrayList<Calendar> array_calender_start_new = new ArrayList<>();
        ArrayList<Calendar> array_calender_end_new = new ArrayList<>();

        //変更された（次設定しようとする）タイマー情報を配列に変換する
        new_info.makeCalenderArray(array_calender_start_new, array_calender_end_new);

        // Stays null unless an overlap is found; a conflict found later in the loop over timers
        // replaces it.
        String name = null;

        boolean isLoopEnd = false;
        //設定済みのタイマー情報分だけループを取る必要がある
        for (TimerInfo compTimerInfo : array_timer) {
            //ONでないタイマーは無視する
            if(compTimerInfo.getTimerState() != TimerStateInfo.Type.TimerState_Type_On){
                continue;
            }
            //Towerが違うタイマーには影響しない
            if(compTimerInfo.isTowerMatch(new_info) == false){
                continue;
            }

            ArrayList<Calendar> array_calender_start_comp = new ArrayList<>();
            ArrayList<Calendar> array_calender_end_comp = new ArrayList<>();

            //比較するタイマーを配列に
            compTimerInfo.makeCalenderArray(array_calender_start_comp, array_calender_end_comp);

            //新しい（変更しようとする）タイマーがACTIVEな期間の数分  比較するタイマーのACTIVEな期間と比較する
            for(int cnt_new = 0;cnt_new < array_calender_start_new.size(); cnt_new++) {
                // The start and end lists are read at the same index, so makeCalenderArray is
                // relied on to fill them in matching pairs.
                Calendar calender_start_new = array_calender_start_new.get(cnt_new);
                Calendar calender_end_new = array_calender_end_new.get(cnt_new);

                for (int cnt_comp = 0; cnt_comp < array_calender_start_comp.size(); cnt_comp++) {
                    Calendar calender_start_comp = array_calender_start_comp.get(cnt_comp);
                    Calendar calender_end_comp = array_calender_end_comp.get(cnt_comp);

                    //カレンダーの設定に重複があるかをチェックする
                    if(IsWithinCalender(calender_start_comp, calender_end_comp, calender_start_new, calender_end_new)){
                        // The flag ends the inner and middle loops for this timer; the loop over
                        // timers has no break, so later timers are still examined.
                        name = compTimerInfo.getName();
                        LogManager.getInstance().write(LOG_TAG + "canSetupTimer(false)" + name);
                        isLoopEnd = true;
                        break;
                    }
                }
                if(isLoopEnd){
                    break;
                }
            }
        }

        return name;
    }

    /**
     * Returns true unless one of the cases below proves the two spans are apart. Equal start and
     * end instants match none of the cases, so that span is treated as overlapping. Because before
     * is strict, spans that only touch also count as overlapping.
     */
    private boolean IsWithinCalender(Calendar calendarA_Start, Calendar calendarA_End, Calendar calendarB_Start, Calendar calendarB_End) {
        LogManager.getInstance().write(LOG_TAG + "IsWithinCalender");
        boolean ret = true;

        // Calendar.MONTH is zero-based, so January appears as 00 in this log line.
        LogManager.getInstance().write(LOG_TAG + "A-Start-" +
                String.format("%d", calendarA_Start.get(Calendar.YEAR)) +
                "-" +
                String.format("%02d", calendarA_Start.get(Calendar.MONTH)) +
                "-" +
                String.format("%02d", calendarA_Start.get(Calendar.DAY_OF_MONTH)) +
                " " +
                String.format("%02d", calendarA_Start.get(Calendar.HOUR_OF_DAY)) +
                ":" +
                String.format("%02d", calendarA_Start.get(Calendar.MINUTE)) +
                ":" +
                String.format("%02d", calendarA_Start.get(Calendar.SECOND)) +
                " End -" +
                String.format("%d", calendarA_End.get(Calendar.YEAR)) +
                "-" +
                String.format("%02d", calendarA_End.get(Calendar.MONTH)) +
                "-" +
                String.format("%02d", calendarA_End.get(Calendar.DAY_OF_MONTH)) +
                " " +
                String.format("%02d", calendarA_End.get(Calendar.HOUR_OF_DAY)) +
                ":" +
                String.format("%02d", calendarA_End.get(Calendar.MINUTE)) +
                ":" +
                String.format("%02d", calendarA_End.get(Calendar.SECOND)));

        LogManager.getInstance().write(LOG_TAG + "B-Start-" +
                String.format("%d", calendarB_Start.get(Calendar.YEAR)) +
                "-" +
                String.format("%02d", calendarB_Start.get(Calendar.MONTH)) +
                "-" +
                String.format("%02d", calendarB_Start.get(Calendar.DAY_OF_MONTH)) +
                " " +
                String.format("%02d", calendarB_Start.get(Calendar.HOUR_OF_DAY)) +
                ":" +
                String.format("%02d", calendarB_Start.get(Calendar.MINUTE)) +
                ":" +
                String.format("%02d", calendarB_Start.get(Calendar.SECOND)) +
                " End -" +
                String.format("%d", calendarB_End.get(Calendar.YEAR)) +
                "-" +
                String.format("%02d", calendarB_End.get(Calendar.MONTH)) +
                "-" +
                String.format("%02d", calendarB_End.get(Calendar.DAY_OF_MONTH)) +
                " " +
                String.format("%02d", calendarB_End.get(Calendar.HOUR_OF_DAY)) +
                ":" +
                String.format("%02d", calendarB_End.get(Calendar.MINUTE)) +
                ":" +
                String.format("%02d", calendarB_End.get(Calendar.SECOND)) );

            //一般的な設定, Start ガ End の前
            if (calendarB_Start.before(calendarB_End) && calendarA_Start.before(calendarA_End)) {
                // Both spans run forward. For A 10:00 to 12:00 and B 08:00 to 09:00, B starts and
                // ends before A starts, so the result is false; for B 12:00 to 14:00, A's end is
                // not strictly before B's start, so the result stays true.
                if (calendarB_Start.before(calendarA_Start) && calendarB_End.before(calendarA_Start)) {
                    ret = false;
                }else if (calendarA_End.before(calendarB_Start) && calendarA_End.before(calendarB_End)) {
                    ret = false;
                }
            //B の End が Start より前（日をまたぐ）場合
            }else if(calendarB_End.before(calendarB_Start) && calendarA_Start.before(calendarA_End)){
                // B's end lies before its start. With A 10:00 to 12:00 and B 22:00 to 06:00 on the
                // same date, 06:00 is before 10:00 and 12:00 is before 22:00, so the result is
                // false.
                if (calendarB_End.before(calendarA_Start) && calendarA_End.before(calendarB_Start)) {
                    ret = false;
                }
            //A の End が Start より前（日をまたぐ）場合
            }else if(calendarB_Start.before(calendarB_End) && calendarA_End.before(calendarA_Start)){
                // Mirror of the previous case with A as the span whose end lies before its start;
                // two spans that both have this shape match no case and stay true.
                if (calendarA_End.before(calendarB_Start) && calendarB_End.before(calendarA_Start)) {
                    ret = false;
                }
            }

            LogManager.getInstance().write(LOG_TAG + "IsWithinCalender:Result=" + String.valueOf(ret));

        return ret;
    }

    private void SetTimerOff(){
        LogManager.getInstance().write(LOG_TAG + "SetTimerOff");
        //OFFに設定します。タイマーのステータスも「OFF」にする
        _timerInfo.setTimerState(TimerStateInfo.Type.TimerState_Type_Off);
        // Checking the Off button also runs the radio group listener, which stores Off again.
        RadioButton radioButton = _dialog.findViewById(R.id.timer_radiobutton_off);
        radioButton.setChecked(true);
    }

    //引数で指定された名前と同じ名前が自分以外のタイマーにすでに設定されていたら、その場所を返す
    //すでに設定されていないなら -1 を返す
    private int GetSameNameIndex(String newname){
        // Reads the live DataManager list, skips null entries, null names and the entry at
        // `_position`, and compares names exactly with equals. A null name returns -1 without
        // scanning.
        LogManager.getInstance().write(LOG_TAG + "GetSameNameIndex");
        int ret = -1;

        if(newname != null) {
            ArrayList<TimerInfo> arrayTimerList = DataManager.getInstance().getArrayTimerInfo();
            TimerInfo timerInfo;

            for (int cnt = 0; cnt < arrayTimerList.size(); cnt++) {
                timerInfo = arrayTimerList.get(cnt);

                if ((timerInfo != null) && (timerInfo.getName() != null)){
                    if(cnt != _position){
                        if (timerInfo.getName().equals(newname)) {
                            ret = cnt;
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    private void SetTimeText(TextView textView, int hour, int minute){
        // The hour is padded with a space and the minute with a zero; 9 and 5 give " 9:05".
        String time = String.format("%2d", hour) + ":" + String.format("%02d", minute);

        textView.setText(time);
    }

    /**
     * Must be set before OK is pressed, since OK neither reports nor closes without it; Cancel
     * closes either way but reports only when it is set.
     */
    public void setCallbacks(InterfaceCallbacks callbacks) {
        _interfaceCallbacks = callbacks;
    }

}
