/*
 * Renders each TimerInfo as a list row: its name, a start–end time range, an on/off state, tower
 * and output labels, and seven weekday cells coloured as enabled or disabled. getView reuses rows
 * through a ViewHolder kept in the view's tag and rewrites every cell on each call, so nothing
 * from a recycled row's previous timer survives. Missing state, tower or output values show the
 * unknown string, and SetState gives the state cell and the weekday cells the same two colour
 * schemes, driven by the timer's state and its weekday mask.
 */
package jp.fensaria.diffuser.view.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.model.TimerStateInfo;
import jp.fensaria.diffuser.util.LogManager;

/**
 タイマー画面のリスト制御
 */
public class TimerArrayAdapter extends ArrayAdapter<TimerInfo>
{
    //private
    private final String LOG_TAG = "TimerArrayAdapter :";
    /**
     * Used only to inflate new rows of list_timer.
     */
    private final LayoutInflater _mLayoutInflater;
    private final Context _context;
    /**
     * The list also handed to the base adapter; getView indexes it directly by position.
     */
    private final List<TimerInfo> _arrayTimerInfo;

    //コンストラクタ
    public TimerArrayAdapter( Context context, List<TimerInfo> arrayTimerInfo )
    {
        //基底コンストラクタを呼び出す
        super( context, R.layout.list_timer, arrayTimerInfo );

        LogManager.getInstance().write( LOG_TAG + "TimerArrayAdapter" );

        //初期化
        this._mLayoutInflater       = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._context               = context;
        this._arrayTimerInfo        = arrayTimerInfo;
    }

    /*
        タイマーの表示

        timer_header_name           - 予約名
        timer_header_timer          - 時間
        timer_header_tower          - 背丈
        timer_header_output         - 噴霧出力
        timer_header_timer_state    - 予約有効有効無効
        timer_header_monday         - 曜日(有効or無効)
        timer_header_tuesday        - 曜日(有効or無効)
        timer_header_wednesday      - 曜日(有効or無効)
        timer_header_thursday       - 曜日(有効or無効)
        timer_header_friday         - 曜日(有効or無効)
        timer_header_saturday       - 曜日(有効or無効)
        timer_header_sunday         - 曜日(有効or無効)
     */
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        // convertView is a recycled row or null; only a null one is inflated and given a new
        // holder, and a recycled one keeps the cells found when it was built.
        View result = convertView;
        final ViewHolder holder;

        //convertView→画面上の通知リスト（まだ作られていなければnullになっている）
        if( result == null )
        {
            //画面を膨らませる（画面構築）
            result = _mLayoutInflater.inflate( R.layout.list_timer, parent, false );

            //画面をキャッシュ
            holder = new ViewHolder( result );

            //画面を登録（Item単位）
            result.setTag( holder );
        }
        else
        {
            //画面を取得
            holder = (ViewHolder) result.getTag();
        }

        //アイテムを取得
        TimerInfo timerinfo = _arrayTimerInfo.get(position);

        //タイマー名
        String show = timerinfo.getName();
        // The name goes straight to the view; no unknown fallback is applied to it, unlike state,
        // tower and output.
        holder.textviewName.setText( show );

        //タイマー
        show = timerinfo.getStartString() + " - " + timerinfo.getEndString();
        // Start and end strings are joined with " - ", so values such as 08:00 and 09:30 show as
        // "08:00 - 09:30".
        holder.textviewTimer.setText( show );

        // Fetched once and shared by the three fallbacks below.
        final String setUnknown = _context.getString(R.string.string_unknown);
        boolean enable          = false;

        // Only TimerState_Type_On counts as enabled; any other state, including null, gets the
        // disabled colours. The == test does not dereference the state, so it can run before the
        // null check below.
        if( timerinfo.getTimerState() == TimerStateInfo.Type.TimerState_Type_On )
        {
            //有効状態
            enable = true;
        }
        SetState( holder.textviewState, enable );

        // A null state shows the unknown text; otherwise the state's own label is shown.
        if( timerinfo.getTimerState() != null )
        {
            show = timerinfo.getTimerState().getString();
            holder.textviewState.setText( show );
        }
        else
        {
            holder.textviewState.setText( setUnknown );
        }

        // Tower and output follow the same rule: their own label when present, the unknown text
        // when null.
        if( timerinfo.getTower() != null )
        {
            show = timerinfo.getTower().getString();
            holder.textviewTower.setText( show );
        }
        else
        {
            holder.textviewTower.setText( setUnknown );
        }

        if( timerinfo.getOutput() != null )
        {
            show = timerinfo.getOutput().getString();
            holder.textviewOutput.setText( show );
        }
        else
        {
            holder.textviewOutput.setText( setUnknown );
        }

        //有効曜日の取得
        byte enableDayOfWeek = timerinfo.getEnableDayOfWeek();

        // The weekday mask is read once and each day is tested against it through
        // isEnableDayOfWeek; every cell is set in both branches, so a recycled row drops the
        // previous timer's days.
        if( timerinfo.isEnableDayOfWeek( enableDayOfWeek, TimerInfo.EnableDayOfWeek.Enable_Monday ) )
        {
            SetState( holder.textViewMon, true );
        }
        else
        {
            SetState( holder.textViewMon, false );
        }

        if( timerinfo.isEnableDayOfWeek( enableDayOfWeek, TimerInfo.EnableDayOfWeek.Enable_Tuesday ) )
        {
            SetState( holder.textViewTue, true );
        }
        else
        {
            SetState( holder.textViewTue, false );
        }

        if( timerinfo.isEnableDayOfWeek( enableDayOfWeek, TimerInfo.EnableDayOfWeek.Enable_Wednesday ) )
        {
            SetState( holder.textViewWed, true );
        }
        else
        {
            SetState( holder.textViewWed, false );
        }

        if( timerinfo.isEnableDayOfWeek( enableDayOfWeek, TimerInfo.EnableDayOfWeek.Enable_Thursday ) )
        {
            SetState( holder.textViewThu, true );
        }
        else
        {
            SetState( holder.textViewThu, false );
        }

        if( timerinfo.isEnableDayOfWeek( enableDayOfWeek, TimerInfo.EnableDayOfWeek.Enable_Friday ) )
        {
            SetState( holder.textViewFri, true );
        }
        else
        {
            SetState( holder.textViewFri, false );
        }

        if( timerinfo.isEnableDayOfWeek( enableDayOfWeek, TimerInfo.EnableDayOfWeek.Enable_Saturday ) )
        {
            SetState( holder.textViewSat, true );
        }
        else
        {
            SetState( holder.textViewSat, false );
        }

        if( timerinfo.isEnableDayOfWeek( enableDayOfWeek, TimerInfo.EnableDayOfWeek.Enable_Sunday ) )
        {
            SetState( holder.textViewSun, true );
        }
        else
        {
            SetState( holder.textViewSun, false );
        }

        // Returns the row, new or recycled, now showing the timer at position.
        return result;
    }

    //有効/無効の表示を切り替える
    private void SetState( TextView textView, boolean enable )
    {
        // Each branch sets background and text colour together; the enabled look uses colorAccent,
        // the same colour as the scan list's Connecting button.
        if( enable == true )
        {
            //有効時の色に
            textView.setBackgroundColor( ContextCompat.getColor( _context, R.color.colorAccent ));
            textView.setTextColor(       ContextCompat.getColor( _context, R.color.color_enable_text ));
        }
        else
        {
            //無効時の色に
            textView.setBackgroundColor( ContextCompat.getColor( _context, R.color.color_disable ));
            textView.setTextColor(       ContextCompat.getColor( _context, R.color.color_disable_text ));
        }
    }

    private class ViewHolder
    {
        /**
         * The twelve cells of one list_timer row, looked up once in the constructor.
         */
        final TextView textviewName;
        final TextView textviewTimer;
        final TextView textviewState;
        final TextView textviewTower;
        final TextView textviewOutput;
        final TextView textViewMon;
        final TextView textViewTue;
        final TextView textViewWed;
        final TextView textViewThu;
        final TextView textViewFri;
        final TextView textViewSat;
        final TextView textViewSun;

        /**
         * Each lookup expects its id in list_timer; findViewById returns null for a missing id,
         * and getView would then fail on first use of that cell.
         */
        ViewHolder( View view )
        {
            textviewName            = (TextView) view.findViewById( R.id.timer_header_name );
            textviewTimer           = (TextView) view.findViewById( R.id.timer_header_timer );
            textviewState           = (TextView) view.findViewById( R.id.timer_header_timer_state );
            textviewTower           = (TextView) view.findViewById( R.id.timer_header_tower );
            textviewOutput          = (TextView) view.findViewById( R.id.timer_header_output );
            textViewMon             = (TextView) view.findViewById( R.id.timer_header_monday );
            textViewTue             = (TextView) view.findViewById( R.id.timer_header_tuesday );
            textViewWed             = (TextView) view.findViewById( R.id.timer_header_wednesday );
            textViewThu             = (TextView) view.findViewById( R.id.timer_header_thursday );
            textViewFri             = (TextView) view.findViewById( R.id.timer_header_friday );
            textViewSat             = (TextView) view.findViewById( R.id.timer_header_saturday );
            textViewSun             = (TextView) view.findViewById( R.id.timer_header_sunday );
        }
    }
}
