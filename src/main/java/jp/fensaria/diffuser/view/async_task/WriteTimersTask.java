/*
 * Writes the timer list stored in the local database to each registered diffuser over BLE, in a
 * background task that repeats passes until every device has succeeded or the task is cancelled.
 * For each device not yet done, doInBackground makes a new latch, sends a connect request and
 * blocks on that latch. The connect, initial-write and timer-write callbacks then chain one
 * request to the next, and the last one counts the latch down. A result list indexed like the
 * device list records which devices are finished, so later passes skip them; progress goes out
 * through WriteTimersTaskCallbacks, ending with one postExecute call.
 */
package jp.fensaria.diffuser.view.async_task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.fensaria.diffuser.ble.BleManager;
import jp.fensaria.diffuser.ble.request.BleConnectRequest;
import jp.fensaria.diffuser.ble.request.BleRequest;
import jp.fensaria.diffuser.ble.request.BleRequestCallback;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.model.RegisteredInfo;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.util.LogManager;

public class WriteTimersTask extends AsyncTask<Void, Void, Boolean> {

    // ログ
    private final String LOG_TAG = "ManageFragment.WriteTimersTask :";

    private RegisteredInfo _registeredInfo;
    /**
     * Latch for the device being awaited right now; doInBackground replaces it before each
     * connect, and the connect callback copies it into _connectedLatch.
     */
    private CountDownLatch _writeTimersLatch;
    // The latch of the device whose connect started the running chain, so a late write result
    // from an earlier device cannot release the next device's wait.
    private CountDownLatch _connectedLatch;
    /**
     * One entry per device, at the same index as _arrayConnectInfo; true once that device's whole
     * chain has finished, and reset to false by onCancelAll.
     */
    private ArrayList<TimerPackageWriteResult> _arrayResult;
    private ArrayList<RegisteredInfo> _arrayConnectInfo;
    private ArrayList<TimerInfo> _arrayTimerInfo;
    // キャンセルフラグ
    private boolean _onCancel = false;
    // 接続要求タイムアウト時間
    private int _CONNECT_TIMEOUT = 5;
    // 接続確立待ち最大値
    private int _TIMEOUT = 5;

    // リクエスト毎のコールバック(Connect)
    private final BleRequestCallback _bleRequestCallback_Connect;

    // リクエスト毎のコールバック(WriteInitial)
    private final BleRequestCallback _bleRequestCallback_WriteInitial;

    // リクエスト毎のコールバック(WriteTimers)
    private final BleRequestCallback _bleRequestCallback_WriteTimers;

    /**
     * onWriteStart fires before each attempt, onWriteResult fires on success (true) or on cancel
     * (false), and postExecute fires once when the task ends.
     */
    public interface WriteTimersTaskCallbacks {
        void onWriteStart(RegisteredInfo info);
        void onWriteResult(RegisteredInfo info, boolean result);
        void postExecute(boolean result);
    }

    private final WriteTimersTaskCallbacks _mWriteTimersTaskCallbacks;

    /**
     * Per-device success flag read by the pass loop; it starts false.
     */
    private class TimerPackageWriteResult {
        private int _errorCnt = 0;
        private boolean _result = false;

        public TimerPackageWriteResult() {
        }

        public void setResult(boolean result) {
            _result = result;
        }

        public boolean getResult() {
            return _result;
        }
    }

    /**
     * connect_timeout is passed to each connect request, while timeout is how many seconds
     * doInBackground waits for the whole connect-to-write chain of one device. The callbacks read
     * fields when they run, not when they are built, so assigning them before the other fields is
     * harmless.
     */
    public WriteTimersTask(WriteTimersTaskCallbacks callback, ArrayList<RegisteredInfo> arrayConnectInfo, int connect_timeout, int timeout) {
        _arrayTimerInfo = DataManager.getInstance().readTimerFromSql();

        _bleRequestCallback_Connect = new BleRequestCallback() {
            @Override
            public void onDone(BleRequest request, boolean result) {
                LogManager.getInstance().write(LOG_TAG + "_bleRequestCallback_Connect:" + String.valueOf(result) + " requestResult:" + request.getResult());
                // Any connect result other than RESULT_SUCCESS, or a cancel, ends the chain here;
                // the latch is then never counted down, so the device times out and is retried on
                // the next pass.
                if (_onCancel == false && request.getResult() == BleRequest.RESULT_SUCCESS) {
                    _connectedLatch = _writeTimersLatch;
                    BleManager.getInstance().writeInitial(_bleRequestCallback_WriteInitial);
                }
            }
        };

        // On success the timer list and the date are placed in DataManager's diffuser info before
        // writeTimers is requested; a failed or cancelled result stops here and the device's wait
        // times out.
        _bleRequestCallback_WriteInitial = new BleRequestCallback() {
            @Override
            public void onDone(BleRequest request, boolean result) {
                LogManager.getInstance().write(LOG_TAG + "_bleRequestCallback_WriteInitial:" + String.valueOf(result));
                if (_onCancel == false && result) {
                    DataManager.getInstance().getDiffuserInfo().setTimerInfos(_arrayTimerInfo);
                    DataManager.getInstance().setDiffuserToAppDate();
                    BleManager.getInstance().writeTimers(_bleRequestCallback_WriteTimers);
                }
            }
        };

        // Counts down the latch captured at connect time, not _writeTimersLatch, which may already
        // belong to the next device; a failed write leaves it to time out.
        _bleRequestCallback_WriteTimers = new BleRequestCallback() {
            @Override
            public void onDone(BleRequest request, boolean result) {
                LogManager.getInstance().write(LOG_TAG + "_bleRequestCallback_WriteTimers:" + String.valueOf(result));
                if (_onCancel == false && result) {
                    _connectedLatch.countDown();
                }
            }
        };

        _mWriteTimersTaskCallbacks = callback;
        _arrayConnectInfo = arrayConnectInfo;
        _CONNECT_TIMEOUT = connect_timeout;
        _TIMEOUT = timeout;
        _arrayResult = new ArrayList<>();
        // Every flag starts false, so the first pass tries every device.
        for (int cnt = 0; cnt < _arrayConnectInfo.size(); cnt++) {
            TimerPackageWriteResult timerPackageWriteResult = new TimerPackageWriteResult();
            _arrayResult.add(timerPackageWriteResult);
        }
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Reports _registeredInfo, which the loop set for the same index at the top of the iteration,
     * so the info and the index refer to the same device.
     */
    private void UpdateResult(int index, boolean result) {
        LogManager.getInstance().write(LOG_TAG + "UpdateResult:" + String.valueOf(result));
        _mWriteTimersTaskCallbacks.onWriteResult(_registeredInfo, result);
        _arrayResult.get(index).setResult(result);
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        LogManager.getInstance().write(LOG_TAG + "doInBackground");
        // Reread on the background thread, so the chain sends whatever the table holds when the
        // task starts to run.
        _arrayTimerInfo = DataManager.getInstance().readTimerFromSql();
        // 全件の書き込み成功かキャンセルまで繰り返す
        while (true) {
            // Connect Request
            for (int cnt = 0; cnt < _arrayConnectInfo.size(); cnt++) {
                // An interrupt that a sleep in the BLE layer swallowed leaves only this flag.
                if (this.isCancelled() == true) {
                    _onCancel = true;
                    break;
                }
                // Finished devices are skipped; on later passes only devices that failed or timed
                // out are tried again.
                if (_arrayResult.get(cnt).getResult()) {
                    continue;
                }
                _registeredInfo = _arrayConnectInfo.get(cnt);
                long serial = _registeredInfo.getSerial();
                LogManager.getInstance().write(LOG_TAG + "doInBackground-write" + String.valueOf(serial));
                _mWriteTimersTaskCallbacks.onWriteStart(_registeredInfo);
                // A CountDownLatch cannot be reset, so each device gets a new one; the connect
                // callback takes it for the chain it starts.
                _writeTimersLatch = new CountDownLatch(1);
                BleConnectRequest request = new BleConnectRequest(serial);
                request.setTimeout(_CONNECT_TIMEOUT);
                request.setRequestCallback(_bleRequestCallback_Connect);
                BleManager.getInstance().connect(request);
                try {
                    // A timeout leaves the flag false, so the device is retried. Example: with
                    // three devices where the second times out, the next pass connects only to the
                    // second.
                    if (_writeTimersLatch.await(_TIMEOUT, TimeUnit.SECONDS) == false) {
                        LogManager.getInstance().write(LOG_TAG + "TimersLatch.TIMEOUT");
                    } else {
                        UpdateResult(cnt, true);
                    }
                } catch (Exception e) {
                    LogManager.getInstance().write(LOG_TAG + e.toString());
                    if (this.isCancelled() == true) {
                        LogManager.getInstance().write(LOG_TAG + "doInBackground.Exception.cancel");
                        _onCancel = true;
                        UpdateResult(cnt, false);
                        break;
                    }
                }
            }

            if (_onCancel) {
                LogManager.getInstance().write(LOG_TAG + "result=onCancel");
            } else {
                // ANDs every flag; one false means another pass starts at once, with no delay.
                // Example: [true, false] gives false. An empty device list gives true, so the task
                // returns at once.
                boolean all_result = true;
                for (TimerPackageWriteResult timerPackageWriteResult : _arrayResult) {
                    all_result &= timerPackageWriteResult.getResult();
                }
                if (!all_result) {
                    continue;
                }
            }
            return !_onCancel;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        LogManager.getInstance().write(LOG_TAG + "onPostExecute");
        super.onPostExecute(result);
        _mWriteTimersTaskCallbacks.postExecute(result.booleanValue());
    }

    @Override
    protected void onCancelled() {
        LogManager.getInstance().write(LOG_TAG + "onCancelled");
        super.onCancelled();
        _mWriteTimersTaskCallbacks.postExecute(false);
    }

    public void onCancelAll() {
        LogManager.getInstance().write(LOG_TAG + "onCancelAll");

        // Clears every flag first, then cancels with interrupt so a blocked await returns through
        // the exception path.
        for (TimerPackageWriteResult timerPackageWriteResult : _arrayResult) {
            timerPackageWriteResult.setResult(false);
        }

        this.cancel(true);
    }
}
