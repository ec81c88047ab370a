/*
 * Updates the connection icon, the timer icon and the device name on the current screen. Each
 * status value maps to a fixed image on one or both of two ImageViews that are looked up by ID in
 * the activity passed in, and a view the screen lacks is skipped. defaultConnectName shows the
 * default name and then applies Disconnect, which also resets the timer icon. Every public method
 * writes its input to the log before touching any view.
 */
package jp.fensaria.diffuser.view.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.util.LogManager;

/**
 * このクラスは、現在画面の機器接続／切断ステータス表示機能を提供します.
 *
 */
public class UpdateStatusView {

    // ログ用タグ
    private final String LOG_TAG = "UpdateStatusView :";

    /**
     * 現在画面の機器接続／切断ステータス表示機能定義します.
     *
     */
    public enum ConnectStatus {
        /**
         * Connect, Connecting, Disconnect and DiffuserStatus_Error change the connection icon,
         * Timer_Match and Timer_MissMatch change only the timer icon, and Disconnect changes both.
         */
        Connect, Connecting, Disconnect, DiffuserStatus_Error, Timer_Match, Timer_MissMatch,
    }

    /**
     * 現在画面の機器接続／切断ステータスを表示機能を提供します.
     *
     * @Activity Activityクラス
     * @ConnectStatus #接続／切断ステータス
     */
    public void updateConnectStatus(Activity activity, ConnectStatus connectStatus) {

        // ログ出力
        LogManager.getInstance().write(LOG_TAG + "updateConnectStatus:" + connectStatus.toString());

        // 機器接続ステータスに応じた表示を行う
        switch (connectStatus) {
            // 接続試行中の場合
            case Connecting:
                // 画面内の接続ステータス表示に対する参照を取得.
                // nullの場合は何もしない
                ImageView connectImage = (ImageView) activity
                        .findViewById(R.id.diffuser_image_connect_state);
                // Views are looked up on every call rather than cached, so the same instance works
                // for whichever activity is passed.
                if (connectImage != null) {
                    connectImage.setImageResource(R.mipmap.setuzoku_try);
                }

                break;
            // 接続中の場合
            case Connect:
                // 画面内の接続ステータス表示に対する参照を取得.
                // nullの場合は何もしない
                ImageView image = (ImageView) activity
                        .findViewById(R.id.diffuser_image_connect_state);
                if (image != null) {
                    image.setImageResource(R.mipmap.setuzoku_kan);
                }

                break;
            // 未接続の場合
            case Disconnect:
                // 画面内の接続ステータス表示に対する参照を取得.
                // nullの場合は何もしない
                ImageView keikoku = (ImageView) activity
                        .findViewById(R.id.diffuser_image_connect_state);
                // Disconnect shows the same warning image as DiffuserStatus_Error, so the
                // connection icon alone cannot tell the two apart.
                if (keikoku != null) {
                    keikoku.setImageResource(R.mipmap.keikoku);
                }
                // タイマーステータスは初期化
                ImageView timer = (ImageView) activity
                        .findViewById(R.id.diffuser_image_db_state);
                // The timer icon falls back to the mismatch image, so the screen never keeps a
                // stale match indication after the link is lost.
                if (timer != null) {
                    timer.setImageResource(R.mipmap.timer_fuichi);
                }

                break;
            // ディフューザーステータスエラーが発生した場合
            case DiffuserStatus_Error:
                // 画面内の接続ステータス表示に対する参照を取得.
                // nullの場合は何もしない
                ImageView keikoku_error = (ImageView) activity
                        .findViewById(R.id.diffuser_image_connect_state);
                // Unlike Disconnect, an error leaves the timer icon as it was.
                if (keikoku_error != null) {
                    keikoku_error.setImageResource(R.mipmap.keikoku);
                }

                break;
            // タイマーが一致した場合
            case Timer_Match:
                // 画面内のタイマーステータス表示に対する参照を取得.
                // nullの場合は何もしない
                ImageView timerMatch = (ImageView) activity
                        .findViewById(R.id.diffuser_image_db_state);
                // The timer cases never touch the connection icon, so it keeps whatever the last
                // connection status set.
                if (timerMatch != null) {
                    timerMatch.setImageResource(R.mipmap.timer_ichi);
                }

                break;
            // タイマーが不一致の場合
            case Timer_MissMatch:
                // 画面内のタイマーステータス表示に対する参照を取得.
                // nullの場合は何もしない
                ImageView timerMissMatch = (ImageView) activity
                        .findViewById(R.id.diffuser_image_db_state);
                if (timerMissMatch != null) {
                    timerMissMatch.setImageResource(R.mipmap.timer_fuichi);
                }

                // The switch has no default branch, so an enum value without a case here would
                // change nothing beyond the log line.
                break;
        }
    }

    /**
     * 現在画面のディフューザー名表示を変更する機能を提供します.
     *
     * @Activity Activityクラス
     * @param showString 表示する文字列
     */
    public void updateConnectName(Activity activity, String showString) {

        // ログ出力
        LogManager.getInstance().write(LOG_TAG + "updateConnectName:" + showString);

        // 画面に表示する文字列を変更
        TextView textView = (TextView) activity.findViewById(R.id.diffuser_name);
        // Unlike the icon updates, this view is used without a null check, so callers must only
        // pass an activity whose layout contains the name TextView.
        textView.setText(showString);
    }

    /**
     * デフォルトのディフューザー名表示機能を提供します.
     *
     * @Activity Activityクラス
     * @Context Contextクラス
     */
    public void defaultConnectName(Activity activity, Context context) {

        // ログ出力
        LogManager.getInstance().write(LOG_TAG + "defaultConnectName");

        // The name is set before the status, so the default text and the disconnected icons appear
        // together, and the Disconnect step also resets the timer icon to mismatch.
        updateConnectName(activity, context.getString(R.string.diffuser_name_default));
        // 機器ステータス表示も切断になる
        updateConnectStatus(activity, ConnectStatus.Disconnect);
    }
}
