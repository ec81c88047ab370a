/*
 * Binds each RegisteredInfo to a scan-list row with a send checkbox, an editable name, a connect
 * button and a reservation-match icon, and turns taps on those views into changes on the shared
 * DataManager state plus requests through InterfaceCallbacks. getView recycles rows through a
 * ViewHolder kept in each view's tag and attaches fresh listeners on every call, so a reused row
 * acts on its current item. DataManager's current diffuser decides which row can show Connecting
 * and whether Delete is offered. Connect, disconnect and refresh requests are skipped while no
 * callback is registered, and tryAdd merges a scan result into an existing row by serial.
 */
package jp.fensaria.diffuser.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.RegisteredInfo;
import jp.fensaria.diffuser.util.LogManager;
import jp.fensaria.diffuser.view.util.UpdateStatusView;

//Scan画面のリスト制御
public class ScanArrayAdapter extends ArrayAdapter<RegisteredInfo>
{
    //コールバック
    private InterfaceCallbacks _interfaceCallbacks;

    //private
    private final String LOG_TAG = "ScanArrayAdapter :";

    /**
     * Used only to inflate new rows; the name dialog builds its layout with its own
     * LayoutInflater.from(_context).
     */
    private final LayoutInflater _mLayoutInflater;
    private final Context _context;
    /**
     * Kept for one purpose: updating the connected-name status view when the current diffuser is
     * renamed.
     */
    private final Activity _activity;
    /**
     * The same list handed to the base ArrayAdapter; getView and the checkbox listener index it
     * directly by position, while tryAdd reads items through super.getItem.
     */
    private final ArrayList<RegisteredInfo> _arrayRegisteredInfo;

    //enum
    private enum ConnectStatus
    {
        //接続不可
        Disable,
        //接続可能
        CanConnect,
        //接続中
        Connecting,
    }

    //コンストラクタ
    public ScanArrayAdapter( Activity activity, Context context, ArrayList<RegisteredInfo> arrayRegisteredInfo )
    {
        //基底コンストラクタ
        super( context, R.layout.list_scan, arrayRegisteredInfo );

        LogManager.getInstance().write( this.LOG_TAG + "ScanArrayAdapter" );

        //初期化
        this._mLayoutInflater       = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._context               = context;
        this._activity              = activity;
        this._arrayRegisteredInfo   = arrayRegisteredInfo;
    }

    /**
     *  Scan画面のリスト表示
     */
    @Override
    public View getView( final int position, View convertView, ViewGroup parent )
    {
        // convertView is a row the list is recycling, or null when none is free; a recycled row
        // keeps its holder, old listeners and old button state until each is overwritten below,
        // which is why every field and listener is set on every call.
        View result = convertView;
        final ViewHolder holder;

        //convertView→画面上の通知リスト（まだ作られていなければnullになっている）
        if( result == null )
        {
            //画面を膨らませる（画面構築）
            result = _mLayoutInflater.inflate( R.layout.list_scan, parent, false );

            //画面をキャッシュ
            holder = new ViewHolder( result );

            //画面を登録（Item単位）
            result.setTag( holder );

            //接続ボタンを非表示
            SetConnectState( ConnectStatus.Disable, holder.buttonCanConnect );
        }
        else
        {
            //画面を取得
            holder = (ViewHolder) result.getTag();
        }

        //アイテムを取得
        final RegisteredInfo registeredInfo  = _arrayRegisteredInfo.get(position);

        /*
            1．チェックボックス
         */
        holder.checkBoxSend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            // Writes the new check state into the item at the position captured for this call; any
            // exception raised while doing so, for example an IndexOutOfBoundsException if the
            // list no longer holds that position, is logged and the change is otherwise dropped.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                LogManager.getInstance().write( LOG_TAG + "checkBoxSend.setOnCheckedChangeListener" );

                try
                {
                    //チェック状態を変える
                    _arrayRegisteredInfo.get( position ).setCheck( isChecked );
                }
                catch( Exception e )
                {
                    LogManager.getInstance().write( LOG_TAG+"onCheckedChanged:" + e.toString() );
                }
            }
        });
        // The listener is replaced before the state is restored: setChecked fires it only when the
        // state actually changes, and it then writes the item's own value back to the same
        // position, rather than the previous item's listener writing into another entry.
        holder.checkBoxSend.setChecked( _arrayRegisteredInfo.get( position ).isCheck() );

        //位置を記録
        holder.position = position;

        //シリアルを記録
        holder.serial   = registeredInfo.getSerial();

        //名前を記録
        holder.name     = registeredInfo.getShowString();

        /*
            2．ディフューザ名
         */
        //名前を設定
        holder.textviewName.setText( registeredInfo.getShowString() );

        //クリック
        // The listener captures this call's position and registeredInfo. It is attached again on
        // every call so that a recycled row edits its current item.
        holder.textviewName.setOnClickListener( new View.OnClickListener() {

            // Opens a name dialog prefilled with the row's current text, fully selected. Delete is
            // added only when allowed, Cancel only asks for a refresh, and the real OK handling is
            // installed on the button after show(), so a duplicate name can keep the dialog open.
            @Override
            public void onClick(View v) {

                String input = holder.textviewName.getText().toString();

                //テキスト入力用のダイアログ作成
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);

                //Layout inflaterを使用
                LayoutInflater layoutInflater = LayoutInflater.from(_context);

                //表示相手のダイアログレイアウトを選ぶ
                View viewDialog = layoutInflater.inflate(R.layout.input_dialog, null);

                //EditText編集するエディトビューを作成
                final EditText editText = (EditText) viewDialog.findViewById(R.id.editText);

                //名前を表示
                editText.setText( input );
                editText.selectAll();

                //ダイアログに必要な項目を指定
                alertDialogBuilder.setView( viewDialog );

                //ボタン表示
                boolean isDelButtonShown = false;
                // Delete is offered for any item that is not the current diffuser, and for the
                // current one only while DataManager reports it disconnected; e.g. with current
                // serial 5 connected, row 5 gets no Delete button but row 7 does.
                if( DataManager.getInstance().getDiffuserInfo().getSerial() != registeredInfo.getSerial() )
                {
                    //カレントディフューザ以外のデータは削除可能
                    isDelButtonShown = true;
                }
                else if(( DataManager.getInstance().getDiffuserInfo().getSerial() == registeredInfo.getSerial())
                        && ( DataManager.getInstance().getDiffuserInfo().getConnectStatus() == false ))
                {
                    //接続前のカレントディフューザは削除可能
                    isDelButtonShown = true;
                }

                if( isDelButtonShown == true )
                {
                    alertDialogBuilder.setNeutralButton( _context.getString(R.string.string_delete), new DialogInterface.OnClickListener()
                    {
                        // Clears the admin flag, then asks the owner to delete the item at this
                        // position and, when a callback is registered, to refresh the list.
                        public void onClick(DialogInterface dialog, int which)
                        {
                            LogManager.getInstance().write(LOG_TAG + "setOnClickListener.setNeutralButton");

                            //管理者を解除
                            registeredInfo.setIsAdmin(false);

                            //データベースから削除
                            _interfaceCallbacks.onDeleteItem( position );

                            if( _interfaceCallbacks != null )
                            {
                                _interfaceCallbacks.onUpdateAdapter();
                            }
                        }
                    });
                }

                // OKボタンを配置
                alertDialogBuilder.setPositiveButton( _context.getString(R.string.string_ok), new DialogInterface.OnClickListener()
                {
                    // Only logs: a listener given to the builder dismisses the dialog after any
                    // click, so the validating handler is instead set directly on the button once
                    // the dialog is shown.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        LogManager.getInstance().write(LOG_TAG + "setOnClickListener.setPositiveButton");
                    }
                });

                //キャンセルボタンを配置
                alertDialogBuilder.setNegativeButton( _context.getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                    // Cancel leaves the item untouched, since nothing is written until OK
                    // succeeds, and just requests a refresh.
                    public void onClick(DialogInterface dialog, int which) {
                        //ダイアログの表示を終了

                        LogManager.getInstance().write(LOG_TAG + "setOnClickListener.setNegativeButton");

                        //リストを更新
                        if( _interfaceCallbacks != null )
                        {
                            _interfaceCallbacks.onUpdateAdapter();
                        }
                    }
                });

                //ダイアログを表示
                AlertDialog alertDialog = alertDialogBuilder.show();
                // getButton returns the positive button only once the dialog is shown; overriding
                // its click listener removes the automatic dismiss, so the handler below decides
                // when to close.
                Button buttonOK = alertDialog.getButton( AlertDialog.BUTTON_POSITIVE);

                // OKボタンのクリックリスナー登録
                buttonOK.setOnClickListener(new View.OnClickListener() {

                    //更新処理
                    @Override
                    public void onClick(View v) {

                        LogManager.getInstance().write(LOG_TAG + "setOnClickListener.onClick");

                        //編集したテキストを取得
                        String editResult = editText.getText().toString();

                        // An empty field closes the dialog and keeps the old name, with no error
                        // shown.
                        if( editResult.length() == 0 )
                        {
                            //ダイアログをクローズ
                            alertDialog.dismiss();
                        }
                        else
                        {
                            //名前が同じでないかをチェック
                            boolean canChange = CanChangeName( position, editResult );

                            // On success the row text, item name and admin flag change first; if
                            // the item is the current diffuser, DataManager's copy and the
                            // connected-name view are renamed too; then the data is saved, a
                            // refresh is requested and the dialog closes. On a clash only a toast
                            // appears and the dialog stays open, e.g. when renaming row 2 to a
                            // name held by row 0.
                            if( canChange == true )
                            {
                                //画面に表示
                                holder.textviewName.setText( editResult );

                                //名前を設定
                                registeredInfo.setName( editResult );

                                //管理者に設定
                                registeredInfo.setIsAdmin( true );

                                //カレントディフューザ名も変更
                                if( DataManager.getInstance().getDiffuserInfo().getSerial() == registeredInfo.getSerial() )
                                {
                                    //名前を変更
                                    DataManager.getInstance().getDiffuserInfo().setName( editResult );

                                    //画面の更新
                                    UpdateStatusView updateStatusView = new UpdateStatusView();
                                    updateStatusView.updateConnectName( _activity, editResult );
                                }

                                //データベースに保存
                                DataManager.getInstance().writeRegisteredInfoToSql();

                                if( _interfaceCallbacks != null )
                                {
                                    _interfaceCallbacks.onUpdateAdapter();
                                }

                                //ダイアログをクローズ
                                alertDialog.dismiss();
                            }
                            else
                            {
                                //重複通知
                                Toast.makeText( _context,  _context.getString( R.string.name_dialog_error_already ), Toast.LENGTH_SHORT ).show();
                            }
                        }
                    }
                });
            }
        });

        //接続状態を取得
        ConnectStatus connectStatus = ConnectStatus.Disable;

        // The button state follows this table: for the current diffuser, Connecting while
        // DataManager reports it connected, otherwise CanConnect if the item can connect; for any
        // other item, CanConnect or Disable from isCanConnect alone, so only the current
        // diffuser's row ever shows Connecting.
        if( DataManager.getInstance().getDiffuserInfo().getSerial() == registeredInfo.getSerial() )
        {
            //現在の接続状態を表示
            if( DataManager.getInstance().getDiffuserInfo().getConnectStatus() == true )
            {
                //接続中
                connectStatus = ConnectStatus.Connecting;
            }
            else if( registeredInfo.isCanConnect() == true )
            {
                //接続可能
                connectStatus = ConnectStatus.CanConnect;
            }
        }
        else
        {
            if( registeredInfo.isCanConnect() == true )
            {
                //接続可能
                connectStatus = ConnectStatus.CanConnect;
            }
        }

        //接続状態を設定
        holder.connectStatus = connectStatus;

        //接続可能ボタンを設定
        SetConnectState( connectStatus, holder.buttonCanConnect );

        /*
            3．接続可能ボタン
         */
        holder.buttonCanConnect.setOnClickListener( new View.OnClickListener()
        {
            // Unchecks the row first, which, if it was checked, clears the item's check flag
            // through the checkbox listener. Three cases follow: the connected current diffuser is
            // disconnected and the selection is reset to serial 0; the unconnected current
            // diffuser is marked admin, saved and connected; any other item becomes the current
            // diffuser before ConnectDiffuser runs. The button look changes at once, ahead of the
            // callback's result, and the next getView recomputes it from DataManager.
            @Override
            public void onClick(View v)
            {
                LogManager.getInstance().write( LOG_TAG + "buttonCanConnect-click" );

                //チェックボックスを解除
                holder.checkBoxSend.setChecked( false );

                if ( DataManager.getInstance().getDiffuserInfo().getSerial() == registeredInfo.getSerial() )
                {
                    //現在の接続状態を解除
                    if ( DataManager.getInstance().getDiffuserInfo().getConnectStatus() == true )
                    {
                        //接続可能to変更
                        SetConnectState( ConnectStatus.CanConnect, holder.buttonCanConnect );

                        // A disconnected item with no stored name loses admin status; one that was
                        // given a name keeps it.
                        if( registeredInfo.getName() == null )
                        {
                            //管理者を解除
                            registeredInfo.setIsAdmin( false );
                        }

                        //切断
                        DisconnectDiffuser();

                        //カレントディフューザを未選択に
                        DataManager.getInstance().selectDiffuserInfo( 0 );
                    }
                    else
                    {
                        //切断中to接続中
                        SetConnectState( ConnectStatus.Connecting, holder.buttonCanConnect );

                        //管理者に設定
                        registeredInfo.setIsAdmin( true );

                        //SQLに保存
                        DataManager.getInstance().writeRegisteredInfoToSql();

                        //カレントディフューザから接続
                        ConnectDiffuser();
                    }
                }
                else
                {
                    //選択したディフューザを変える
                    DataManager.getInstance().selectDiffuserInfo( registeredInfo.getSerial() );

                    //切断中to接続中
                    SetConnectState( ConnectStatus.Connecting, holder.buttonCanConnect );

                    //接続状態を変更
                    ConnectDiffuser();
                }
            }
        });

        //更新状態
        holder.isUpdateMatch    = registeredInfo.isUpdateMatch();

        /*
            4．予約の一致状態(アイコン)
         */
        SetTimerMatch( registeredInfo.isUpdateMatch(), holder.imageViewState );

        /*
            5．管理者/ゲスト（テキストの色）
         */
        SetAdmin( registeredInfo.isAdmin(), holder.textviewName );

        return result;
    }

    /*
        既に存在する場合は状態を更新してfalse、存在しない場合はtrueを返す
     */
    public boolean tryAdd( RegisteredInfo registeredInfo )
    {
        //既に存在するかどうかを調べる
        boolean isAdd = true;

        // Linear search by serial over the adapter's items: the first match takes the new state
        // through setState and ends the loop. E.g. with serials [3, 8], adding 8 updates the
        // second item and returns false, while adding 5 changes nothing and returns true, leaving
        // the insertion to the caller.
        for( int cnt = 0; cnt < super.getCount(); ++cnt )
        {
            //アイテムを取得
            RegisteredInfo item = super.getItem( cnt );

            // Null entries are skipped rather than compared.
            if (item != null)
            {
                //アドレスが既に存在する
                if (item.getSerial() == registeredInfo.getSerial())
                {
                    //addAddressをfalseに
                    isAdd = false;

                    //アドレスの状態を更新
                    item.setState(registeredInfo);

                    break;
                }
            }
        }

        return isAdd;
    }

    /**
     * Plain delegate to ArrayAdapter.add with no serial check; tryAdd is the method that looks for
     * an existing entry.
     */
    public void add( RegisteredInfo item )
    {
        super.add( item );
    }

    //コールバックを登録
    public void setCallbackScanArrayAdapter( InterfaceCallbacks callbackScanArrayAdapter )
    {
        //コールバックを保存
        this._interfaceCallbacks = callbackScanArrayAdapter;
    }

    /**
     * Requests sent back to the owner: onConnect and onDisconnect from the connect button,
     * onDeleteItem with the row position from the dialog's Delete, and onUpdateAdapter after a
     * delete, a cancel or an accepted rename.
     */
    public interface InterfaceCallbacks
    {
        void onConnect();
        void onDisconnect();
        void onDeleteItem( int position );
        void onUpdateAdapter();
    }

    /**
     予約の一致状態アイコンを設定
     @param match 一致ならtrue
     @param imageView ビュー
     */
    private void SetTimerMatch( boolean match, ImageView imageView )
    {
        if( match == true )
        {
            imageView.setImageResource( R.mipmap.timer_ichi );
        }
        else
        {
            imageView.setImageResource( R.mipmap.timer_fuichi );
        }
    }

    /**
     接続ボタンの表示を接続状態に合わせる
     @param connectStatus 接続状態
     @param button        接続ボタン
     */
    private void SetConnectState( ConnectStatus connectStatus, Button button )
    {
        // Every state sets background, text colour, label, enabled flag and visibility, so a
        // recycled button carries nothing over from its previous row; Disable hides the button
        // with INVISIBLE, which keeps its space in the row layout.
        switch( connectStatus )
        {
            case Disable:
                //接続不可な時はボタンを無効化する
                button.setBackgroundColor( ContextCompat.getColor( _context, R.color.color_disable ));
                button.setTextColor(       ContextCompat.getColor( _context, R.color.color_disable_text ));
                button.setText(            _context.getString(R.string.ble_cant_connect));
                button.setEnabled( false );
                button.setVisibility( View.INVISIBLE );
                break;
            case CanConnect:
                button.setBackgroundColor( ContextCompat.getColor( _context, R.color.colorPrimary ));
                button.setTextColor(       ContextCompat.getColor( _context, R.color.color_enable_text ));
                button.setText(            _context.getString(R.string.ble_can_connect));
                button.setEnabled( true );
                button.setVisibility( View.VISIBLE );
                break;
            case Connecting:
                button.setBackgroundColor(ContextCompat.getColor( _context, R.color.colorAccent ));
                button.setTextColor( ContextCompat.getColor( _context, R.color.color_enable_text ));
                button.setText(      _context.getString(R.string.ble_connect));
                button.setEnabled( true );
                button.setVisibility( View.VISIBLE );
                break;
        }
    }

    /**
     名前のColorを更新
     @param admin 接続中or管理者はtrue
     @param textView 色を変えるテキスト
     */
    private void SetAdmin( boolean admin, TextView textView )
    {
        // Both branches set a colour, so a recycled row never keeps the previous item's admin
        // colour.
        if( admin == true )
        {
            textView.setTextColor( ContextCompat.getColor( _context, R.color.color_admin ));
        }
        else
        {
            textView.setTextColor( ContextCompat.getColor( _context, R.color.color_not_admin ));
        }
    }

    /**
     同じ名前が存在しているか否かをチェックする
     position 現在のディフューザのインデックス
     newName  新しい名前
     @return       新しい名前が存在しない場合はtrue
     */
    private boolean CanChangeName( int position, String newName )
    {
        // Checks against DataManager's registered list, not this adapter's, skipping index
        // position, so the rule only holds while both lists share one order. Null names are
        // ignored and equals is case-sensitive: with names [A, B, C], renaming position 1 to B is
        // allowed, to C refused, to c allowed.
        boolean canChangeName = true;

        if( newName.length() == 0 )
        {
            //そもそも名前が無い
            canChangeName = false;
        }
        else
        {
            //リストを取得
            ArrayList<RegisteredInfo> arrayRegisteredList = DataManager.getInstance().getArrayRegisteredInfo();

            for( int cnt = 0; cnt < arrayRegisteredList.size(); ++cnt )
            {
                if( cnt != position )
                {
                    //同じ名前のアドレスが存在する
                    if( arrayRegisteredList.get( cnt ).getName() != null )
                    {
                        if( arrayRegisteredList.get( cnt ).getName().equals( newName ) == true )
                        {
                            //同じ名前が存在しているのでfalseを返す
                            canChangeName = false;
                            break;
                        }
                    }
                }
            }
        }

        return canChangeName;
    }

    /**
     現在のカレントディフューザと接続する
     */
    private void ConnectDiffuser()
    {
        // No serial is passed; the connect button's handler updates DataManager's selection before
        // calling this.
        LogManager.getInstance().write( LOG_TAG + "connectDiffuser" );

        if( _interfaceCallbacks != null )
        {
            //接続を要求
            _interfaceCallbacks.onConnect();
        }
    }

    //切断する
    private void DisconnectDiffuser()
    {
        // Asks the owner to disconnect only when a callback is registered; otherwise only the log
        // line is written.
        LogManager.getInstance().write( LOG_TAG + "DisconnectDiffuser" );

        if( _interfaceCallbacks != null )
        {
            //切断を要求
            _interfaceCallbacks.onDisconnect();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private class ViewHolder
    {
        /**
         * Views looked up once per inflated row and reused each time the row is rebound.
         */
        final CheckBox checkBoxSend;
        final TextView textviewName;
        final Button   buttonCanConnect;
        final ImageView imageViewState;

        //シリアルが格納される
        long serial;

        //名前
        String name;

        //位置
        long position;

        //予約の一致状態
        boolean isUpdateMatch;

        //接続状態
        ConnectStatus connectStatus;

        ViewHolder( View view )
        {
            checkBoxSend            = (CheckBox) view.findViewById( R.id.scan_list_checkbox );
            textviewName            = (TextView) view.findViewById( R.id.scan_list_name );
            buttonCanConnect        = (Button) view.findViewById( R.id.scan_list_can_connect);
            imageViewState          = (ImageView) view.findViewById( R.id.scan_list_state);

            // Starting values until getView first binds the holder; position -1 refers to no row.
            serial                  = 0;
            position                = -1;
            name                    = null;
            connectStatus           = ConnectStatus.Disable;
            isUpdateMatch           = false;
        }
    }
}
