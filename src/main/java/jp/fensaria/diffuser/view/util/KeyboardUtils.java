/*
 * Starts the activity's window with the soft keyboard hidden and the layout resizing to make room
 * when the keyboard is shown.
 */
package jp.fensaria.diffuser.view.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * このクラスは、表示中画面のキーボード処理に関するユーティリティ機能を提供します。
 *
 */
public class KeyboardUtils {

    /**
     * 画面表示時にキーボードを非表示状態で表示します。
     */
    public void initHidden(Activity activity) {
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
