/*
 * Lazily created singleton that passes messages to Android's debug log: write uses the tag
 * "trace", writeBle uses the tag "ble", and initialize only logs under the class's own tag.
 */
package jp.fensaria.diffuser.util;

import android.content.Context;
import android.util.Log;

public class LogManager
{
    //private
    private static LogManager _logManager       = null;
    private final String LOG_TAG                = "LogManager :";

    //enum
    public enum LogMode
    {
        Trace,
        Connect,
        Debug,
    } ;

    //シングルトンクラス
    private LogManager()

    {
        //処理なし
    }

    //インタンス取得
    public static LogManager getInstance()
    {
        // Created on the first call; every later call returns that same object.
        if( _logManager == null )
        {
            _logManager = new LogManager();
        }

        return _logManager;
    }

    //初期化
    public void initialize( Context context )
    {
        Log.d( this.LOG_TAG, "initialize" );
    }

    //トレース
    public void write( String logData )
    {
        Log.d( "trace", logData );
    }

    //Ble通信
    public void writeBle( String logData )
    {
        Log.d( "ble", logData );
    }
}
