/*
 * Singleton that drives a Bluetooth LE diffuser through one BleCentral. It starts and stops scans,
 * connects to and disconnects from a device identified by a serial id, and runs ordered batches of
 * characteristic reads, writes and descriptor writes on AsyncTask worker threads. Each task checks
 * the outcome of a request as soon as its BleCentral call returns, counts consecutive failures
 * against a retry limit, and hands the result to the caller's BleRequestCallback through onDone on
 * the main thread. Link and scan events come back through InterfaceCallbacks_BleScan, which
 * records the connected serial and passes each event to up to four registered listeners.
 * initialize must run first, because it creates the BleCentral that every later call uses.
 */
package jp.fensaria.diffuser.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.UUID;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.ble.request.BleConnectRequest;
import jp.fensaria.diffuser.ble.request.BleReadRequest;
import jp.fensaria.diffuser.ble.request.BleRequest;
import jp.fensaria.diffuser.ble.request.BleRequestCallback;
import jp.fensaria.diffuser.ble.request.BleWriteDescriptorRequest;
import jp.fensaria.diffuser.ble.request.BleWriteRequest;
import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.util.LogManager;

public class BleManager {
	// クラス変数 singleton
	private static BleManager _bleManager = null;

	// クラス変数
	private Context _context;
	/**
	 * Replaced by a new instance on every initialize call. startScan, stopScan, connect and
	 * disconnect skip work while it is null, but write, read and cancel use it unchecked.
	 */
	private BleCentral _bleCentral;
	/**
	 * Holds the manager from the last initialize call that passed both a non-null context and a
	 * non-null manager; a later call with either null keeps the previous pair.
	 */
	private BluetoothManager _bluetoothManager;

	// クラス変数 callback
	private InterfaceCallbacks _interfaceCallbacks_MainActivity;
	/**
	 * Each listener slot holds one listener. Its setter replaces the old one, and setting null
	 * stops events to that slot.
	 */
	private InterfaceCallbacks _interfaceCallbacks_ControlFragment;
	private InterfaceCallbacks _interfaceCallbacks_TimerFragment;
	private InterfaceCallbacks _interfaceCallbacks_ManageFragment;

	// ログ
	private final String LOG_TAG = "BleManager :";

	// default
	private int _ERROR_RETRY_COUNT = 3;

	// AsyncTask
	private WriteInitialTask _writeInitialTask = null; // 接続後とあるタイミングでいろいろ書き込み
	/**
	 * Each task field holds the running task so that cancel can reach it; the task's onPostExecute
	 * and disconnect set it back to null.
	 */
	private WriteTimersTask _writeTimersTask = null; // タイマーの書き込み
	private ReadTimersTask _readTimersTask = null; // タイマーの読み込み
	private ReadAllTask _readAllTask = null; // 全項目の読み込み
	private WriteDescriptorsTask _writeDescriptorsTask = null; // Notify許可処理

	// 接続の先のシリアルID
	private long _serialId = 0;
	/**
	 * Serial of the connection most recently requested, set just before each BleCentral.connect
	 * call. _serialId, by contrast, changes only when onConnect reports a live link, and both are
	 * reset to 0 on initialize and onDisconnect.
	 */
	private long _serialIdBk = 0;

	/**
	 * Private so that the only instance comes from getInstance.
	 */
	private BleManager() {
	}

	/********************
	 * singleton instance
	 *******************/
	public static BleManager getInstance() {
		// Created on first use and kept in the static field, so every caller shares the same
		// connection state and task fields.
		if (_bleManager == null) {
			_bleManager = new BleManager();
		}
		return _bleManager;
	}

	/********************
	 * initialize method
	 *******************/
	public void initialize(Context context, BluetoothManager manager) {
		LogManager.getInstance().writeBle(LOG_TAG + "initialize");
		// 初期化
		_serialId = 0;
		_serialIdBk = 0;
		// If either argument is null, the earlier context and manager stay in place. On a very
		// first call with nulls, BleCentral is built with nulls.
		if (context != null && manager != null) {
			this._context = context;
			this._bluetoothManager = manager;
			// The retry limit keeps its default of 3 until a call with valid arguments reads it
			// from resources.
			_ERROR_RETRY_COUNT = this._context.getResources().getInteger(R.integer.default_error_retry);
		}
		// The previous BleCentral reference is overwritten here, not disconnected first.
		_bleCentral = new BleCentral(_context, _bluetoothManager);
		_bleCentral.setCallbacks(new InterfaceCallbacks_BleScan());

		// Cancels any task left from an earlier session. It must come after the BleCentral is
		// created, because cancel ends by calling _bleCentral.cancel().
		cancel();
	}

	/********************
	 * BleScan method
	 *******************/
	/********************
	 * startScan
	 *******************/
	public void startScan() {
		LogManager.getInstance().writeBle(LOG_TAG + "startScan");
		if (_bleCentral != null) {
			_bleCentral.startScan();
		}
	}

	/********************
	 * stopScan
	 *******************/
	public void stopScan() {
		LogManager.getInstance().writeBle(LOG_TAG + "stopScan");
		if (_bleCentral != null) {
			_bleCentral.stopScan();
			// Blocks the calling thread for 200 ms after the scan is stopped.
			Wait(200);
		}
	}

	/********************
	 * BleConnectRequest method
	 *******************/
	/********************
	 * connect
	 *******************/
	public void connect(BleConnectRequest connectRequest) {
		// connectRequest must be non-null, since its serial is read before any check.
		LogManager.getInstance().writeBle(LOG_TAG + "try connect to " + connectRequest.getSerial());
		final BleConnectRequest connectRequestBk = connectRequest;
		if (_bleCentral != null) {
			// 既に別のシリアルに繋がっている場合はコネクションを破棄してから接続
			if (_serialId != 0 && _serialId != connectRequest.getSerial()) {
				LogManager.getInstance().writeBle(LOG_TAG + "connect-disconnect:" + String.valueOf(_serialId));
				BleConnectRequest request = new BleConnectRequest(_serialId);
				// The disconnect request uses the resource timeout, not one taken from the
				// caller's request.
				request.setTimeout(_context.getResources().getInteger(R.integer.default_disconnect_timeout));
				request.setRequestCallback(new BleRequestCallback() {
					@Override
					public void onDone(BleRequest request, boolean result) {
						// Runs whatever result the disconnect reports, so the new connect starts 1
						// s later even after a failed disconnect.
						Wait(1000);
						_serialIdBk = connectRequestBk.getSerial();
						_bleCentral.connect(connectRequestBk);
					}
				});
				// disconnect also blocks for 500 ms and clears all task fields before returning.
				getInstance().disconnect(request);
			} else if(_serialId != 0 && _serialId == connectRequest.getSerial()) {
				// 既に繋がっている場合は onDoneコール
				LogManager.getInstance().writeBle(LOG_TAG + "connect(_serialId == connectRequest.getSerial())");
				// No BleCentral call is made here; the caller's callback fires at once on the
				// calling thread.
				connectRequest.setResult(BleRequest.RESULT_SUCCESS);
				connectRequest.callbackDone();
			} else {
				// _serialId stays 0 until onConnect reports the new link.
				_serialId = 0;
				// 繋がっていないのでコネクト
				_serialIdBk = connectRequest.getSerial();
				_bleCentral.connect(connectRequest);
			}
		}
	}

	/********************
	 * BleWriteRequest method
	 *******************/
	/********************
	 * write
	 *******************/
	public boolean write(UUID uuid) {
		// Synchronous single write. It returns false only when the request reports an error.
		LogManager.getInstance().writeBle(LOG_TAG + "write");
		boolean success = true;
		BleWriteRequest writeRequest = new BleWriteRequest(uuid);
		_bleCentral.write(writeRequest);
		if (writeRequest.hasError()) {
			success = false;
		}
		return success;
	}

	/********************
	 * BleReadRequest method
	 *******************/
	/********************
	 * read
	 *******************/
	private boolean read(UUID uuid) {
		// Unlike write, a read that completes without error still fails when isDataChanged is
		// false.
		LogManager.getInstance().writeBle(LOG_TAG + "read");
		boolean success = true;
		BleReadRequest readRequest = new BleReadRequest(uuid);
		_bleCentral.read(readRequest);
		if (readRequest.hasError()) {
			success = false;
		} else if (!readRequest.isDataChanged()) {
			success = false;
		}
		return success;
	}

	/********************
	 * WriteInitialTask method
	 *******************/
	public void writeInitial(BleRequestCallback callback) {
		LogManager.getInstance().writeBle(LOG_TAG + "writeTimers");
		_writeInitialTask = new WriteInitialTask();
		if (_writeInitialTask != null) {
			_writeInitialTask.execute(callback);
		}
	}

	/**
	 * Writes each UUID from BleUuid.getInitials in order. A success resets the consecutive-error
	 * count, but once any write fails the result stays false. With a limit of 3, the sequence
	 * fail, ok, fail, fail, ok runs to the end and returns false, while fail, fail, fail stops
	 * after the third failure.
	 */
	private class WriteInitialTask extends AsyncTask<BleRequestCallback, Void, BleRequestCallback> {
		/**
		 * A per-instance flag; each writeInitial call creates a new task, so the flag starts as
		 * true.
		 */
		boolean success = true;

		@Override
		protected BleRequestCallback doInBackground(BleRequestCallback... c) {
			LogManager.getInstance().writeBle(LOG_TAG + "WriteInitialTask.doInBackground");
			int errorCnt = 0;
			// Only the first argument is used, and it must be non-null because setResult is called
			// on it.
			BleRequestCallback callback = c[0];

			// 処理前の待機
			Wait(600);

			for (UUID uuid : BleUuid.getInitials()) {
				BleWriteRequest writeRequest = new BleWriteRequest(uuid);
				_bleCentral.write(writeRequest);
				// Cancellation is checked only after the current write returns, so a write already
				// issued still completes and only the next write is skipped.
				if (isCancelled()) {
					LogManager.getInstance().writeBle(LOG_TAG + "WriteInitialTask.cancel");
					success = false;
					break;
				} else if (writeRequest.hasError()) {
					success = false;
					errorCnt++;
					if (errorCnt >= _ERROR_RETRY_COUNT) {
						break;
					}
				} else {
					errorCnt = 0;
				}
			}
			// The result travels on the callback itself, and onDone later receives a null request
			// with this value.
			callback.setResult(success);
			return callback;
		}

		@Override
		protected void onPostExecute(BleRequestCallback callback) {
			LogManager.getInstance().writeBle(LOG_TAG + "WriteInitialTask.onPostExecute");
			_writeInitialTask = null;
			// Runs on the main thread, so callers receive onDone there.
			callback.onDone(null, callback.getResult());
		}

		@Override
		protected void onCancelled(BleRequestCallback callback) {
			// A cancelled AsyncTask calls onCancelled with doInBackground's return value instead
			// of onPostExecute. Forwarding here means the caller gets onDone either way.
			onPostExecute(callback);
		}
	}

	/********************
	 * WriteTimersTask method
	 *******************/
	public void writeTimers(BleRequestCallback callback) {
		LogManager.getInstance().writeBle(LOG_TAG + "writeTimers");
		_writeTimersTask = new WriteTimersTask();
		_writeTimersTask.execute(callback);
	}

	private class WriteTimersTask extends AsyncTask<BleRequestCallback, Void, BleRequestCallback> {
		boolean success = true;

		@Override
		protected BleRequestCallback doInBackground(BleRequestCallback... c) {
			LogManager.getInstance().writeBle(LOG_TAG + "WriteTimersTask.doInBackground");
			int errorCnt = 0;
			BleRequestCallback callback = c[0];

			// 処理前の待機
			Wait(200);

			// Diffuser & App も時間合わせを行う
			DataManager.getInstance().setDiffuserToAppDate();

			// Same consecutive-error rule as WriteInitialTask, applied to the timer UUIDs.
			for (UUID uuid : BleUuid.getTimers()) {
				BleWriteRequest writeRequest = new BleWriteRequest(uuid);
				_bleCentral.write(writeRequest);
				if (isCancelled()) {
					LogManager.getInstance().writeBle(LOG_TAG + "WriteTimersTask.cancel");
					success = false;
					break;
				} else if (writeRequest.hasError()) {
					success = false;
					errorCnt++;
					if (errorCnt >= _ERROR_RETRY_COUNT) {
						break;
					}
				} else {
					errorCnt = 0;
				}
			}

			// The info characteristic is written last and only when every timer write succeeded;
			// any failure or cancel skips it.
			if (success) {
				BleWriteRequest writeRequest = new BleWriteRequest(BleUuid.DIFFUSER_INFO_CHARACTERISTIC);
				_bleCentral.write(writeRequest);
				if (writeRequest.hasError()) {
					success = false;
				}

			}

			callback.setResult(success);
			return callback;
		}

		@Override
		protected void onPostExecute(BleRequestCallback callback) {
			LogManager.getInstance().writeBle(LOG_TAG + "WriteTimersTask.onPostExecute");
			_writeTimersTask = null;
			callback.onDone(null, callback.getResult());
		}

		@Override
		protected void onCancelled(BleRequestCallback callback) {
			onPostExecute(callback);
		}
	}

	/********************
	 * ReadAllTask method
	 *******************/
	public void readAll(BleRequestCallback callback) {
		LogManager.getInstance().writeBle(LOG_TAG + "readAll");
		_readAllTask = new ReadAllTask();
		_readAllTask.execute(callback);
	}

	/**
	 * Reads each UUID from BleUuid.getAll. A read error counts toward the retry limit, changed
	 * data resets the count, and unchanged data stops the run at once.
	 */
	private class ReadAllTask extends AsyncTask<BleRequestCallback, Void, BleRequestCallback> {
		@Override
		protected BleRequestCallback doInBackground(BleRequestCallback... c) {
			LogManager.getInstance().writeBle(LOG_TAG + "ReadAllTask.doInBackground");
			boolean success = true;
			int errorCnt = 0;
			BleRequestCallback callback = c[0];

			// 処理前の待機
			Wait(200);

			// With a limit of 3, the sequence error, changed, error, error, error ends at the
			// third consecutive error with result false and the error state unset.
			all: for (UUID uuid : BleUuid.getAll()) {
				BleReadRequest readRequest = new BleReadRequest(uuid);
				_bleCentral.read(readRequest);
				if (isCancelled()) {
					// cancel 処理
					LogManager.getInstance().writeBle(LOG_TAG + "ReadAllTask.cancel");
					success = false;
					break all;
				} else if (readRequest.hasError()) {
					// Error 処理
					LogManager.getInstance().writeBle(LOG_TAG + "ReadAllTask.hasError:" + String.valueOf(errorCnt));
					success = false;
					errorCnt++;
					if (errorCnt >= _ERROR_RETRY_COUNT) {
						break all;
					}
				} else 	if (readRequest.isDataChanged()) {
					// change 処理
					errorCnt = 0;
				} else {
					// 変化なし Error 処理
					success = false;
					// An unchanged value ends the run at once with RESULT_ERROR_LENGTH. This lets
					// callers tell it apart from a read error, which leaves the error state
					// untouched.
					callback.setErrorState(BleRequestCallback.RESULT_ERROR_LENGTH);
					break all;
				}
			}

			// Cancel, error and unchanged-data exits all reach this point with success false.
			callback.setResult(success);
			return callback;
		}

		@Override
		protected void onPostExecute(BleRequestCallback callback) {
			LogManager.getInstance().writeBle(LOG_TAG + "ReadAllTask.onPostExecute");
			_readAllTask = null;
			callback.onDone(null, callback.getResult());
		}

		@Override
		protected void onCancelled(BleRequestCallback callback) {
			onPostExecute(callback);
		}
	}

	/********************
	 * ReadTimersTask method
	 *******************/
	public void readTimers(BleRequestCallback callback) {
		LogManager.getInstance().writeBle(LOG_TAG + "readTimers");
		_readTimersTask = new ReadTimersTask();
		_readTimersTask.execute(callback);
	}

	/**
	 * Reads the timer UUIDs under the same rules as ReadAllTask, then reads the info
	 * characteristic.
	 */
	private class ReadTimersTask extends AsyncTask<BleRequestCallback, Void, BleRequestCallback> {
		@Override
		protected BleRequestCallback doInBackground(BleRequestCallback... c) {
			LogManager.getInstance().writeBle(LOG_TAG + "ReadTimersTask.doInBackground");
			boolean success = true;
			int errorCnt = 0;
			BleRequestCallback callback = c[0];

			// 処理前の待機
			Wait(200);

			timers: for (UUID uuid : BleUuid.getTimers()) {
				BleReadRequest readRequest = new BleReadRequest(uuid);
				_bleCentral.read(readRequest);
				if (isCancelled()) {
					// cancel 処理
					LogManager.getInstance().writeBle(LOG_TAG + "ReadTimersTask.cancel");
					success = false;
					break timers;
				} else if (readRequest.hasError()) {
					// Error 処理
					success = false;
					errorCnt++;
					if (errorCnt >= _ERROR_RETRY_COUNT) {
						break timers;
					}
				} else if (readRequest.isDataChanged()) {
					// change 処理
					errorCnt = 0;
				} else {
					// 変化なし Error 処理
					success = false;
					// As in ReadAllTask, only an unchanged value inside the loop marks the
					// callback with RESULT_ERROR_LENGTH.
					callback.setErrorState(BleRequestCallback.RESULT_ERROR_LENGTH);
					break timers;
				}
			}

			if (success) {
				// This read runs only if success is still true. An unchanged value here fails the
				// run but does not set RESULT_ERROR_LENGTH.
				BleReadRequest readRequest = new BleReadRequest(BleUuid.DIFFUSER_INFO_CHARACTERISTIC);
				_bleCentral.read(readRequest);
				if (readRequest.hasError()) {
					// Error 処理
					success = false;
				} else 	if (readRequest.isDataChanged()) {
					// change 処理
				} else {
					// 変化なし Error 処理
					success = false;
				}
			}
			callback.setResult(success);
			return callback;
		}

		@Override
		protected void onPostExecute(BleRequestCallback callback) {
			LogManager.getInstance().writeBle(LOG_TAG + "ReadTimersTask.onPostExecute");
			_readTimersTask = null;
			callback.onDone(null, callback.getResult());
		}

		@Override
		protected void onCancelled(BleRequestCallback callback) {
			onPostExecute(callback);
		}
	}

	/********************
	 * WriteDescriptorsTask method
	 *******************/
	public void writeDescriptors(BleRequestCallback callback) {
		LogManager.getInstance().writeBle(LOG_TAG + "writeDescriptors");
		_writeDescriptorsTask = new WriteDescriptorsTask();
		_writeDescriptorsTask.execute(callback);
	}

	/**
	 * For each controller UUID, it rewrites the descriptor until one attempt succeeds or the error
	 * count reaches the limit. The count is not reset after a UUID runs out of attempts. With a
	 * limit of 3, if UUID A fails three times, errorCnt stays at 3, the while loop does not run
	 * for the following UUIDs, and the result is false.
	 */
	private class WriteDescriptorsTask extends AsyncTask<BleRequestCallback, Void, BleRequestCallback> {
		@Override
		protected BleRequestCallback doInBackground(BleRequestCallback... c) {
			LogManager.getInstance().writeBle(LOG_TAG + "WriteDescriptorsTask.doInBackground");
			boolean success = true;
			int errorCnt = 0;
			BleRequestCallback callback = c[0];

			// 処理前の待機
			Wait(200);

			descriptors: for (UUID uuid : BleUuid.getControllers()) {
				// Cancellation is checked once per UUID, before its attempts, not between retries
				// of the same UUID.
				if (isCancelled()) {
					// cancel 処理
					LogManager.getInstance().writeBle(LOG_TAG + "WriteDescriptorsTask.cancel");
					success = false;
					break descriptors;
				} else {
					// 同じUUIDをリトライ回数まで書き込み直す
					while (errorCnt < _ERROR_RETRY_COUNT) {
						// A fresh request is built for each attempt, so an error from one attempt
						// does not carry into the next.
						BleWriteDescriptorRequest bleWriteDescriptorRequest = new BleWriteDescriptorRequest(uuid);
						_bleCentral.writeDescriptor(bleWriteDescriptorRequest);
						if (bleWriteDescriptorRequest.hasError()) {
							// Error 処理
							success = false;
							errorCnt++;
							LogManager.getInstance().writeBle(LOG_TAG + "WriteDescriptorsTask.hasError");
						} else {
							// 成功
							success = true;
							// A success after earlier failed attempts on the same UUID sets
							// success back to true. For example, fail, fail, ok on one UUID ends
							// with the result true.
							errorCnt = 0;
							break;
						}
					}
				}
			}

			callback.setResult(success);
			return callback;
		}

		@Override
		protected void onPostExecute(BleRequestCallback callback) {
			LogManager.getInstance().writeBle(LOG_TAG + "WriteDescriptorsTask.onPostExecute");
			_writeDescriptorsTask = null;
			callback.onDone(null, callback.getResult());
		}

		@Override
		protected void onCancelled(BleRequestCallback callback) {
			onPostExecute(callback);
		}
	}

	/********************
	 * BleDisconnectRequest method
	 *******************/
	public void disconnect(BleConnectRequest disconnectRequest) {
		// Blocks for 500 ms after asking BleCentral to disconnect. The task fields are then set to
		// null without calling cancel, so a task still running keeps going and a later cancel no
		// longer reaches it.
		LogManager.getInstance().writeBle(LOG_TAG + "disconnect");

		if (_bleCentral != null) {
			_bleCentral.disconnect(disconnectRequest);
			Wait(500);
		}

		// 変数の開放とか
		_writeTimersTask = null;
		_readTimersTask = null;
		_readAllTask = null;
		_writeDescriptorsTask = null;
		_writeInitialTask = null;
	}

	/********************
	 * cancel method
	 *******************/
	public void cancel() {
		// cancel(true) interrupts each worker thread. Wait ignores the interrupt, so a task in its
		// opening pause still runs on until its next isCancelled check.
		LogManager.getInstance().writeBle(LOG_TAG + "cancel");
		
		if (_writeInitialTask != null) {
			LogManager.getInstance().writeBle(LOG_TAG + "cancel:_writeInitialTask");
			_writeInitialTask.cancel(true);
		}

		if (_writeTimersTask != null) {
			LogManager.getInstance().writeBle(LOG_TAG + "cancel:_writeTimersTask");
			_writeTimersTask.cancel(true);
		}

		if (_readTimersTask != null) {
			LogManager.getInstance().writeBle(LOG_TAG + "cancel:_readTimersTask");
			_readTimersTask.cancel(true);
		}

		if (_readAllTask != null) {
			LogManager.getInstance().writeBle(LOG_TAG + "cancel:_readAllTask");
			_readAllTask.cancel(true);
		}

		if (_writeDescriptorsTask != null) {
			LogManager.getInstance().writeBle(LOG_TAG + "cancel:_writeDescriptorsTask");
			_writeDescriptorsTask.cancel(true);
		}

		// Always called, so initialize must have run before the first cancel.
		_bleCentral.cancel();
	}

	/********************
	 * setCallback method
	 *******************/
	/********************
	 * setCallbackMain
	 *******************/
	public void setCallbackMain(InterfaceCallbacks cb) {
		LogManager.getInstance().writeBle(LOG_TAG + "setCallbackMain");
		// Replaces any earlier main listener; passing null stops its events.
		_interfaceCallbacks_MainActivity = cb;
	}

	/********************
	 * setCallbackControl
	 *******************/
	public void setCallbackControl(InterfaceCallbacks cb) {
		LogManager.getInstance().writeBle(LOG_TAG + "setCallbackControl");
		_interfaceCallbacks_ControlFragment = cb;
	}

	/********************
	 * setCallbackTimer
	 *******************/
	public void setCallbackTimer(InterfaceCallbacks cb) {
		LogManager.getInstance().writeBle(LOG_TAG + "setCallbackTimer");
		_interfaceCallbacks_TimerFragment = cb;
	}

	/********************
	 * setCallbackManage
	 *******************/
	public void setCallbackManage(InterfaceCallbacks cb) {
		LogManager.getInstance().writeBle(LOG_TAG + "setCallbackManage");
		_interfaceCallbacks_ManageFragment = cb;
	}

	/********************
	 * BleManager Callbacks for BleCentral Class methods
	 *******************/
	public class InterfaceCallbacks_BleScan implements BleCentral.InterfaceCallbacks {
		/********************
		 * onConnect Override
		 *******************/
		@Override
		public void onConnect(long serialId) {
			// _serialId is set before any listener runs, so a listener that calls connect from
			// here sees the new link. Listeners are called in a fixed order: main, control, timer,
			// manage.
			LogManager.getInstance().writeBle(LOG_TAG + "onConnect:" + String.valueOf(_serialIdBk));

			_serialId = serialId;

			if (_interfaceCallbacks_MainActivity != null) {
				_interfaceCallbacks_MainActivity.onConnect(serialId);
			}
			if (_interfaceCallbacks_ControlFragment != null) {
				_interfaceCallbacks_ControlFragment.onConnect(serialId);
			}
			if (_interfaceCallbacks_TimerFragment != null) {
				_interfaceCallbacks_TimerFragment.onConnect(serialId);
			}

			if (_interfaceCallbacks_ManageFragment != null) {
				_interfaceCallbacks_ManageFragment.onConnect(serialId);
			}
		}

		/********************
		 * onDisconnect Override
		 *******************/
		@Override
		public void onDisconnect() {
			// Each listener receives the serial that was linked, because the serials are cleared
			// only after all listeners have run.
			LogManager.getInstance().writeBle(LOG_TAG + "onDisconnect:" + String.valueOf(_serialId));

			if (_interfaceCallbacks_MainActivity != null) {
				_interfaceCallbacks_MainActivity.onDisconnect(_serialId);
			}
			if (_interfaceCallbacks_ControlFragment != null) {
				_interfaceCallbacks_ControlFragment.onDisconnect(_serialId);
			}
			if (_interfaceCallbacks_TimerFragment != null) {
				_interfaceCallbacks_TimerFragment.onDisconnect(_serialId);
			}
			if (_interfaceCallbacks_ManageFragment != null) {
				_interfaceCallbacks_ManageFragment.onDisconnect(_serialId);
			}

			_serialId = 0;
			_serialIdBk = 0;
		}

		/********************
		 * onScanUpdateArrayList Override
		 *******************/
		@Override
		public void onScanUpdateArrayList() {
			// Carries no data; listeners are told only that the scan results changed.
			LogManager.getInstance().writeBle(LOG_TAG + "onScanUpdateArrayList");

			if (_interfaceCallbacks_MainActivity != null) {
				_interfaceCallbacks_MainActivity.onScanUpdateArrayList();
			}
			if (_interfaceCallbacks_ControlFragment != null) {
				_interfaceCallbacks_ControlFragment.onScanUpdateArrayList();
			}
			if (_interfaceCallbacks_TimerFragment != null) {
				_interfaceCallbacks_TimerFragment.onScanUpdateArrayList();
			}
			if (_interfaceCallbacks_ManageFragment != null) {
				_interfaceCallbacks_ManageFragment.onScanUpdateArrayList();
			}

		}

		/********************
		 * onNotify Override
		 *******************/
		@Override
		public void onNotify(long serialId, UUID uuid, boolean result) {
			// Passes the serial, UUID and result from BleCentral unchanged to each registered
			// listener, in the same order as onConnect.
			LogManager.getInstance().writeBle(LOG_TAG + "onNotify");

			if (_interfaceCallbacks_MainActivity != null) {
				_interfaceCallbacks_MainActivity.onNotify(serialId, uuid, result);
			}
			if (_interfaceCallbacks_ControlFragment != null) {
				_interfaceCallbacks_ControlFragment.onNotify(serialId, uuid, result);
			}
			if (_interfaceCallbacks_TimerFragment != null) {
				_interfaceCallbacks_TimerFragment.onNotify(serialId, uuid, result);
			}
			if (_interfaceCallbacks_ManageFragment != null) {
				_interfaceCallbacks_ManageFragment.onNotify(serialId, uuid, result);
			}

		}
	}

	/********************
	 * BleManager Callbacks class
	 *******************/
	public interface InterfaceCallbacks {
		/**
		 * Contract for the four listener slots. Every event is delivered to each non-null slot on
		 * the thread BleCentral reports from.
		 */
		void onConnect(long serialId);

		void onDisconnect(long serialId);

		void onScanUpdateArrayList();

		/********************
		 * onNotify method
		 *******************/
		void onNotify(long serialId, UUID uuid, boolean result);
	}

	/********************
	 * Wait method
	 *******************/
	private void Wait(long wait) {
		// An interrupt ends the sleep early and is swallowed, so the thread's interrupted status
		// is not restored.
		try {
			Thread.sleep(wait);
		} catch (InterruptedException e) {
		}
	}
}
