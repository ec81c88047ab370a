/*
 * Edits the low and medium on/off values of an EngineOutputInfo in a custom dialog and reports the
 * outcome through InterfaceCallbacks. newInstance stores the starting value in the fragment
 * arguments, and onCreateDialog reads it back as the kept copy, builds the layout and fills four
 * text fields. OK parses each field and falls back to the kept copy for any field that is not a
 * usable number; High values are always copied from that copy. CANCEL reports the kept copy, and
 * the initial-value button only refills the fields.
 */
package jp.fensaria.diffuser.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.model.EngineOutputInfo;
import jp.fensaria.diffuser.util.LogManager;

public class EngineOutputDialogFragment extends DialogFragment {

    private final String LOG_TAG = "EngineOutputDialogFragment :";
    // Dialogに渡すBundle用のキー名
    private static final String DIALOG_BUNDLE_VALUE = "value";

    // Callback用のInterface
    public interface InterfaceCallbacks {
        void onEngineOutputDialogResult(EngineOutputInfo info);
    }

    // Callback用の変数
    private InterfaceCallbacks _interfaceCallbacks;

    /**
     * The value the dialog opened with: CANCEL returns it, and it supplies the fallback for any
     * unparsable field and both High values.
     */
    private EngineOutputInfo _engineOutputInfoBk;

    // Engine出力のwidget
    private EditText _editTextLowOn;
    private EditText _editTextLowOff;
    private EditText _editTextMediumOn;
    private EditText _editTextMediumOff;
    /**
     * インスタンス化するメソッド
     */
    public static EngineOutputDialogFragment newInstance(EngineOutputInfo value) {
        // The value travels as a Serializable in the arguments bundle, which the framework keeps
        // when it recreates the fragment.
        EngineOutputDialogFragment engineOutputDialogFragment = new EngineOutputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DIALOG_BUNDLE_VALUE, value);
        engineOutputDialogFragment.setArguments(bundle);
        return engineOutputDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogManager.getInstance().write(LOG_TAG + "onCreateDialog");
        Dialog dialog = new Dialog(getActivity());
        Bundle bundle = getArguments();
        // Without arguments the dialog is returned empty, and the text fields stay null.
        if (bundle != null) {
            _engineOutputInfoBk = (EngineOutputInfo) bundle.getSerializable(DIALOG_BUNDLE_VALUE);
            // requestFeature must come before setContentView; the window then gets full width
            // after the content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.input_engine_output);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            Button button_ok = (Button) dialog.findViewById(R.id.button_output_ok);
            button_ok.setOnClickListener(_mButtonOkOnClickListener_OK);

            Button button_cancel = (Button) dialog.findViewById(R.id.button_output_cancel);
            button_cancel.setOnClickListener(_mButtonOkOnClickListener_Cancel);

            Button button_init = (Button) dialog.findViewById(R.id.button_output_initial);
            button_init.setOnClickListener(_mButtonOkOnClickListener_Init);

            _editTextLowOff = (EditText) dialog.findViewById(R.id.engine_edittext_low_off);
            _editTextLowOn = (EditText) dialog.findViewById(R.id.engine_edittext_low_on);
            _editTextMediumOff = (EditText) dialog.findViewById(R.id.engine_edittext_medium_off);
            _editTextMediumOn = (EditText) dialog.findViewById(R.id.engine_edittext_medium_on);

            // Fills the fields only when the dialog is created, so they show the values the dialog
            // was opened with.
            SetEditTextValue(_engineOutputInfoBk);

        }
        return dialog;
    }

    //  表示 EditText Valueを設定
    private void SetEditTextValue(EngineOutputInfo value){
        LogManager.getInstance().write(LOG_TAG + "SetEditTextValue");
        _editTextLowOn.setText(String.valueOf(value.getLowOn()));
        _editTextLowOff.setText(String.valueOf(value.getLowOff()));
        // The "Medium" fields are bound to the model's Middle values.
        _editTextMediumOn.setText(String.valueOf(value.getMiddleOn()));
        _editTextMediumOff.setText(String.valueOf(value.getMiddleOff()));
    }
    //  初期値を設定（EditText）
    private void InitEditTextValue(){
        LogManager.getInstance().write(LOG_TAG + "InitEditTextValue");
        // Defaults come from setInitial and only reach the text fields; nothing is reported until
        // OK is pressed.
        EngineOutputInfo value = new EngineOutputInfo();
        value.setInitial();
        _editTextLowOn.setText(String.valueOf(value.getLowOn()));
        _editTextLowOff.setText(String.valueOf(value.getLowOff()));
        _editTextMediumOn.setText(String.valueOf(value.getMiddleOn()));
        _editTextMediumOff.setText(String.valueOf(value.getMiddleOff()));
    }
    private EngineOutputInfo GetEditTextValue(){
        LogManager.getInstance().write(LOG_TAG + "GetEditTextValue");
        EngineOutputInfo value = new EngineOutputInfo();

        // -1 means "not usable": an empty field, non-digits, a value outside int range, or a typed
        // -1 all take the kept value. Example: LowOn "abc" keeps the old LowOn, while "-5" is
        // stored as -5.
        int temp_value = -1;
        String temp_string = _editTextLowOn.getText().toString();
        temp_value = ParserInt(temp_string);
        if(temp_value != -1)
            value.setLowOn(temp_value);
        else
            value.setLowOn(_engineOutputInfoBk.getLowOn());
        temp_string = _editTextLowOff.getText().toString();
        temp_value = ParserInt(temp_string);
        if(temp_value != -1)
            value.setLowOff(temp_value);
        else
            value.setLowOff(_engineOutputInfoBk.getLowOff());
        temp_string = _editTextMediumOn.getText().toString();
        temp_value = ParserInt(temp_string);
        if(temp_value != -1)
            value.setMiddleOn(temp_value);
        else
            value.setMiddleOn(_engineOutputInfoBk.getMiddleOn());
        temp_string = _editTextMediumOff.getText().toString();
        temp_value = ParserInt(temp_string);
        if(temp_value != -1)
            value.setMiddleOff(temp_value);
        else
            value.setMiddleOff(_engineOutputInfoBk.getMiddleOff());
        // High is not shown in this dialog, so it keeps the original value.
        value.setHighOn(_engineOutputInfoBk.getHighOn());
        value.setHighOff(_engineOutputInfoBk.getHighOff());

        return value;
    }

    private int ParserInt(String string){
        int result = -1;
        // Empty text skips parsing; Integer.parseInt rejects surrounding spaces, so " 12" also
        // yields -1.
        if(!string.equals("")){
            try
            {
                result = Integer.parseInt(string);
            }
            catch (NumberFormatException e)
            {
                result = -1 ;
            }
        }
        return result;
    }

    // 初期値ボタン
    private final View.OnClickListener _mButtonOkOnClickListener_Init = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogManager.getInstance().write(LOG_TAG + "_mButtonOkOnClickListener_Init");

            InitEditTextValue();
        }
    };
    // ok EditText Value
    private final View.OnClickListener _mButtonOkOnClickListener_OK = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogManager.getInstance().write(LOG_TAG + "_mButtonOkOnClickListener_OK");

            // Builds the result from the fields, reports it if a listener is set, and then closes
            // the dialog.
            EngineOutputInfo value = GetEditTextValue();
            if(_interfaceCallbacks != null){
                _interfaceCallbacks.onEngineOutputDialogResult(value);
            }
            dismiss();
        }
    };

    // Cancel
    private final View.OnClickListener _mButtonOkOnClickListener_Cancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogManager.getInstance().write(LOG_TAG + "_mButtonOkOnClickListener_Cancel");

            if(_interfaceCallbacks != null){
                // Reports the unchanged starting value, so the listener hears back from both OK
                // and CANCEL.
                _interfaceCallbacks.onEngineOutputDialogResult(_engineOutputInfoBk);
            }
            dismiss();
        }
    };

    /**
     * Stored only on this instance; until it is called, the buttons close the dialog without
     * reporting.
     */
    public void setCallbacks(InterfaceCallbacks interfaceCallbacks) {
        //callbacksの取得
        _interfaceCallbacks = interfaceCallbacks;
    }
}
