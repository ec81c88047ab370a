/*
 * Finds, connects to and exchanges data with one BLE diffuser at a time. A scan filtered on the
 * diffuser service UUID registers each named device in DataManager. When a pending connect request
 * matches a device, the scan stops and a GATT connection opens; service discovery then caches the
 * service's characteristics. read, write and writeDescriptor store their request in a field, issue
 * one GATT operation and wait on the request, and the matching GATT callback finishes it with
 * terminate(status). Values read or notified are decoded into the shared DiffuserInfo, and written
 * values are encoded from it. The fields are used from the caller's thread, AsyncTask worker
 * threads and the scan and GATT callbacks.
 */
package jp.fensaria.diffuser.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelUuid;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.fensaria.diffuser.ble.request.BleConnectRequest;
import jp.fensaria.diffuser.ble.request.BleReadRequest;
import jp.fensaria.diffuser.ble.request.BleRequest;
import jp.fensaria.diffuser.ble.request.BleWriteDescriptorRequest;
import jp.fensaria.diffuser.ble.request.BleWriteRequest;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.DiffuserInfo;
import jp.fensaria.diffuser.model.RegisteredInfo;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.util.LogManager;

/**
 * Holds at most one pending request of each kind (connect, disconnect, read, write, descriptor
 * write), so callers must not overlap two operations of the same kind.
 */
public class BleCentral
{
    // Log Tag
    private final String LOG_TAG = "BleCentral :";

    /**
     * Listener methods are called from the scan and GATT callbacks, on whatever thread delivers
     * them, and are skipped when no listener is set.
     */
    public interface InterfaceCallbacks
    {
        /**
         * Called only when tryAddRegisteredInfo returns true for a scanned device name.
         */
        void onScanUpdateArrayList();
        /**
         * Called on every STATE_CONNECTED, even when service discovery could not be started;
         * serialId is the _serialId set just before connectGatt.
         */
        void onConnect( long serialId );
        /**
         * Called after the GATT has been closed and _serialId reset to 0.
         */
        void onDisconnect();
        /**
         * isChanged is the value ReadValue returned for this notification.
         */
        void onNotify( long serialId, UUID uuid, boolean isChanged );
    }
    
    // スキャン中フラグ
    private boolean _isScanning = false;

    // ビジネスロジック
    private final BleUtil _bleUtil;

    /**
     * 0 means no device. It is set to the serial of the device found when a connection starts and
     * reset on disconnect or cancel.
     */
    private long _serialId = 0;

    // コンテキスト
    private final Context _context;
    // BTアダプタ
    private BluetoothAdapter _bluetoothAdapter;
    // BTスキャナ
    private BluetoothLeScanner _bluetoothLeScanner;
    // BTリソース
    private BluetoothGatt _bluetoothGatt;
    // BTサービス
    private BluetoothGattService _bluetoothGattService;
    // BT特性リスト
    private List<BluetoothGattCharacteristic> _arrayBluetoothGattCharacteristic;

    /**
     * GATT callbacks find the operation in progress through these fields, so each is set before
     * its GATT call and cleared in a finally block afterwards; a callback that arrives while its
     * field is null is ignored.
     */
    private BleReadRequest _readRequest = null;
    private BleWriteRequest _writeRequest = null;
    private BleWriteDescriptorRequest _writeDescriptorRequest = null;
    /**
     * Also checked by onScanResult to decide whether, and to which serial, a found device should
     * be connected.
     */
    private BleConnectRequest _connectRequest = null;
    private BleConnectRequest _disconnectRequest = null;
    /**
     * Kept so cancel() can cancel a running task.
     */
    private ConnectTask _connectTask = null;
    private DisconnectTask _disconnectTask = null;

    /*
     * コンストラクタ
     */
    public BleCentral( Context context, BluetoothManager btManager )
    {
        _context = context;
        _bluetoothAdapter = btManager.getAdapter();
        // The scanner may be null at this point; startScan fetches it again when needed.
        _bluetoothLeScanner = _bluetoothAdapter.getBluetoothLeScanner();
        _bleUtil = new BleUtil();
    }

    /*
     * スキャン開始
     */
    public void startScan()
    {
        // Calling again while a scan runs does nothing; the flag is cleared by stopScan or by a
        // failed start.
        if( _isScanning == false )
        {
            LogManager.getInstance().writeBle( LOG_TAG + "startScan:" );

            // アダプタがnullの時
            if( _bluetoothAdapter == null )
            {
                // アダプタがnullの時があるので初期化する
                _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // アダプタのnullチェック( 1度目 )
                if( _bluetoothAdapter == null )
                {
                    _isScanning = false;
                }
            }

            // アダプタがnullではない時
            if( _bluetoothAdapter != null )
            {
                // スキャナーがない場合は、取得し直し
                if( _bluetoothLeScanner == null )
                {
                    // stopScan nulls the scanner, so each scan after a stop fetches a fresh
                    // scanner here.
                    _bluetoothLeScanner = _bluetoothAdapter.getBluetoothLeScanner();
                }

                // フィルタースキャンリストを作成
                List<ScanFilter> scanFilterList = new ArrayList<>();

                // フィルタースキャン
                ScanFilter scanFilter = new ScanFilter.Builder()
                        .setServiceUuid( new ParcelUuid( BleUuid.DIFFUSER_SERVICE ) )
                        .build();
                // フィルタースキャンをリストに埋め込み
                scanFilterList.add( scanFilter );

                // フィルタースキャンの設定
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY )              // 低遅延でスキャン
                        .setReportDelay( 0 )                                            // すぐに受け取る
                        .build();

                // The scanner can still be null, so no scan starts and the flag stays false.
                if( _bluetoothLeScanner != null )
                {
                    // A throwing startScan clears the flag again so a later call can retry.
                    try
                    {
                        // フラグを立てる (before the call, which may report a result at once)
                        _isScanning = true;
                        // スキャン開始
                        _bluetoothLeScanner.startScan( scanFilterList, scanSettings, _scanCallback );
                    }
                    catch( Exception ex )
                    {
                        _isScanning = false;
                        LogManager.getInstance().writeBle( LOG_TAG + "startScan(Exception)" + ex.toString() );
                    }
                }
            }
        }
    }

    /*
     * スキャン停止
     */
    public void stopScan()
    {
        // A second call after the scan has stopped returns at once.
        if( _isScanning )
        {
            LogManager.getInstance().writeBle( LOG_TAG + "stopScan:" );

            // スキャナがあれば停止
            if( _bluetoothLeScanner != null )
            {
                try
                {
                    // スキャン停止
                    _bluetoothLeScanner.stopScan( _scanCallback );
                    // Blocks the calling thread for 500 ms; when called from onScanResult,
                    // connectGatt runs only after this pause.
                    Wait( 500 );
                }
                catch( Exception e )
                {
                    LogManager.getInstance().writeBle( LOG_TAG + "stopScan:" + e.toString() );
                }
                finally
                {
                    // Dropped even when stopScan throws, so the next startScan fetches the scanner
                    // again.
                    _bluetoothLeScanner = null;
                }
            }

            // ディスカバリーキャンセル
            _bluetoothAdapter.cancelDiscovery();

            // フラグ制御
            _isScanning = false;
        }
    }

    /*
     * 接続
     */
    public void connect( BleConnectRequest connectRequest )
    {
        // Returns at once; the result reaches the caller through the request's own terminate call,
        // from a scan or GATT callback, cancel() or the task's onCancelled.
        LogManager.getInstance().writeBle( LOG_TAG + "connect" );

        // 接続要求を設定
        _connectRequest = connectRequest;
        // 接続タスクの作成
        _connectTask = new ConnectTask();
        // 接続タスク実行
        _connectTask.execute( this );
    }

    /*
     * ウェイト
     */
    private void Wait( long wait )
    {
        // Sleeps on the current thread; an interrupt ends the wait early and is swallowed.
        try
        {
            Thread.sleep( wait );
        }
        catch( InterruptedException e )
        {
        }
    }

    /*
     * 切断
     */
    public void disconnect( final BleConnectRequest disconnectRequest )
    {

        // With a GATT, disconnection runs on DisconnectTask and completes when
        // onConnectionStateChange reports STATE_DISCONNECTED.
        LogManager.getInstance().writeBle( LOG_TAG + "disconnect" );

        // リソースが存在する場合
        if( _bluetoothGatt != null )
        {
            // 切断要求を設定
            _disconnectRequest = disconnectRequest;
            // 切断タスクの作成
            _disconnectTask = new DisconnectTask();
            // 切断タスク実行
            _disconnectTask.execute( this );
        }

        // リソースが存在しない場合
        else
        {
            // 切断要求を完了させる
            disconnectRequest.setResult( BleRequest.RESULT_SUCCESS );
            // Without a GATT there is nothing to disconnect, so the request completes at once with
            // RESULT_SUCCESS and never goes through terminate().
            disconnectRequest.callbackDone();
        }
    }

    /*
     * キャラクタリスティック値の Write
     */
    public void write( BleWriteRequest writeRequest )
    {
        // Blocking model: the request is stored, the GATT write is issued, and await() is the wait
        // point until onCharacteristicWrite, a disconnect or cancel() terminates it.
        LogManager.getInstance().writeBle( LOG_TAG + "write" );

        //  ライトリクエストを設定
        _writeRequest = writeRequest;
        try
        {   
            // WriteCharacteristic is true only when the payload was built and writeCharacteristic
            // accepted it.
            if( WriteCharacteristic( writeRequest.getUuid() ) )
            {
                writeRequest.await();
            }
            else
            {
                // Without a queued write no callback will come, so the request is ended here with
                // GATT_FAILURE.
                _writeRequest.terminate( BluetoothGatt.GATT_FAILURE );
            }
        }
        finally
        {
            // Cleared so a late onCharacteristicWrite for the same UUID finds no request.
            _writeRequest = null;
        }
    }

    /*
     * キャラクタリスティック値の Write ( Descriptor )
     */
    public void writeDescriptor( BleWriteDescriptorRequest writeDescriptorRequest )
    {
        // Same pattern as write(): onDescriptorWrite, a disconnect or cancel() ends the request.
        LogManager.getInstance().writeBle( LOG_TAG + "writeDescriptor()" );

        //  ライトリクエストを設定
        _writeDescriptorRequest = writeDescriptorRequest;
        try
        {
            if( WriteNotificationDescriptor( writeDescriptorRequest.getUuid() ) )
            {
                writeDescriptorRequest.await();
            }
            else
            {
                // WriteNotificationDescriptor may already have terminated this request when
                // writeDescriptor failed.
                writeDescriptorRequest.terminate( BluetoothGatt.GATT_FAILURE );
            }
        }
        finally
        {
            _writeDescriptorRequest = null;
        }
    }

    /*
     * キャラクタリスティック値の Read
     */
    public void read( BleReadRequest readRequest )
    {
        // Same pattern as write(); onCharacteristicRead copies the value into the request before
        // ending it.
        LogManager.getInstance().writeBle( LOG_TAG + "read" );

        //  リードリクエストを設定
        _readRequest = readRequest;
        try
        {
            // True means the characteristic was found and readCharacteristic was called.
            if( ReadCharacteristic( readRequest.getUuid() ) )
            {
                readRequest.await();
            }
            else
            {
                _readRequest.terminate( BluetoothGatt.GATT_FAILURE );
            }
        }
        finally
        {
            // Cleared so a read response arriving later is not matched to a finished request.
            _readRequest = null;
        }
    }

    /*
     * キャンセル
     */
    public void cancel()
    {
        // Ends any connect or disconnect task and every pending request with GATT_FAILURE, then
        // closes the GATT, so callers blocked in read, write or writeDescriptor can continue.
        LogManager.getInstance().writeBle( LOG_TAG + "cancel" );

        // 接続キャンセルの場合
        if( _connectRequest != null && _connectTask != null )
        {
            // タスクのキャンセル
            _connectTask.cancel( false );
            // cancel(false) does not interrupt doInBackground; the task still reaches its finally
            // block, which clears _connectRequest.
            _serialId = 0;
        }

        // 切断キャンセルの場合
        if( _disconnectRequest != null && _disconnectTask != null )
        {
            // タスクのキャンセル
            _disconnectTask.cancel( false );
            _serialId = 0;
        }

        if( _readRequest != null ) _readRequest.terminate( BluetoothGatt.GATT_FAILURE );
        if( _writeRequest != null ) _writeRequest.terminate( BluetoothGatt.GATT_FAILURE );
        if( _writeDescriptorRequest != null ) _writeDescriptorRequest.terminate( BluetoothGatt.GATT_FAILURE );
        // The connect request is ended but not nulled here; ConnectTask's finally block clears it.
        if( _connectRequest != null ) _connectRequest.terminate( BluetoothGatt.GATT_FAILURE );

        // リソースの破棄
        if( _bluetoothGatt != null ) _bluetoothGatt.close();
        // onScanResult connects only while _bluetoothGatt is null, so clearing it lets a later
        // connect open a new GATT.
        _bluetoothGatt = null;
    }

    //-------------------------------------------------------------------------
    // プライベートメソッド
    //-------------------------------------------------------------------------
    /*
     * Cache Refresh
     */
    private boolean RefreshDeviceCache( BluetoothGatt gatt )
    {
        // Calls the non-public BluetoothGatt method "refresh" through reflection; when the method
        // is missing or the call throws, the exception is logged and false is returned.
        LogManager.getInstance().writeBle( LOG_TAG + "RefreshDeviceCache" );

        boolean result = false;
        try
        {
            // deviceCache設定
            Method refreshMethod = gatt.getClass().getMethod( "refresh" );
            if( refreshMethod != null )
            {
                // invoke returns a boxed Boolean, which is unboxed here.
                result = ( (boolean) ( refreshMethod.invoke( gatt ) ) );
            }
        }
        catch( Exception ex )
        {
            LogManager.getInstance().writeBle( LOG_TAG + "RefreshDeviceCache : " + ex.toString() );
        }

        return result;
    }

    /*
     * キャラクタリスティック値の Read
     */
    private boolean ReadCharacteristic( UUID uuid )
    {
        LogManager.getInstance().writeBle( LOG_TAG + "ReadCharacteristic : " + uuid.toString() );

        // True only when the characteristic and the GATT both exist and readCharacteristic was
        // called.
        boolean result = false;
        BluetoothGattCharacteristic bluetoothCharacteristic;

        // キャラクタリスティックの取得
        bluetoothCharacteristic = GetGattCharacteristic( uuid );

        // キャラクタリスティックが存在する場合
        if( bluetoothCharacteristic != null && _bluetoothGatt != null )
        {
            // リクエスト
            _bluetoothGatt.readCharacteristic( bluetoothCharacteristic );

            // 結果
            result = true;
        }

        return result;
    }

    /*
     * 特性の取得
     */
    private BluetoothGattCharacteristic GetGattCharacteristic( UUID uuid )
    {
        // Searches the characteristic list cached by onServicesDiscovered, so only the diffuser
        // service's characteristics can be found; the first equal UUID wins, and null comes back
        // before discovery or without a GATT.
        LogManager.getInstance().writeBle( LOG_TAG + "GetGattCharacteristic : " + uuid.toString() );

        BluetoothGattCharacteristic result = null;

        // 特性リストと接続が不正の場合
        if( _arrayBluetoothGattCharacteristic == null || _bluetoothGatt == null )
        {
            // 何もしない
        }

        // 特性リストと接続が正常の場合
        else
        {
            // 列挙可能数分ループ
            for( BluetoothGattCharacteristic characteristic : _arrayBluetoothGattCharacteristic )
            {
                // 要求特性と一致した場合
                if( characteristic.getUuid().compareTo( uuid ) == 0 )
                {
                    // compareTo returning 0 means the UUIDs are equal.
                    result = characteristic;
                    break;
                }
            }
        }

        return result;
    }

    /*
     * キャラクタリスティックの Write
     */
    private boolean WriteCharacteristic( UUID uuid )
    {
        // The lookup here only checks that the characteristic exists; WriteValue builds the
        // payload and looks it up again.
        boolean result = false;
        BluetoothGattCharacteristic bluetoothCharacteristic;

        // キャラクタリスティックの取得
        bluetoothCharacteristic = GetGattCharacteristic( uuid );

        // キャラクタリスティックが存在する場合
        if( bluetoothCharacteristic != null )
        {
            // 自身のWriteメソッドを起動
            result = WriteValue( uuid );
        }

        LogManager.getInstance().writeBle( LOG_TAG + "WriteCharacteristic : " + uuid.toString() + ":" + String.valueOf( result ) );
        return result;
    }

    /*
     * 通知 Descriptor Write
     */
    private boolean WriteNotificationDescriptor( UUID uuid )
    {
        // Turns on notifications locally with setCharacteristicNotification and remotely by
        // writing ENABLE_NOTIFICATION_VALUE to the notification descriptor; a missing
        // characteristic, GATT or descriptor returns false.
        boolean result = false;

        // キャラクタリスティックの取得
        BluetoothGattCharacteristic gattCharacteristic = GetGattCharacteristic( uuid );

        // キャラクタリスティックが存在する場合
        if( gattCharacteristic != null && _bluetoothGatt != null )
        {
            // Notification登録
            _bluetoothGatt.setCharacteristicNotification( gattCharacteristic, true );

            // ディスクリプタ取得
            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor( BleUuid.NOTIFICATION_DESCRIPTOR );

            // ディスクリプタがある場合
            if( descriptor != null )
            {
                // Notificationを有効にする
                descriptor.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );

                // writeDescriptor returns false when the write was not queued; an exception counts
                // as the same failure.
                try
                {
                    // Descriptorに書き込み
                    result = _bluetoothGatt.writeDescriptor( descriptor );
                }
                catch( Exception e )
                {
                    result = false;
                }
                finally
                {
                    // エラー処理
                    if( result != true )
                    {
                        // On failure the pending descriptor request is ended here with
                        // GATT_FAILURE.
                        if( _writeDescriptorRequest != null )
                        {
                            _writeDescriptorRequest.terminate( BluetoothGatt.GATT_FAILURE );
                        }
                    }
                }
            }
        }

        LogManager.getInstance().writeBle( LOG_TAG + "WriteNotificationDescriptor:" + uuid.toString() + ":" + String.valueOf( result ) );
        return result;
    }

    /**
     * One listener at most; setCallbacks replaces the previous one, and null turns notifications
     * off.
     */
    private InterfaceCallbacks _interfaceCallbacks;

    public void setCallbacks( InterfaceCallbacks interfaceCallbacks )
    {
        _interfaceCallbacks = interfaceCallbacks;
    }

    private ScanCallback _scanCallback = new ScanCallback()
    {
        @Override
        public void onBatchScanResults( List<ScanResult> results )
        {
            // With report delay 0, results arrive one by one through onScanResult, so batches are
            // only logged.
            super.onBatchScanResults( results );
            LogManager.getInstance().writeBle( LOG_TAG + "onBatchScanResults()" );
        }

        @Override
        public void onScanFailed( int errorCode )
        {
            LogManager.getInstance().writeBle( LOG_TAG + "onScanFailed():" + errorCode );

            super.onScanFailed( errorCode );

            String msg = "";

            switch( errorCode )
            {
                // The scan is stopped, which also clears _isScanning so a later startScan can
                // begin a new scan.
                case SCAN_FAILED_ALREADY_STARTED:
                    msg = "既にBLEスキャンを実行中です";
                    // スキャン停止
                    stopScan();
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    msg = "BLEスキャンを開始できませんでした";
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    msg = "内部エラーが発生しました";
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    msg = "BLEの検索をサポートしていません。";
                    break;
            }

            LogManager.getInstance().writeBle( LOG_TAG + "onScanFailed()" + msg );

            // Whatever the error code, a pending connect attempt ends with GATT_FAILURE.
            if( _connectRequest != null )
            {
                _connectRequest.terminate( BluetoothGatt.GATT_FAILURE );
            }
        }

        @Override
        public void onScanResult( int callbackType, ScanResult result )
        {
            super.onScanResult( callbackType, result );

            // The advertised device name is used as the device's serial string.
            String serialString = result.getDevice().getName();

            // Devices without a name, or with an empty one, are neither registered nor connected.
            if( serialString == null ) return;
            if( serialString.equals( "" ) ) return;

            // getSerial() on this object supplies the number compared with the connect request and
            // stored in _serialId.
            RegisteredInfo registeredInfo = new RegisteredInfo();
            registeredInfo.setSerialString( serialString );

            // 名前が存在する場合
            if( registeredInfo != null )
            {
                // 見つかったデバイスが単体の場合
                if( DataManager.getInstance().tryAddRegisteredInfo( registeredInfo ) == true )
                {
                    // The list changed, so the listener is told to refresh it.
                    LogManager.getInstance().writeBle( LOG_TAG + "OnScan.tryAddRegisteredInfo-true:" +
                            String.valueOf( registeredInfo.getSerial()) );

                    if( _interfaceCallbacks != null )
                    {
                        _interfaceCallbacks.onScanUpdateArrayList();
                    }
                }

                // 接続要求が存在し
                if( _connectRequest != null )
                {
                    // 未指定、または指定された番号の場合
                    if( _connectRequest.getSerial() == 0 ||
                        _connectRequest.equalSerial( registeredInfo.getSerial() ) )
                    {
                        // ＧＡＴＴリソースが未生成の場合
                        if( _bluetoothGatt == null )
                        {
                            // スキャン停止
                            stopScan();

                            // The connect attempt may have ended during stopScan's wait; then no
                            // connection is opened.
                            if( _connectRequest == null ) return;

                            // Reached only with a pending connect request whose serial is 0 or
                            // equal to this device's, and with no GATT yet; a request with serial
                            // 0 therefore connects to the first named device the scan reports.
                            LogManager.getInstance().writeBle( LOG_TAG + "OnScan._serialId-match: " + String.valueOf( _connectRequest.getSerial() ) + ":" +
                                    result.getDevice().getName() );

                            if( _connectRequest != null )
                            {
                                // Serial 0 picks a device here, so that device is selected in
                                // DataManager and the selection is written to storage.
                                if( _connectRequest.getSerial() == 0 )
                                {
                                    LogManager.getInstance().writeBle( LOG_TAG + "StartConnecting-" + String.valueOf( registeredInfo.getSerial() ) );

                                    // スキャン一発で決まるときはここでDiffuserKeyをselect
                                    DataManager.getInstance().selectDiffuserInfo( registeredInfo.getSerial() );

                                    // 選択したアイテムをsave
                                    DataManager.getInstance().writeRegisteredInfoToSql();
                                }
                            }

                            // デバイス情報更新
                            _serialId = registeredInfo.getSerial();

                            // デバイス接続要求
                            LogManager.getInstance().writeBle( LOG_TAG + "Start GATT connect to " +
                                    result.toString() );
                            // _serialId is set above before the connection starts so onConnect can
                            // report it; autoConnect false makes connectGatt try a direct
                            // connection.
                            if( _bluetoothGatt == null )
                            {
                                // Refreshed right after connectGatt so the services found later
                                // come from the device, not from a cached copy.
                                _bluetoothGatt = result.getDevice().connectGatt( _context, false, _mBluetoothGattCallback );

                                // デバイスキャッシュをリフレッシュ
                                RefreshDeviceCache( _bluetoothGatt );
                            }
                        }
                    }
                }
            }
        }
    };

    /*
     * BluetoothGattCallbackコールバック処理
     */
    private final BluetoothGattCallback _mBluetoothGattCallback = new BluetoothGattCallback()
    {

        /*
         *  接続状態変化
         */
        @Override
        public void onConnectionStateChange( BluetoothGatt gatt, int status, int newState )
        {

            // Stored on every state change so the cleanup below closes the instance that reported
            // the change.
            _bluetoothGatt = gatt;

            // 接続完了の際の処理
            if( newState == BluetoothGatt.STATE_CONNECTED )
            {
                LogManager.getInstance().writeBle( LOG_TAG + "onConnectionStateChange.STATE_CONNECTED" );

                // サービス検索の開始
                if( !gatt.discoverServices() )
                {
                    // Discovery could not start, so the connect request fails now; onConnect below
                    // still fires.
                    LogManager.getInstance().writeBle( LOG_TAG + "gatt.discoverServices()-fail" );

                    // サービス検索開始に失敗した場合の処理
                    if( _connectRequest != null )
                    {
                        _connectRequest.terminate( BluetoothGatt.GATT_FAILURE );
                    }
                }

                if( _interfaceCallbacks != null )
                {
                    _interfaceCallbacks.onConnect( _serialId );
                }

            }

            // 接続なしの場合
            else if( newState == BluetoothGatt.STATE_DISCONNECTED )
            {
                // 切断処理の途中の場合、切断処理を完了させる
                if( _disconnectRequest != null )
                {
                    // Only a disconnect request completes with success here; every other pending
                    // request fails because its callback will not arrive.
                    LogManager.getInstance().writeBle( LOG_TAG + "STATE_DISCONNECTED._disconnectRequest" );

                    _disconnectRequest.terminate( BluetoothGatt.GATT_SUCCESS );
                }

                // 接続処理中の場合、接続処理を失敗させる
                if( _connectRequest != null )
                {
                    LogManager.getInstance().writeBle( LOG_TAG + "STATE_DISCONNECTED._connectRequest" );

                    _connectRequest.terminate( BluetoothGatt.GATT_FAILURE );
                }

                // 未完了リードリクエストを終了させる
                if( _readRequest != null )
                {
                    LogManager.getInstance().writeBle( LOG_TAG + "STATE_DISCONNECTED._readRequest" );

                    _readRequest.terminate( BluetoothGatt.GATT_FAILURE );
                }
                // 未完了ライトリクエストを終了させる
                if( _writeRequest != null )
                {
                    LogManager.getInstance().writeBle( LOG_TAG + "STATE_DISCONNECTED._writeRequest" );

                    _writeRequest.terminate( BluetoothGatt.GATT_FAILURE );
                }
                // 未完了ディスクリプタライトリクエストを終了させる
                if( _writeDescriptorRequest != null )
                {
                    LogManager.getInstance().writeBle( LOG_TAG + "STATE_DISCONNECTED._writeDescriptorRequest" );

                    _writeDescriptorRequest.terminate( BluetoothGatt.GATT_FAILURE );
                }

                // リソースを開放
                if( _bluetoothGatt != null )
                {
                    // Close, cache refresh, null and serial reset run together, so _serialId is 0
                    // whenever no GATT is held.
                    _bluetoothGatt.close();
                    // デバイスキャッシュをリフレッシュ
                    RefreshDeviceCache( _bluetoothGatt );
                    _bluetoothGatt = null;
                    _serialId = 0;

                    LogManager.getInstance().writeBle( LOG_TAG + "STATE_DISCONNECTED.bluetoothGatt.close()" );

                    // A 200 ms pause on the callback thread before the listener hears of the
                    // disconnect.
                    Wait( 200 );
                }

                if( _interfaceCallbacks != null )
                {
                    _interfaceCallbacks.onDisconnect();
                }
            }

            // 接続中の場合 (未使用)
            else if( newState == BluetoothGatt.STATE_CONNECTING )
            {
                // STATE_CONNECTING and STATE_DISCONNECTING are only logged.
                LogManager.getInstance().writeBle( LOG_TAG + "onConnectionStateChange.STATE_CONNECTING" );
            }

            // 切断中の場合 (未使用)
            else if( newState == BluetoothGatt.STATE_DISCONNECTING )
            {
                LogManager.getInstance().writeBle( LOG_TAG + "onConnectionStateChange.STATE_DISCONNECTING" );
            }
        }

        /*
         * サービス検索結果受信
         * discoverServiceの結果
         */
        @Override
        public void onServicesDiscovered( BluetoothGatt gatt, int status )
        {
            // Completes the connect request: success caches the characteristics, a missing service
            // fails it, and an error status restarts discovery while a GATT exists.
            LogManager.getInstance().writeBle( LOG_TAG + "onServicesDiscovered " + String.valueOf( status ) );

            if( status == BluetoothGatt.GATT_SUCCESS )
            {
                // サービスチェック
                _bluetoothGattService = gatt.getService( BleUuid.DIFFUSER_SERVICE );

                if( _bluetoothGattService == null )
                {
                    LogManager.getInstance().writeBle( LOG_TAG + "GATT_NOT_FOUND" );

                    // サービス無し
                    // TODO : サービスが不一致の場合の処理
                    if( _connectRequest != null )
                    {
                        // The diffuser service is absent, so the connect attempt fails.
                        _connectRequest.terminate( BluetoothGatt.GATT_FAILURE );
                    }
                }

                // サービス有効
                else
                {
                    // The cached list is what every later GetGattCharacteristic lookup searches.
                    LogManager.getInstance().writeBle( LOG_TAG + "GATT_FOUND" );

                    // ARRAYLISTに追加
                    _arrayBluetoothGattCharacteristic = _bluetoothGattService.getCharacteristics();
                }
            }

            // サービス発見がエラーの場合、サービス検索を再開
            else if( _bluetoothGatt != null )
            {
                // TODO : サービス発見がエラーの場合の処理
                _bluetoothGatt.discoverServices();
                // Returning here keeps the connect request pending until the restarted discovery
                // reports.
                LogManager.getInstance().writeBle( LOG_TAG + "onServicesDiscovered-restart" );
                // The connect request waits for the restarted discovery's result.
                return;
            }

            // Also reached with the failing status when no GATT is left to retry discovery on.
            if( _connectRequest != null )
            {
                _connectRequest.terminate( status );
            }
        }

        /*
         * キャラクタリスティックRead完了
         */
        @Override
        public void onCharacteristicRead( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status )
        {
            // Decodes the value into DiffuserInfo and completes the matching read request with the
            // read status.
            LogManager.getInstance().writeBle( LOG_TAG + "onCharacteristicRead : " + String.valueOf( status ) );
            boolean hasChanged = false;

            // リード成功時の処理
            switch( status )
            {
                case BluetoothGatt.GATT_SUCCESS:
					// Only a successful read updates DiffuserInfo; any other status leaves
					// hasChanged false.
					hasChanged = ReadValue( characteristic );
                    break;

                default:
                    break;
            }

            if( _readRequest != null )
            {
                // A response for a different UUID leaves the pending request waiting.
                if( _readRequest.equalsUuid( characteristic.getUuid() ) )
                {
                    // The raw value is copied even when the status reports failure.
                    _readRequest.setValue( characteristic.getValue() );
                    if( hasChanged ) _readRequest.setDataChanged();
                    _readRequest.terminate( status );
                }
            }
        }

        /*
         * キャラクタリスティックWrite完了
         */
        @Override
        public void onCharacteristicWrite( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status )
        {
            // The status switch has no effect; the pending write request is completed with the
            // status as received.
            LogManager.getInstance().writeBle( LOG_TAG + "onCharacteristicWrite " + String.valueOf( status ) + " :" + characteristic.getUuid().toString() );

            // Write成功時の処理
            switch( status )
            {
                case BluetoothGatt.GATT_SUCCESS:
                    // Writeの成功時は特になし
                    break;

                case BluetoothGatt.GATT_FAILURE:
                default:
                    break;
            }

            // リクエストUUIDとCharUUIDが一致した場合
            if( _writeRequest != null )
            {
                // Only a write response for the requested UUID ends the request.
                if( _writeRequest.equalsUuid( characteristic.getUuid() ) )
                {
                    _writeRequest.terminate( status );
                }
            }
        }

        /*
         * キャラクタリスティック通知受信
         */
        @Override
        public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic )
        {
            // A notification is decoded exactly like a read, then reported to the listener with
            // the connected serial.
            LogManager.getInstance().writeBle( LOG_TAG + "onCharacteristicChanged" );

            // データ更新
            boolean dataChanged = ReadValue( characteristic );

            if( _interfaceCallbacks != null )
            {
                _interfaceCallbacks.onNotify( _serialId, characteristic.getUuid(), dataChanged );
            }
        }

        /*
         *  ディスクリプタWrite完了
         */
        @Override
        public void onDescriptorWrite( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status )
        {
            // The status switch has no effect.
            LogManager.getInstance().writeBle( LOG_TAG + "onDescriptorWrite:" + String.valueOf( status ) );

            switch( status )
            {
                case BluetoothGatt.GATT_SUCCESS:
                    break;

                default:
                    break;
            }

            // Ended with the reported status no matter which descriptor the callback is for.
            if( _writeDescriptorRequest != null )
            {
                _writeDescriptorRequest.terminate( status );
            }
        }
    };

    /*
     * データを読み出す
     */
    private boolean ReadValue( BluetoothGattCharacteristic bluetoothGattCharacteristic )
    {
        // ディフューザ情報取得
        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

        // Dispatches on the characteristic UUID to the BleUtil decoder that updates the matching
        // part of the shared DiffuserInfo; the result is whatever the decoder reports as changed.
        UUID uuid = bluetoothGattCharacteristic.getUuid();
        byte[] data = bluetoothGattCharacteristic.getValue();

        // データダンプ
        LogData( LOG_TAG + "ReadValue " + uuid.toString() + " - ", data );

        // データが変化したか
        boolean hasChanged = false;

        // An empty payload changes nothing and returns false.
        if( data.length != 0 )
        {
            // 日付の読み込みの場合
            if( BleUuid.equals( uuid, BleUuid.DATE_CHARACTERISTIC ) )
            {
                hasChanged = _bleUtil.readDateByte( data, diffuserInfo.getDateTime() );
                LogData( LOG_TAG + "RtcR(" + String.valueOf( hasChanged ) + "):", data );
            }

            // 情報の読み込みの場合
            else if( BleUuid.equals( uuid, BleUuid.DIFFUSER_INFO_CHARACTERISTIC ) )
            {
                hasChanged = _bleUtil.readInfo( data, diffuserInfo.getDiffuserStateInfo(),
                        diffuserInfo.getVersionInfo(), diffuserInfo.getUpdateTime() );
                LogData( LOG_TAG + "DiffuserInfoR(" + String.valueOf( hasChanged ) + "):", data );
            }

            // EngineOutputの読み込みの場合
            else if( BleUuid.equals( uuid, BleUuid.ENGINE_OUTPUT_CHARACTERISTIC ) )
            {
                hasChanged = _bleUtil.readEngineOutputByte( data, diffuserInfo.getEngineOutputInfo() );
                LogData( LOG_TAG + "EngineOutputR(" + String.valueOf( hasChanged ) + "):", data );
            }

            // Operationの読み込みの場合
            else if( BleUuid.equals( uuid, BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC ) )
            {
                hasChanged = _bleUtil.readOperationByte( data, diffuserInfo );
                LogData( LOG_TAG + "OperationR(" + String.valueOf( hasChanged ) + "):", data );
            }

            // Timerの読み込みの場合
            else
            {
                // A UUID that is none of the fixed characteristics is tried as a timer
                // characteristic; -1 means it is not one.
                int timerIndex = BleUuid.getTimerIndex( uuid );

                // タイマーN読み込みの場合
                if( timerIndex > -1 )
                {
                    // ディフューザー情報設定
                    TimerInfo timerA = diffuserInfo.getTimerInfo( timerIndex * 2 );
                    // Each timer characteristic holds two timers: index n maps to timers 2n and
                    // 2n+1, so index 1 fills timers 2 and 3.
                    TimerInfo timerB = diffuserInfo.getTimerInfo( ( timerIndex * 2 ) + 1 );

                    hasChanged = _bleUtil.readTimersByte( data, timerA, timerB );

                    // The decoded timers are stored back at the same two positions.
                    diffuserInfo.setTimerInfo( timerIndex * 2, timerA );
                    diffuserInfo.setTimerInfo( ( timerIndex * 2 ) + 1, timerB );
                }

                // Also logged, with false, for a UUID that is no timer characteristic.
                LogData( LOG_TAG + "TimerR(" + String.valueOf( hasChanged ) + "):", data );
            }
        }

        return hasChanged;
    }

    /*
     * データを吐く
     */
    private void LogData( String prefix, byte[] data )
    {
        // Builds a hex dump with a "- " separator after every fourth byte: bytes 01 02 03 04 05
        // give " 01 02 03 04 - 05 ".
        String str = " ";
        for( int cnt = 0; cnt < data.length; cnt++ )
        {
            if( ( cnt != 0 ) && ( cnt % 4 == 0 ) ) str += "- ";
            // The cast to int sign-extends, so a byte such as 0x80 prints as ffffff80.
            str += String.format( "%02x", (int) data[ cnt ] ) + " ";
        }

        LogManager.getInstance().writeBle( prefix + str );
    }

    /*
     * データを書き込む
     */
    private boolean WriteValue( UUID uuid )
    {
        // Encodes the payload for the given UUID from DiffuserInfo or the app info, then sets it
        // on the characteristic and queues the GATT write; true only when writeCharacteristic
        // accepted it.
        LogManager.getInstance().writeBle( LOG_TAG + "WriteValue()" );

        // ディフューザ情報取得
        DiffuserInfo diffuserInfo = DataManager.getInstance().getDiffuserInfo();

        byte[] data = new byte[129];
        boolean result = true;

        // 認証の書き込みの場合
        if( BleUuid.equals( uuid, BleUuid.DEVICE_AUTH_CHARACTERISTIC ) )
        {
            data = _bleUtil.writeDeviceUuidByte( DataManager.getInstance().getAppInfo() );
            // The authentication payload must be exactly 16 bytes; any other length skips the
            // write and returns false.
            if( data.length == 16 )
            {
                LogManager.getInstance().writeBle( LOG_TAG + "DeviceAuth:" + data );
            }
            else
            {
                result = false;
            }

            LogData( LOG_TAG + "AuthW:", data );
        }

        // 日付の書き込みの場合
        else if( BleUuid.equals( uuid, BleUuid.DATE_CHARACTERISTIC ) )
        {
            // The date payload is built by writeRtcDateByte, which takes no input from
            // DiffuserInfo.
            data = _bleUtil.writeRtcDateByte();
            LogData( LOG_TAG + "RtcW:", data );
        }

        // 情報の書き込みの場合
        else if( BleUuid.equals( uuid, BleUuid.DIFFUSER_INFO_CHARACTERISTIC ) )
        {
            // Combines the device's version info with the update time held in the app info.
            data = _bleUtil.writeInfoByte( diffuserInfo.getVersionInfo(),
                    DataManager.getInstance().getAppInfo().getUpdateTime() );
            LogData( LOG_TAG + "InfoW:", data );
        }

        // EngineOutputの書き込みの場合
        else if( BleUuid.equals( uuid, BleUuid.ENGINE_OUTPUT_CHARACTERISTIC ) )
        {
            data = _bleUtil.writeEngineOutputByte( diffuserInfo.getEngineOutputInfo() );
            LogData( LOG_TAG + "EngineOutputW:", data );
        }

        // Operationの書き込みの場合
        else if( BleUuid.equals( uuid, BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC ) )
        {
            data = _bleUtil.writeOperationByte( diffuserInfo );
            LogData( LOG_TAG + "OperationW:", data );
        }

        // Timerの書き込みの場合
        else
        {
            // Timer index n writes timers 2n and 2n+1 as one payload, matching ReadValue's layout.
            int timerIndex = BleUuid.getTimerIndex( uuid );

            // タイマーN書き込みの場合
            if( timerIndex > -1 )
            {
                // ディフューザ情報設定
                TimerInfo timerA = diffuserInfo.getTimerInfo( timerIndex * 2 );
                TimerInfo timerB = diffuserInfo.getTimerInfo( ( timerIndex * 2 ) + 1 );

                // A missing timer is encoded from a new TimerInfo, so both halves of the payload
                // are always filled; the new objects are not stored in DiffuserInfo.
                if( timerA == null ) timerA = new TimerInfo();
                if( timerB == null ) timerB = new TimerInfo();

                data = _bleUtil.writeTimersByte( timerA, timerB );

                LogData( LOG_TAG + "TimersW" + String.valueOf( timerIndex ) + ":", data );
            }

            else
            {
                // A UUID with no known encoding is not written.
                result = false;
                LogManager.getInstance().writeBle( LOG_TAG + "WriteValue-not" );
            }
        }

        boolean hasWritten = false;

        // 書き込みデータが用意できた場合
        if( result )
        {
            BluetoothGattCharacteristic bluetoothCharacteristic;

            // キャラクタリスティックの取得
            bluetoothCharacteristic = GetGattCharacteristic( uuid );

            // キャラクタリスティック取得成功時
            if( bluetoothCharacteristic != null )
            {
                // バイナリデータを設定
                bluetoothCharacteristic.setValue( data );

                // GetGattCharacteristic returns null without a GATT, so a characteristic found
                // here means _bluetoothGatt was set at the lookup.
                hasWritten = _bluetoothGatt.writeCharacteristic( bluetoothCharacteristic );

                if( !hasWritten )
                {
                    LogManager.getInstance().writeBle( LOG_TAG + "_bluetoothGatt.writeCharacteristic(fail)" );
                }
            }
        }

        return hasWritten;
    }

    /**
     * Runs the connect flow off the caller's thread; the actual connection is opened later by
     * onScanResult when a matching device is found.
     */
    private class ConnectTask extends AsyncTask< BleCentral, Void, BleCentral >
    {
        /*
         * バックグランド処理
         */
        @Override
        protected BleCentral doInBackground( BleCentral... bleDevices )
        {
            LogManager.getInstance().writeBle( LOG_TAG + "ConnectTask.doInBackground: Scanning - " + String.valueOf( _isScanning ) );

            // A scan already running is reused; onScanResult will pick up _connectRequest.
            try
            {
                // スキャン中でない場合
                if( !_isScanning )
                {
                    // スキャン開始
                    startScan();
                }

                // 接続要求が残っている場合
                if( _connectRequest != null )
                {
                    // 接続要求がエラーの場合
                    if( _connectRequest.hasError() )
                    {
                        // 接続要求を待つ
                        _connectRequest.await();
                    }
                }
            }
            finally
            {
                // Cleared on every exit; after this, onScanResult no longer starts a connection
                // for this request.
                _connectRequest = null;
            }
            // Returns the BleCentral that connect() passed in.
            return bleDevices[ 0 ];
        }

        @Override
        protected void onCancelled()
        {
            // AsyncTask calls this instead of onPostExecute when the task was cancelled.
            super.onCancelled();

            LogManager.getInstance().writeBle( LOG_TAG + "ConnectTask.onCancelled" );

            // A connect request still pending at cancellation ends with GATT_FAILURE.
            if( _connectRequest != null )
            {
                _connectRequest.terminate( BluetoothGatt.GATT_FAILURE );
            }
        }

        /*
         * バックグランド終了処理
         */
        @Override
        protected void onPostExecute( BleCentral bleDevice )
        {
            super.onPostExecute( bleDevice );

            // Only logs.
            LogManager.getInstance().writeBle( LOG_TAG + "ConnectTask.onPostExecute" );
        }
    }

    /*
     * disconnectタスク
     */
    private class DisconnectTask extends AsyncTask< BleCentral, Void, BleCentral >
    {
        /*
         * バックグランド処理
         */
        @Override
        protected BleCentral doInBackground( BleCentral... bleDevices )
        {
            // A pending connect attempt ends with failure first, then the disconnect starts and
            // the task waits on the disconnect request.
            LogManager.getInstance().writeBle( LOG_TAG + "DisconnectTask.doInBackground" );

            try
            {
                if( _connectRequest != null )
                {
                    _connectRequest.terminate( BluetoothGatt.GATT_FAILURE );
                }

                if( _bluetoothGatt != null )
                {
                    // Leads to STATE_DISCONNECTED in onConnectionStateChange, which ends
                    // _disconnectRequest with GATT_SUCCESS and releases the GATT.
                    _bluetoothGatt.disconnect();
                }

                if( _disconnectRequest != null )
                {
                    _disconnectRequest.await();
                }
            }
            finally
            {
                // Cleared on every exit so a later STATE_DISCONNECTED does not end a finished
                // request.
                _disconnectRequest = null;
            }
            return bleDevices[ 0 ];
        }

        /*
         * バックグランドキャンセル処理
         */
        @Override
        protected void onCancelled()
        {
            LogManager.getInstance().writeBle( LOG_TAG + "DisconnectTask.onCancelled" );

            if( _disconnectRequest != null )
            {
                // A cancelled disconnect ends the pending request with status 3.
                _disconnectRequest.terminate( 3 );
            }
        }

        /*
         * バックグランド処理終了後処理
         */
        @Override
        protected void onPostExecute( BleCentral bleDevice )
        {
            LogManager.getInstance().writeBle( LOG_TAG + "DisconnectTask.onPostExecute" );

            super.onPostExecute( bleDevice );
            // Cleared again here; doInBackground's finally has normally done so already.
            _disconnectRequest = null;
        }
    }
}
