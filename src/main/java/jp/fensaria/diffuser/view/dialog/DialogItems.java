/*
 * Shows three modal AlertDialogs, an output chooser, a tower chooser and a text editor, and
 * reports the OK or CANCEL result through one InterfaceCallbacks listener. One instance shows at
 * most one dialog at a time: _isShown is set after show and is cleared only by the OK and CANCEL
 * handlers, so while a dialog is open, further show calls return at once. The two choosers share
 * _selectIndex, which follows the radio selection while a dialog is open.
 */
package jp.fensaria.diffuser.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.model.TowerInfo;
import jp.fensaria.diffuser.util.LogManager;

public class DialogItems{

    // ログ
    private final String LOG_TAG = "DialogItems :";

    /**
     * True from show until OK or CANCEL is pressed; it blocks a second dialog from this instance.
     */
    private boolean _isShown;
    /**
     * On cancel each result carries the value the dialog was opened with, not the current
     * selection or text.
     */
    public interface InterfaceCallbacks{
        void onDialogTowerResult(int selectIndex, boolean cancel);
        void onDialogOutputResult(int selectIndex, boolean cancel);
        void onDialogInputResult(TowerInfo.Type towerType, String text, boolean cancel);
    }
    /**
     * Current radio position; both chooser dialogs overwrite it, which is safe only because one
     * dialog is open at a time.
     */
    private int _selectIndex = 0;

    /**
     * コンストラクタ
     */
    public DialogItems()
    {
        _isShown = false;
    }

    /**
     * 出力選択ダイアログ
     */
    public void showDialogOutput(Activity activity, Context context, final int index)
    {
        // index is an output value, not a list position; the loop below maps it to the position in
        // output_type_integer.
        LogManager.getInstance().write(LOG_TAG + "showDialogOutput");

        if (_isShown)
            return;

        String[] arrayRadioButtonOutput = activity.getResources().getStringArray(R.array.output_type);
        final int[] arrayRadioButtonOutputVal = activity.getResources().getIntArray(R.array.output_type_integer);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // AlertDialogにタイトルを設定します.
        alertDialog.setTitle(context.getString(R.string.control_output_dialog));
        int selectIndex = 0;
        // Finds the position whose value equals index. Example: with values {10, 20, 30} and index
        // 20, selectIndex becomes 1. With no match it stays 0, the first item; with duplicates the
        // last match wins.
        for(int cnt = 0;cnt < arrayRadioButtonOutputVal.length;cnt++)
        {
            if(arrayRadioButtonOutputVal[cnt] == index)
            {
                selectIndex = cnt;
            }
        }
        _selectIndex = selectIndex;
        // ListItemを設定します.
        alertDialog.setSingleChoiceItems(
                arrayRadioButtonOutput,
                selectIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _selectIndex = which;
                    }
                });

        // OKボタンを設定します.
        alertDialog.setPositiveButton(
                context.getString(R.string.string_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(_mInterfaceCallbacks != null && arrayRadioButtonOutputVal != null )
                        {
                            // Maps the chosen position back to its value, so callers always get
                            // values, never positions.
                            _mInterfaceCallbacks.onDialogOutputResult(arrayRadioButtonOutputVal[_selectIndex],false);
                        }
                        _isShown = false;
                    }
                });

        // CANCELボタンを設定します.
        alertDialog.setNegativeButton(
                context.getString(R.string.string_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(_mInterfaceCallbacks != null)
                        {
                            // Reports the original value unchanged, with cancel set to true.
                            _mInterfaceCallbacks.onDialogOutputResult(index,true);
                        }
                        _isShown = false;
                    }
                });
        // Back and outside taps cannot close the dialog, so one of the two buttons always runs and
        // clears _isShown.
        alertDialog.setCancelable(false);
        alertDialog.show();
        _isShown = true;
    }
    /**
     * Tower選択ダイアログ
     */
    public void showDialogTower(Activity activity, Context context, int selectIndex)
    {
        // Unlike the output chooser, selectIndex here is used directly as a position in
        // target_type, and OK reports a position.
        LogManager.getInstance().write(LOG_TAG + "showDialogTower");

        if(_isShown)
            return;

        _selectIndex = selectIndex;
        String[] arrayRadioButton = activity.getResources().getStringArray(R.array.target_type);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // AlertDialogにタイトルを設定します.
        alertDialog.setTitle(context.getString(R.string.control_tower_dialog));

        // ListItemを設定します.
        alertDialog.setSingleChoiceItems(
                arrayRadioButton,
                selectIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _selectIndex = which;
                    }
                });
        // OKボタンを設定します.
        alertDialog.setPositiveButton(
                context.getString(R.string.string_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(_mInterfaceCallbacks != null )
                        {
                            _mInterfaceCallbacks.onDialogTowerResult(_selectIndex,false);
                        }
                        _isShown = false;
                    }
                });

        // CANCELボタンを設定します.
        alertDialog.setNegativeButton(
                context.getString(R.string.string_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(_mInterfaceCallbacks != null )
                        {
                            // Uses the parameter captured when the dialog was built, so cancel
                            // reports the position it opened with.
                            _mInterfaceCallbacks.onDialogTowerResult(selectIndex,true);
                        }
                        _isShown = false;
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
        _isShown = true;
    }

    /**
     * 名前編集ダイアログ
     */
    public void showInputDialog(TowerInfo.Type towerType, Context context, String initText)
    {
        // towerType is only passed back with the result; the dialog shows initText in one
        // EditText.
        LogManager.getInstance().write(LOG_TAG + "showInputDialog");

        if(_isShown)
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        //input_dialog.xmlをレイアウトに設定
        View viewDialog = inflater.inflate(R.layout.input_dialog, null);
        final EditText editText = (EditText)viewDialog.findViewById(R.id.editText);
        // Selecting all lets the first keystroke replace the old name.
        editText.setText(initText);
        editText.selectAll();

        alertDialogBuilder.setView(viewDialog);

        // OKボタン
        alertDialogBuilder.setPositiveButton(context.getString(R.string.string_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (_mInterfaceCallbacks != null)
                {
                    // Reports the text exactly as typed, with no trimming or checks; it may be
                    // empty.
                    _mInterfaceCallbacks.onDialogInputResult(towerType, editText.getText().toString(), false);
                }
                _isShown = false;
            }
        });

        // CANCELボタン
        alertDialogBuilder.setNegativeButton(context.getString(R.string.string_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (_mInterfaceCallbacks != null)
                {
                    _mInterfaceCallbacks.onDialogInputResult(towerType, initText, true);
                }
                _isShown = false;
            }
        });

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
        _isShown = true;
    }

    /**
     * コールバック設定
     */
    private InterfaceCallbacks _mInterfaceCallbacks;
    /**
     * May stay null; each handler then reports nothing but still clears _isShown.
     */
    public void setCallbacks(InterfaceCallbacks interfaceCallbacks){
        _mInterfaceCallbacks = interfaceCallbacks;
    }

}
