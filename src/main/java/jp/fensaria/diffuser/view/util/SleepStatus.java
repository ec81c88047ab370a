/*
 * Controls whether the device may sleep while a given window is showing, by clearing or setting
 * its keep-screen-on flag. Failures are only logged, so callers never see an exception.
 */
package jp.fensaria.diffuser.view.util;

import android.view.Window;
import android.view.WindowManager;

import jp.fensaria.diffuser.util.LogManager;

/**
 * このクラスは、画面表示ステータス（スリープにするか、スリープを解除するか）を設定する機能を提供します.
 *
 */
public class SleepStatus {

    // ログ用タグ
    private final String LOG_TAG = "SleepStatus :";

    /**
     * 画面表示ステータスを設定する機能を提供します.
     *
     * @param window 対象のWindow
     * @param isSleep スリープを許可するに変更する場合、true<br>
     * スリープを許可しないに変更する場合、false
     */
    public void setSleepStatus(Window window, boolean isSleep) {
        try {
            // Passing true clears the flag so the system's normal timeout applies again, while
            // false adds it so the display stays on while this window is visible.
            if (isSleep) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            // ログ出力
            LogManager.getInstance().write(LOG_TAG + "setSleepStatus:" + e.toString());
        }
    }
}
