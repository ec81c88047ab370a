/*
 * Keeps the app settings, the list of registered diffusers, the timer list and the in-memory state
 * of the selected diffuser, and persists the first three through three SQL adapters. It is a
 * lazily created singleton that must be initialized with a context before use: initialize reads
 * the limits from resources, builds the diffuser info, then loads app info, the registered list
 * and the timers, and finally restores the diffuser that was selected last. Update times are
 * compared field by field between the app, each registered entry and the diffuser. A time whose
 * six fields are all zero counts as unset and never matches.
 */
package jp.fensaria.diffuser.data;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.data.sql.SqlAppAdapter;
import jp.fensaria.diffuser.data.sql.SqlRegisteredAdapter;
import jp.fensaria.diffuser.data.sql.SqlTimerAdapter;
import jp.fensaria.diffuser.model.AppInfo;
import jp.fensaria.diffuser.model.DateTimeInfo;
import jp.fensaria.diffuser.model.DiffuserInfo;
import jp.fensaria.diffuser.model.EngineOutputInfo;
import jp.fensaria.diffuser.model.RegisteredInfo;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.model.TowerInfo;
import jp.fensaria.diffuser.util.LogManager;

public class DataManager
{
	/**
	 * Prefix put in front of every log line written by this class.
	 */
	private final String LOG_TAG = "DataManager :";

	/**
	 * Shared instance created on the first getInstance call and kept for the life of the process.
	 */
	private static DataManager _dataManager = null;
	private Context _context = null;
	private Activity _activity = null;

	private SqlRegisteredAdapter _sqlRegisteredAdapter = null;
	private SqlTimerAdapter _sqlTimerAdapter = null;
	private SqlAppAdapter _sqlAppAdapter = null;

	/**
	 * In-memory registered list. It is replaced on each read and re-sorted by show string after
	 * most changes. The getter hands out this same list object, so callers see and change it
	 * directly.
	 */
	private ArrayList<RegisteredInfo> _arrayRegisteredInfo = null;
	/**
	 * In-memory timer list, padded to the timer limit on read; writeTimerToSql swaps in the
	 * caller's list object.
	 */
	private ArrayList<TimerInfo> _arrayTimerInfo = null;

	private AppInfo _appInfo = null;
	private DiffuserInfo _diffuserInfo;

	/**
	 * Tower and timer counts that size the diffuser info; the values here are only defaults until
	 * initialize overwrites them from resources.
	 */
	private int _ITEM_TOWER = 2;
	private int _ITEM_TIMER = 12;

	/**
	 * Connection retry count, also overwritten from resources in initialize and exposed by
	 * getRetryTimes.
	 */
	private int _RETRY_TIMES = 2;


	//-------------------------------------------------------------------------------
	// コンストラクタ
	//-------------------------------------------------------------------------------
	private DataManager(){}

	/**
	 * Only creates the object; every field stays null until initialize runs, so other methods fail
	 * before that.
	 */
	public static DataManager getInstance()
	{
		if (_dataManager == null)
		{
			_dataManager = new DataManager();
		}
		return _dataManager;
	}

	//-------------------------------------------------------------------------------
	// DataManagerの初期化
	//-------------------------------------------------------------------------------
	public void initialize(Context context, Activity activity)
	{
		Log.d(LOG_TAG, "initialize");

		_context = context;
		_activity = activity;

		// The limits are read before CreateDiffuserInfo because its constructor call uses the
		// tower and timer counts.
		_ITEM_TIMER = _context.getResources().getInteger(R.integer.default_max_timer);
		_ITEM_TOWER = _context.getResources().getInteger(R.integer.default_max_tower);

		_RETRY_TIMES = _context.getResources().getInteger(R.integer.default_error_retry);

		// Order matters: the diffuser info must exist before loading, since ReadAppInfoFromSql
		// passes engine output to it and connectDiffuserFromSql resets it.
		CreateDiffuserInfo();
		CreateSqlAdapter();
	}

	//-------------------------------------------------------------------------------
	// アプリ設定をSQLに書き込む
	//-------------------------------------------------------------------------------
	public void writeAppToSql()
	{
		LogManager.getInstance().write(LOG_TAG + "writeAppToSql");
		// Writes whatever _appInfo currently holds, with no change to its update time.
		_sqlAppAdapter.write(_appInfo);
	}

	//-------------------------------------------------------------------------------
	// フレグランス登録情報をSQLに書き込む
	//-------------------------------------------------------------------------------
	public void writeRegisteredInfoToSql()
	{
		LogManager.getInstance().write(LOG_TAG + "writeRegisteredInfoToSql");
		_sqlRegisteredAdapter.write(_arrayRegisteredInfo);
	}

	//-------------------------------------------------------------------------------
	// フレグランス登録情報をSQLから読み込む
	//-------------------------------------------------------------------------------
	public List<RegisteredInfo> readRegisteredInfoFromSql()
	{
		LogManager.getInstance().write(LOG_TAG + "readRegisteredInfoFromSql");
		// A null result from the adapter becomes an empty list, so the loops elsewhere never see
		// null.
		_arrayRegisteredInfo = _sqlRegisteredAdapter.read();

		if (_arrayRegisteredInfo == null)
		{
			_arrayRegisteredInfo = new ArrayList<RegisteredInfo>();
		}

		// Each loaded entry is reset with initial(false) and marked admin, then its match flag is
		// set against the app update time. This needs _appInfo, which CreateSqlAdapter loads
		// first.
		for (RegisteredInfo currentInfo : _arrayRegisteredInfo)
		{
			currentInfo.initial(false);
			currentInfo.setIsAdmin(true);

			boolean isTimeMatch = compareUpdateTime(_appInfo.getUpdateTime(), currentInfo.getUpdateInfo());
			currentInfo.setTimerMatch(isTimeMatch);
			LogManager.getInstance().write(LOG_TAG + "readRegisteredInfoFromSql-isTimerMatch:(" + String.valueOf(currentInfo.getSerial()) + ")" + String.valueOf(isTimeMatch));
		}

		// Keeps the list ordered by show string, the same order used after adds and removals.
		Collections.sort(_arrayRegisteredInfo, new RegisteredComparator());
		return _arrayRegisteredInfo;
	}

	/**
	 * Orders entries by show string with String.compareTo, which is case-sensitive and lexical; a
	 * null show string on the first entry throws NullPointerException.
	 */
	private class RegisteredComparator implements Comparator<RegisteredInfo>
	{
		@Override
		public int compare(RegisteredInfo info1, RegisteredInfo info2)
		{
			String string1 = info1.getShowString();
			String string2 = info2.getShowString();

			return string1.compareTo(string2);
		}
	};

	//-------------------------------------------------------------------------------
	// そのシリアルが登録済みかを検索して、あれば接続フラグを立て
	// 入っていなければ、登録する
	//-------------------------------------------------------------------------------
	public boolean tryAddRegisteredInfo(RegisteredInfo addInfo)
	{
		// isAdd stays true unless an entry with the same serial exists; result is the return
		// value.
		boolean isAdd = true;
		boolean isWrite = false;  // 登録済みの管理対象が接続された場合だけwriteする
		boolean result = false;

		// Linear search; only the first entry with a matching serial is considered.
		for (RegisteredInfo currentInfo : _arrayRegisteredInfo)
		{
			if (currentInfo.getSerial() == addInfo.getSerial())
			{
				isAdd = false;

				// Only an entry that cannot connect yet is updated and reported as true. An entry
				// that is already connectable is left unchanged and the method returns false.
				if (currentInfo.isCanConnect() == false)
				{
					boolean isTimeMatch = compareUpdateTime(_appInfo.getUpdateTime(), currentInfo.getUpdateInfo());
					currentInfo.setTimerMatch(isTimeMatch);
					currentInfo.setConnect(true);

					// Of existing entries, only admin ones cause the list to be saved; a non-admin
					// one changes in memory only.
					if (currentInfo.isAdmin() == true)
					{
						isWrite = true;
					}
					result = true;
				}
				else
				{
					result = false;
				}

				break;
			}
		}

		// A new serial is reset, marked connected and given a match flag. It becomes admin only
		// when it equals the selected diffuser's serial. It is not written here and reaches the
		// database only when a later call writes the list.
		if (isAdd)
		{
			addInfo.initial(false);
			addInfo.setConnect(true);

			boolean isTimeMatch = compareUpdateTime(_appInfo.getUpdateTime(), addInfo.getUpdateInfo());
			addInfo.setTimerMatch(isTimeMatch);

			if (addInfo.getSerial() == _diffuserInfo.getSerial())
			{
				addInfo.setIsAdmin(true);
			}

			_arrayRegisteredInfo.add(addInfo);

			result = true;
		}

		if (isWrite)
		{
			_sqlRegisteredAdapter.write(_arrayRegisteredInfo);
		}

		// Sorted on every call, even when nothing changed.
		Collections.sort(_arrayRegisteredInfo, new RegisteredComparator());
		return result;
	}

	/**
	 * Returns true only when both times are set and all six fields are equal. If either time is
	 * all zeros the result is false, so two all-zero times do not match each other.
	 */
	private boolean compareUpdateTime(DateTimeInfo dateTimeInfoA, DateTimeInfo dateTimeInfoB)
	{
		boolean isMatch = false;

		// A time of all zeros for A means unset, which gives false.
		if (dateTimeInfoA.getYear() == 0 && dateTimeInfoA.getMonth() == 0 && dateTimeInfoA.getDay() == 0 &&
			dateTimeInfoA.getHour() == 0 && dateTimeInfoA.getMinute() == 0 && dateTimeInfoA.getSecond() == 0)
		{
			isMatch = false;
		}
		else if (dateTimeInfoB.getYear() == 0 && dateTimeInfoB.getMonth() == 0 && dateTimeInfoB.getDay() == 0 &&
				 dateTimeInfoB.getHour() == 0 && dateTimeInfoB.getMinute() == 0 && dateTimeInfoB.getSecond() == 0)
		{
			isMatch = false;
		}
		else if (dateTimeInfoA.getYear() == dateTimeInfoB.getYear() &&
				 dateTimeInfoA.getMonth() == dateTimeInfoB.getMonth() &&
				 dateTimeInfoA.getDay() == dateTimeInfoB.getDay() &&
				 dateTimeInfoA.getHour() == dateTimeInfoB.getHour() &&
				 dateTimeInfoA.getMinute() == dateTimeInfoB.getMinute() &&
				 dateTimeInfoA.getSecond() == dateTimeInfoB.getSecond())
		{
			isMatch = true;
		}

		return isMatch;
	}

	//-------------------------------------------------------------------------------
	// データベースのフレグランス登録情報と接続情報を同期する
	//-------------------------------------------------------------------------------
	public void connectRegisteredInfo(boolean isConnectStatus)
	{
		LogManager.getInstance().write(LOG_TAG + "connectRegisteredInfo");

		// Only the entry whose serial equals the selected diffuser's serial is touched. If there
		// is no such entry, nothing changes and nothing is written.
		for (RegisteredInfo currentInfo : _arrayRegisteredInfo)
		{
			if (currentInfo.getSerial() == _diffuserInfo.getSerial())
			{
				currentInfo.setConnect(isConnectStatus);

				// Copies the diffuser's update time into the entry one field at a time, so the
				// entry's own time object is kept.
				currentInfo.getUpdateInfo().setYear(_diffuserInfo.getUpdateTime().getYear());
				currentInfo.getUpdateInfo().setMonth(_diffuserInfo.getUpdateTime().getMonth());
				currentInfo.getUpdateInfo().setDay(_diffuserInfo.getUpdateTime().getDay());
				currentInfo.getUpdateInfo().setHour(_diffuserInfo.getUpdateTime().getHour());
				currentInfo.getUpdateInfo().setMinute(_diffuserInfo.getUpdateTime().getMinute());
				currentInfo.getUpdateInfo().setSecond(_diffuserInfo.getUpdateTime().getSecond());

				boolean isTimeMatch = compareUpdateTime(_appInfo.getUpdateTime(), currentInfo.getUpdateInfo());
				currentInfo.setTimerMatch(isTimeMatch);

				// Connecting always grants admin. Disconnecting revokes it only for entries
				// without a name; named entries keep their admin flag.
				if (isConnectStatus)
				{
					currentInfo.setIsAdmin(true);
				}
				else if (currentInfo.getName() == null)
				{
					currentInfo.setIsAdmin(false);
				}

				// Saves the whole list once; the break that follows ends the loop after the single
				// match.
				_sqlRegisteredAdapter.write(_arrayRegisteredInfo);

				LogManager.getInstance().write(LOG_TAG + "connectRegisteredInfo(" + String.valueOf( _diffuserInfo.getSerial()) + ")" + String.valueOf(isTimeMatch));
				break;
			}
		}
	}

	//-------------------------------------------------------------------------------
	// タイマー情報をSQLに書き込む
	//-------------------------------------------------------------------------------
	public void writeTimerToSql(ArrayList<TimerInfo> arrayTimerInfo, boolean isSetUpdate)
	{
		LogManager.getInstance().write(LOG_TAG + "writeTimerToSql");
		// Keeps the caller's list object. writeTimerDBToSql later writes this same object, so
		// later edits made by the caller are written too.
		_arrayTimerInfo = arrayTimerInfo;

		_sqlTimerAdapter.write(arrayTimerInfo);
		// The diffuser info is given the same list that was just saved.
		_diffuserInfo.setTimerInfos(arrayTimerInfo);

		// When requested, stamps the current time as the app update time, which also writes app
		// info.
		if (isSetUpdate)
		{
			SetUpdate();
		}
	}

	//-------------------------------------------------------------------------------
	// タイマーDBとアプリ情報をSQLに書き込む
	//-------------------------------------------------------------------------------
	public void writeTimerDBToSql()
	{
		LogManager.getInstance().write(LOG_TAG + "writeTimerDBToSql");

		// Writes both the timers and the app info without stamping a new update time.
		_sqlTimerAdapter.write(_arrayTimerInfo);
		_sqlAppAdapter.write(_appInfo);
	}

	//-------------------------------------------------------------------------------
	// 最終更新日時をセットする
	//-------------------------------------------------------------------------------
	private void SetUpdate()
	{
		// Builds the current local time as a DateTimeInfo. Calendar.MONTH is zero-based, so
		// January comes back as 0 and is stored as 1. HOUR_OF_DAY gives the hour on a 24-hour
		// clock.
		Calendar calenderNow = Calendar.getInstance();			// 現在の日付・時刻

		DateTimeInfo dateTimeInfo = new DateTimeInfo();
		dateTimeInfo.setYear(calenderNow.get(Calendar.YEAR));
		dateTimeInfo.setMonth(calenderNow.get(Calendar.MONTH) + 1);
		dateTimeInfo.setDay(calenderNow.get(Calendar.DAY_OF_MONTH));
		dateTimeInfo.setHour(calenderNow.get(Calendar.HOUR_OF_DAY));
		dateTimeInfo.setMinute(calenderNow.get(Calendar.MINUTE));
		dateTimeInfo.setSecond(calenderNow.get(Calendar.SECOND));

		// The new time becomes the app update time, and app info is saved.
		WriteUpdateTimeToSql(dateTimeInfo);
	}

	//-------------------------------------------------------------------------------
	// タイマー情報をSQLから読み込む(足りない分は作成して保存する)
	//-------------------------------------------------------------------------------
	public ArrayList<TimerInfo> readTimerFromSql()
	{
		LogManager.getInstance().write(LOG_TAG + "readTimerFromSql");
		// A null read is treated as empty, so with a limit of 12 all twelve timers are created.
		_arrayTimerInfo = _sqlTimerAdapter.read();

		if (_arrayTimerInfo == null)
		{
			_arrayTimerInfo = new ArrayList<TimerInfo>();
		}

		// Only a short list is padded; a list already at or above the limit is returned unchanged,
		// not cut down.
		if (_arrayTimerInfo.size() < _ITEM_TIMER)
		{
			int addStartIndex = _arrayTimerInfo.size();

			for (int cnt = 0; cnt < (_ITEM_TIMER - addStartIndex); cnt++)
			{
				TimerInfo timerInfo = new TimerInfo();
				// Ids and names continue from the loaded size. Example: with 10 loaded and a limit
				// of 12, the added timers get ids 10 and 11, named タイマー11 and タイマー12.
				timerInfo.setId(addStartIndex + cnt);
				timerInfo.setName("タイマー" + String.valueOf(addStartIndex + cnt + 1));
				_arrayTimerInfo.add(timerInfo);
			}

			// Padding counts as a change: it stamps a new app update time and then saves the
			// completed list.
			SetUpdate();
			_sqlTimerAdapter.write(_arrayTimerInfo);
		}
		return _arrayTimerInfo;
	}

	//-------------------------------------------------------------------------------
	// 出力調整を書き込む
	//-------------------------------------------------------------------------------
	public void writeEngineOutputToSql(EngineOutputInfo engineOutputInfo)
	{
		LogManager.getInstance().write(LOG_TAG + "writeEngineOutputToSql");
		engineOutputInfo.isAllZero();
		// Sets the engine output, then SetUpdate stamps the time and writes app info, and the next
		// line writes app info once more.
		_appInfo.setEngineOutputInfo(engineOutputInfo);

		SetUpdate();
		_sqlAppAdapter.write(_appInfo);
	}

	//-------------------------------------------------------------------------------
	// 接続したシリアルを保存する
	//-------------------------------------------------------------------------------
	public void writeConnectSerialToSql()
	{
		LogManager.getInstance().write(LOG_TAG + "writeConnectSerialToSql");

		// Saves the selected diffuser's serial and name so connectDiffuserFromSql can restore that
		// selection on the next start.
		_appInfo.setSerial(_diffuserInfo.getSerial());
		_appInfo.setName(_diffuserInfo.getName());

		_sqlAppAdapter.write(_appInfo);
	}

	//-------------------------------------------------------------------------------
	// 更新日時を保存する
	//-------------------------------------------------------------------------------
	private void WriteUpdateTimeToSql(DateTimeInfo dateTimeInfo)
	{
		LogManager.getInstance().write(LOG_TAG + "writeUpdateTimeToSql");
		// Replaces the app update time and saves app info; both SetUpdate and
		// setAppDateToDiffuserDate pass through here.
		_appInfo.setUpdateTime(dateTimeInfo);

		_sqlAppAdapter.write(_appInfo);
	}

	//-------------------------------------------------------------------------------
	// アプリ情報をSQLから読み込む
	//-------------------------------------------------------------------------------
	private void ReadAppInfoFromSql()
	{
		LogManager.getInstance().write(LOG_TAG + "readAppInfoFromSql");
		// The code goes on to use the result directly, so it relies on the adapter returning an
		// object with engine output.
		_appInfo = _sqlAppAdapter.read();

		EngineOutputInfo engineOutputInfo = _appInfo.getEngineOutputInfo();

		// Rewriting through writeEngineOutputToSql also stamps a new app update time.
		if (engineOutputInfo.isAllZero())
		{
			// 出力値がすべて0の場合は保存し直す
			writeEngineOutputToSql(engineOutputInfo);
		}

		// The diffuser info receives the engine output loaded from app info.
		_diffuserInfo.setEngineOutputInfo(engineOutputInfo);

		// A null uuid triggers a uuid and cartridge name to be created and saved, so this branch
		// does not run again on later starts.
		if (_appInfo.getUuid() == null)
		{
			// 初回起動
			_appInfo.createUuid();
			_appInfo.createCartridgeName();
			_sqlAppAdapter.write(_appInfo);
		}
	}

	//-------------------------------------------------------------------------------
	// フレグランス登録情報をゲッターとして渡す
	//-------------------------------------------------------------------------------
	public ArrayList<RegisteredInfo> getArrayRegisteredInfo()
	{
		// Returns the live list, not a copy.
		return _arrayRegisteredInfo;
	}

	//-------------------------------------------------------------------------------
	// タイマー情報をゲッターとして渡す
	//-------------------------------------------------------------------------------
	public ArrayList<TimerInfo> getArrayTimerInfo()
	{
		// Returns the live timer list; after writeTimerToSql this is the caller's list.
		return _arrayTimerInfo;
	}

	//-------------------------------------------------------------------------------
	// SQLAdapterの生成
	//-------------------------------------------------------------------------------
	private void CreateSqlAdapter()
	{
		LogManager.getInstance().write(LOG_TAG + "CreateSqlAdapter()");

		// All three adapters are built from the context stored by initialize.
		_sqlRegisteredAdapter = new SqlRegisteredAdapter(_context);
		_sqlTimerAdapter = new SqlTimerAdapter(_context);
		_sqlAppAdapter = new SqlAppAdapter(_context);

		// App info is loaded first because the registered match flags, timer padding and diffuser
		// restore all read _appInfo.
		ReadAppInfoFromSql();
		readRegisteredInfoFromSql();
		readTimerFromSql();
		connectDiffuserFromSql();
	}

	//-------------------------------------------------------------------------------
	// シリアルナンバーを削除する
	//-------------------------------------------------------------------------------
	public void removeSerialScan(long serial)
	{
		LogManager.getInstance().write(LOG_TAG + "removeSerial");

		// Serial 0 is ignored and nothing is written. Otherwise the first matching entry is
		// removed, and the list is re-sorted and saved even when no entry matched.
		if (serial != 0)
		{
			for (int cnt=0; cnt<_arrayRegisteredInfo.size(); cnt++)
			{
				if (_arrayRegisteredInfo.get(cnt).getSerial() == serial)
				{
					_arrayRegisteredInfo.remove(cnt);
					break;
				}
			}

			Collections.sort(_arrayRegisteredInfo, new RegisteredComparator());
			_sqlRegisteredAdapter.write(_arrayRegisteredInfo);
		}
	}

	//-------------------------------------------------------------------------------
	// 更新日時が一緒かどうかを判定する
	//-------------------------------------------------------------------------------
	public boolean isTimeMatch(DateTimeInfo dateTimeInfo)
	{
		// An all-zero argument never matches; otherwise all six fields must equal the app update
		// time. For example, times that differ only by one second return false.
		boolean isMatch = false;

		if (dateTimeInfo.getYear() == 0 && dateTimeInfo.getMonth() == 0 && dateTimeInfo.getDay() == 0 &&
				dateTimeInfo.getHour() == 0 && dateTimeInfo.getMinute() == 0 && dateTimeInfo.getSecond() == 0)
		{
			isMatch = false;
		}
		else
		{
			if (dateTimeInfo.getYear() == _appInfo.getUpdateTime().getYear() &&
					dateTimeInfo.getMonth() == _appInfo.getUpdateTime().getMonth() &&
					dateTimeInfo.getDay() == _appInfo.getUpdateTime().getDay() &&
					dateTimeInfo.getHour() == _appInfo.getUpdateTime().getHour() &&
					dateTimeInfo.getMinute() == _appInfo.getUpdateTime().getMinute() &&
					dateTimeInfo.getSecond() == _appInfo.getUpdateTime().getSecond())
			{
				isMatch = true;
			}
		}
		LogManager.getInstance().write(LOG_TAG + "isTimeMatch : " + String.valueOf(isMatch));
		return isMatch;
	}

	//-------------------------------------------------------------------------------
	// 更新日時が一緒かどうかを判定する
	//-------------------------------------------------------------------------------
	public boolean isMatchUpdateTime()
	{
		// Same rule as isTimeMatch, applied to the selected diffuser's update time instead of an
		// argument.
		boolean isMatch = false;

		if (_diffuserInfo.getUpdateTime().getYear() == 0 && _diffuserInfo.getUpdateTime().getMonth() == 0 && _diffuserInfo.getUpdateTime().getDay() == 0 &&
				_diffuserInfo.getUpdateTime().getHour() == 0 && _diffuserInfo.getUpdateTime().getMinute() == 0 && _diffuserInfo.getUpdateTime().getSecond() == 0)
		{
			// アップデート情報が何にも入っていない
			isMatch = false;
		}
		else
		{
			if (_diffuserInfo.getUpdateTime().getYear() == _appInfo.getUpdateTime().getYear() &&
				_diffuserInfo.getUpdateTime().getMonth() == _appInfo.getUpdateTime().getMonth() &&
				_diffuserInfo.getUpdateTime().getDay() == _appInfo.getUpdateTime().getDay() &&
				_diffuserInfo.getUpdateTime().getHour() == _appInfo.getUpdateTime().getHour() &&
				_diffuserInfo.getUpdateTime().getMinute() == _appInfo.getUpdateTime().getMinute() &&
				_diffuserInfo.getUpdateTime().getSecond() == _appInfo.getUpdateTime().getSecond())
			{
				isMatch = true;
			}
		}

		LogManager.getInstance().write(LOG_TAG + "isMatchUpdateTime : " + String.valueOf(isMatch));
		return isMatch;
	}

	//-------------------------------------------------------------------------------
	// 保存されたフレグランス登録情報と接続した機器の時間が一致しているかを判定する
	//-------------------------------------------------------------------------------
	public boolean isTimerMatchFromScanList(long serial)
	{
		boolean isTimerMatch = false;

		// Returns the stored isUpdateMatch value of the entry with this serial, or false when the
		// serial is not in the list.
		for (RegisteredInfo registeredInfo : _arrayRegisteredInfo)
		{
			if (registeredInfo.getSerial() == serial)
			{
				isTimerMatch = registeredInfo.isUpdateMatch();
				break;
			}
		}

		LogManager.getInstance().write(LOG_TAG + "updateScanList : " + String.valueOf(serial));
		return isTimerMatch;
	}

	//-------------------------------------------------------------------------------
	// アプリをデフューザの時間に変更する
	//-------------------------------------------------------------------------------
	public void setAppDateToDiffuserDate()
	{
		LogManager.getInstance().write(LOG_TAG + "setAppDateToDiffuserDate");
		// Copies the diffuser's update time into the app update time field by field.
		_appInfo.getUpdateTime().setYear(_diffuserInfo.getUpdateTime().getYear());
		_appInfo.getUpdateTime().setMonth(_diffuserInfo.getUpdateTime().getMonth());
		_appInfo.getUpdateTime().setDay(_diffuserInfo.getUpdateTime().getDay());
		_appInfo.getUpdateTime().setHour(_diffuserInfo.getUpdateTime().getHour());
		_appInfo.getUpdateTime().setMinute(_diffuserInfo.getUpdateTime().getMinute());
		_appInfo.getUpdateTime().setSecond(_diffuserInfo.getUpdateTime().getSecond());

		for (RegisteredInfo currentInfo : _arrayRegisteredInfo)
		{
			// The entry is looked up by the app's saved serial, not by the diffuser's serial; only
			// that entry receives the copied time before the list is saved.
			if (currentInfo.getSerial() == _appInfo.getSerial())
			{
				currentInfo.getUpdateInfo().setYear(_appInfo.getUpdateTime().getYear());
				currentInfo.getUpdateInfo().setMonth(_appInfo.getUpdateTime().getMonth());
				currentInfo.getUpdateInfo().setDay(_appInfo.getUpdateTime().getDay());
				currentInfo.getUpdateInfo().setHour(_appInfo.getUpdateTime().getHour());
				currentInfo.getUpdateInfo().setMinute(_appInfo.getUpdateTime().getMinute());
				currentInfo.getUpdateInfo().setSecond(_appInfo.getUpdateTime().getSecond());

				writeRegisteredInfoToSql();
				break;
			}
		}
		// Runs even when no entry matched, so app info is always saved with the copied time.
		WriteUpdateTimeToSql(_appInfo.getUpdateTime());
	}

	//-------------------------------------------------------------------------------
	// デフューザの時間をアプリ時間に変更する
	//-------------------------------------------------------------------------------
	public void setDiffuserToAppDate()
	{
		LogManager.getInstance().write(LOG_TAG + "setDiffuserToAppDate");
		// Changes the diffuser's time in memory only; nothing is written.
		_diffuserInfo.getUpdateTime().setYear(_appInfo.getUpdateTime().getYear());
		_diffuserInfo.getUpdateTime().setMonth(_appInfo.getUpdateTime().getMonth());
		_diffuserInfo.getUpdateTime().setDay(_appInfo.getUpdateTime().getDay());
		_diffuserInfo.getUpdateTime().setHour(_appInfo.getUpdateTime().getHour());
		_diffuserInfo.getUpdateTime().setMinute(_appInfo.getUpdateTime().getMinute());
		_diffuserInfo.getUpdateTime().setSecond(_appInfo.getUpdateTime().getSecond());
	}

	//-------------------------------------------------------------------------------
	// スキャンしたデフューザの時間をアプリ時間に変更する
	//-------------------------------------------------------------------------------
	public void setScanToAppDate(long serial)
	{
		LogManager.getInstance().write(LOG_TAG + "setScanToAppDate:" + String.valueOf(serial));

		for (RegisteredInfo currentInfo : _arrayRegisteredInfo)
		{
			if (currentInfo.getSerial() == serial)
			{
				// Copies the app update time into the matching entry and sets its match flag to
				// true directly, without the all-zero check in compareUpdateTime. If no entry has
				// this serial, nothing is written.
				currentInfo.getUpdateInfo().setYear(_appInfo.getUpdateTime().getYear());
				currentInfo.getUpdateInfo().setMonth(_appInfo.getUpdateTime().getMonth());
				currentInfo.getUpdateInfo().setDay(_appInfo.getUpdateTime().getDay());
				currentInfo.getUpdateInfo().setHour(_appInfo.getUpdateTime().getHour());
				currentInfo.getUpdateInfo().setMinute(_appInfo.getUpdateTime().getMinute());
				currentInfo.getUpdateInfo().setSecond(_appInfo.getUpdateTime().getSecond());
				currentInfo.setTimerMatch(true);

				writeRegisteredInfoToSql();
				break;
			}
		}
	}

	//-------------------------------------------------------------------------------
	// デフューザーデータベースを作成する
	//-------------------------------------------------------------------------------
	private void CreateDiffuserInfo()
	{
		LogManager.getInstance().write(LOG_TAG + "createDiffuserInfo");
		// The placeholder name is shown until updateDiffuserInfo replaces it, which happens during
		// initialize through connectDiffuserFromSql.
		_diffuserInfo = new DiffuserInfo(_ITEM_TOWER, _ITEM_TIMER);
		_diffuserInfo.setName("未選択");
	}

	//-------------------------------------------------------------------------------
	// 接続リトライの回数を返す
	//-------------------------------------------------------------------------------
	public int getRetryTimes()
	{
		return _RETRY_TIMES;
	}

	//-------------------------------------------------------------------------------
	// デフューザーを更新して、SQLに保存する
	//-------------------------------------------------------------------------------
	public void updateDiffuserInfo(RegisteredInfo registeredInfo)
	{
		LogManager.getInstance().write(LOG_TAG + "updateDiffuserInfo");

		// Takes over the name and serial, resets the update time, version, state, both tower types
		// and LED status, and marks the diffuser disconnected. It then saves the serial and name
		// to app info.
		_diffuserInfo.setName(registeredInfo.getName());
		_diffuserInfo.setSerial(registeredInfo.getSerial());
		_diffuserInfo.getUpdateTime().initial();
		_diffuserInfo.getVersionInfo().initial();
		_diffuserInfo.getDiffuserStateInfo().initial();
		_diffuserInfo.setConnectStatus(false);
		_diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_1).initial();
		_diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_2).initial();
		_diffuserInfo.getLedStatusInfo().initial();

		writeConnectSerialToSql();
	}

	//-------------------------------------------------------------------------------
	// デフューザーを選択する
	//-------------------------------------------------------------------------------
	public void selectDiffuserInfo(long serial)
	{
		LogManager.getInstance().write(LOG_TAG + "selectDiffuserInfo");

		// Serial 0 selects a blank RegisteredInfo. An unknown serial selects a new entry with that
		// serial, which is not added to the registered list.
		if (serial != 0)
		{
			boolean isFind = false;
			for (RegisteredInfo selectedInfo : _arrayRegisteredInfo)
			{
				if (selectedInfo.getSerial() == serial)
				{
					updateDiffuserInfo(selectedInfo);
					isFind = true;
					break;
				}
			}

			if (isFind == false)
			{
				LogManager.getInstance().write(LOG_TAG + "selectDiffuserInfo-notFind");
				RegisteredInfo initInfo = new RegisteredInfo();
				initInfo.setSerial(serial);
				initInfo.setIsAdmin(true);

				updateDiffuserInfo(initInfo);
			}
		}
		else
		{
			RegisteredInfo selectedInfo = new RegisteredInfo();
			updateDiffuserInfo(selectedInfo);
		}
	}

	//-------------------------------------------------------------------------------
	// デフューザーに接続する
	//-------------------------------------------------------------------------------
	public String connectDiffuserFromSql()
	{
		LogManager.getInstance().write(LOG_TAG + "connectDiffuser");

		// Rebuilds the selection from the serial and name saved in app info. updateDiffuserInfo
		// then writes them back unchanged and resets the diffuser's runtime state.
		RegisteredInfo registeredInfo = new RegisteredInfo();
		registeredInfo.setSerial(_appInfo.getSerial());
		registeredInfo.setName(_appInfo.getName());

		updateDiffuserInfo(registeredInfo);
		// Returns the display string of the restored diffuser.
		return _diffuserInfo.getShowString();
	}

	//-------------------------------------------------------------------------------
	// 各クラスを取得する
	//-------------------------------------------------------------------------------
	public AppInfo getAppInfo()
	{
		return _appInfo;
	}

	public DiffuserInfo getDiffuserInfo()
	{
		return _diffuserInfo;
	}

	public String getEncoding()
	{
		// Reads the encoding name from resources on each call, so it needs initialize to have
		// stored a context.
		return _context.getResources().getString(R.string.default_encoding);
	}

	public Context getContext()
	{
		return _context;
	}

	public Activity getActivity()
	{
		return _activity;
	}
}
