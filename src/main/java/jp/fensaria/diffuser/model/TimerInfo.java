/*
 * Models one weekly timer: an on/off state, a tower and output choice, start and end hour/minute,
 * and a seven-bit weekday mask running from Monday at 0x40 down to Sunday at 0x01. The time
 * setters replace out-of-range values with zero. The mask is changed one bit at a time through
 * updateEnableDayOfWeek and is read back limited to seven bits. isMatch and isTowerMatch compare
 * two timers. makeCalenderArray turns each enabled day into a start/end Calendar pair and appends
 * them to two parallel lists.
 */
package jp.fensaria.diffuser.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import jp.fensaria.diffuser.util.LogManager;

/**
 * タイマー情報
 *
 */
public class TimerInfo implements Serializable {
	// ログ
	private final String LOG_TAG = "TimerInfo :";

	private int _id;
	private String _name;
	private TimerStateInfo.Type	_timerStateType;
	private TowerInfo.Type		_towerType;
	private OutputInfo.Type 	_outputType;
	private byte _startHour;
	private byte _startMinutes;
	private byte _endHour;
	private byte _endMinutes;
	private byte _enableDayOfWeek;

	// 曜日イネーブル
	public enum EnableDayOfWeek {
		/**
		 * Day bits can be combined in the mask; Enable_All has all seven day bits set.
		 */
		Enable_All		( 0x7F ), // 全曜日
		Enable_Monday	( 0x40 ), // 月曜日
		Enable_Tuesday	( 0x20 ), // 火曜日
		Enable_Wednesday( 0x10 ), // 水曜日
		Enable_Thursday	( 0x08 ), // 木曜日
		Enable_Friday	( 0x04 ), // 金曜日
		Enable_Saturday	( 0x02 ), // 土曜日
		Enable_Sunday	( 0x01 ); // 日曜日

		private final int id;
		EnableDayOfWeek(int id) { this.id = id; }

		public int getInt() { return this.id; }
		/**
		 * Returns a constant only for an exact single value; a combined mask such as 0x41 has no
		 * constant and falls back to Enable_All.
		 */
		public static EnableDayOfWeek getType( int id ){
			for( EnableDayOfWeek type : values() ){
				if( type.getInt() == id ) return type;
			}

			return EnableDayOfWeek.Enable_All;
		}
	}

	/**
	 * A new timer is OFF, on both towers, at full output, runs 0:00 to 0:00 and is enabled every
	 * day.
	 */
	public TimerInfo(){
		this._name = null;
		this._id = 0;
		this._timerStateType = TimerStateInfo.Type.TimerState_Type_Off;
		this._towerType		= TowerInfo.Type.Tower_Type_Both;
		this._outputType	= OutputInfo.Type.Output_Type_Full;
		this._startHour = 0;
		this._startMinutes = 0;
		this._endHour = 0;
		this._endMinutes = 0;
		this._enableDayOfWeek = (byte)EnableDayOfWeek.Enable_All.getInt();
	}

	/**
	 * タイマー情報更新
	 * @param updateInfo 更新タイマー情報
	 */
	public void updateTimerInfo( TimerInfo updateInfo ) {
		// Copies all ten fields, name and id included; the day mask arrives already limited to
		// seven bits by the getter.
		this._name = updateInfo.getName();
		this._id = updateInfo.getId();
		this._timerStateType = updateInfo.getTimerState();
		this._towerType = updateInfo.getTower();
		this._outputType = updateInfo.getOutput();
		this._startHour = updateInfo.getStartHour();
		this._startMinutes = updateInfo.getStartMinutes();
		this._endHour = updateInfo.getEndHour();
		this._endMinutes = updateInfo.getEndMinutes();
		this._enableDayOfWeek = updateInfo.getEnableDayOfWeek();
	}

	/**
	 * ID取得
	 * @return ID
	 */
	public int getId() {
		return _id;
	}

	/**
	 * ID設定
	 * @param id ID
	 */
	public void setId( int id ) {
		this._id = id;
	}

	public byte getStartHour() {
		return this._startHour;
	}

	public void setStartHour(byte startHour) {
		// Any value outside 0..23, negative bytes included, is stored as 0 rather than rejected,
		// so 24 becomes 0; the other time setters do the same with their own ranges.
		if( (0 <= startHour) && (startHour <= 23) ){
			this._startHour = startHour;
		}else{
			this._startHour = 0;
		}
	}
	public byte getStartMinutes() {
		return this._startMinutes;
	}

	public void setStartMinutes(byte startMinutes) {
		if( (0 <= startMinutes) && (startMinutes <= 59) ){
			this._startMinutes = startMinutes;
		}else{
			this._startMinutes = 0;
		}
	}

	public void setEndHour(byte endHour) {
		if( (0 <= endHour) && (endHour <= 23) ){
			this._endHour = endHour;
		}else{
			this._endHour = 0;
		}
	}

	public byte getEndHour() {
		return this._endHour;
	}

	public byte getEndMinutes() {
		return this._endMinutes;
	}

	public void setEndMinutes(byte endMinutes) {
		if( (0 <= endMinutes) && (endMinutes <= 59) ){
			this._endMinutes = endMinutes;
		}else{
			this._endMinutes = 0;
		}
	}

	public String getStartString() {
		// The hour is space-padded and the minutes zero-padded, so 9:05 prints as " 9:05".
		return String.format("%2d", this._startHour) + ":" + String.format("%02d", this._startMinutes);
	}

	public String getEndString() {
		return String.format("%2d", this._endHour) + ":" + String.format("%02d", this._endMinutes);
	}

	public TowerInfo.Type getTower() {
		return _towerType;
	}

	public void setTower( TowerInfo.Type towerInfo ) {
		this._towerType = towerInfo;
	}

	public OutputInfo.Type getOutput() {
		return _outputType;
	}

	public void setOutput( OutputInfo.Type outputInfo ) {
		this._outputType = outputInfo;
	}

	public TimerStateInfo.Type getTimerState() {
		return _timerStateType;
	}

	public void setTimerState( TimerStateInfo.Type timerStateInfo ) {
		this._timerStateType = timerStateInfo;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public byte getEnableDayOfWeek() {
		// Only the seven day bits are returned, so a high bit stored through setEnableDayOfWeek is
		// hidden here.
		return (byte)(this._enableDayOfWeek& 0x7F);
	}

	public void setEnableDayOfWeek(byte enableDayOfWeek) {
		this._enableDayOfWeek = enableDayOfWeek;
	}

	public boolean isEnableDayOfWeek( int baseInfo, TimerInfo.EnableDayOfWeek comp ) {
		boolean isEnable = false;

		// True only when every bit of comp is also set in baseInfo, so Enable_All needs all seven
		// days on; the instance's own mask is not used.
		if( ( (baseInfo & comp.getInt() )== comp.getInt()) ){
			isEnable = true;
		}

		return isEnable;
	}

	public void updateEnableDayOfWeek( boolean isEnable, TimerInfo.EnableDayOfWeek compInfo ){
		byte bitVal = (byte)compInfo.getInt();
		if( isEnable == true ){
			// OR sets the given bit or bits; the else branch clears them with AND NOT and leaves
			// the other days unchanged.
			this._enableDayOfWeek = (byte)(this._enableDayOfWeek |  bitVal);
		}else {
			this._enableDayOfWeek = (byte)(this._enableDayOfWeek & ~bitVal);
		}
	}

	/**
	 * 一致チェック
	 * @param compTimerInfo 一致チェック対象タイマー
	 * @return true = 一致、false = 不一致
	 */
	public boolean isMatch(TimerInfo compTimerInfo) {
		boolean isMatch = false;

		// Name and id are not compared, and the day masks are compared after limiting them to
		// seven bits. Because compTimerInfo's enum getters are dereferenced, a null argument or a
		// null type inside it throws.
		if ( (compTimerInfo.getTimerState().equals(this._timerStateType))
		  && (compTimerInfo.getTower().equals(this._towerType))
		  && (compTimerInfo.getOutput().equals(this._outputType))
		  && (compTimerInfo.getStartHour() == this._startHour)
		  && (compTimerInfo.getStartMinutes() == this._startMinutes)
		  && (compTimerInfo.getEndHour() == this._endHour)
		  && (compTimerInfo.getEndMinutes() == this._endMinutes)
		  && (compTimerInfo.getEnableDayOfWeek() == getEnableDayOfWeek()))
		{
			isMatch = true;
		}
		return isMatch;
	}

	/**
	 * 登録TOWER情報=自身のTOWER情報をチェック
	 * @param compTimerInfo 登録TOWER情報
	 * @return true = 自身と同じTOWER情報、false = 違う
	 */
	public boolean isTowerMatch(TimerInfo compTimerInfo) {
		boolean isMatch = false;
		TowerInfo.Type cmpTowerType = compTimerInfo.getTower();

		// #1 OR #2 ---> #0 両方 ok
		if ((_towerType != TowerInfo.Type.Tower_Type_Both) && (cmpTowerType != TowerInfo.Type.Tower_Type_Both)) {
			// #1 ---> #1 ok or #2 ---> #2 ok
			if ((_towerType == TowerInfo.Type.Tower_Type_1) && (cmpTowerType == TowerInfo.Type.Tower_Type_1)) {
				isMatch = true;
			} else if ((_towerType == TowerInfo.Type.Tower_Type_2) && (cmpTowerType == TowerInfo.Type.Tower_Type_2)) {
				isMatch = true;
			}
		} else {
			isMatch = true;
		}

		return isMatch;
	}

	/**
	 * 時間フレーム作成処理
	 *
	 * @param calendarArrayStart 開始日時の格納先
	 * @param calendarArrayEnd 終了日時の格納先
	 */
	public void makeCalenderArray(ArrayList<Calendar> calendarArrayStart, ArrayList<Calendar> calendarArrayEnd) {
		EnableDayOfWeek[] checkTbl = {
				EnableDayOfWeek.Enable_Monday,
				EnableDayOfWeek.Enable_Tuesday,
				EnableDayOfWeek.Enable_Wednesday,
				EnableDayOfWeek.Enable_Thursday,
				EnableDayOfWeek.Enable_Friday,
				EnableDayOfWeek.Enable_Saturday,
				EnableDayOfWeek.Enable_Sunday };

		for (int cnt=0; cnt< checkTbl.length ; cnt++) {
			EnableDayOfWeek check = checkTbl[cnt];
			boolean isEnable = isEnableDayOfWeek(this._enableDayOfWeek, check);

			Calendar calendarStart_Comp = Calendar.getInstance();
			Calendar calendarEnd_Comp = Calendar.getInstance();

			// clear zeroes every field, milliseconds included, which the set call below leaves
			// untouched.
			calendarStart_Comp.clear();
			calendarEnd_Comp.clear();

			if (isEnable) {
				// endDay starts as the same day index. A start at or after the end time moves it
				// to the next index, because equal times count as crossing midnight; for example,
				// 9:00 to 9:00 ends at 8:59:59 the next day.
				int endDay = cnt;
				// 月曜スタートの曜日インデックス(0～6)を日付に合わせ込み
				// 日付またがり=次の日

				if( (_startHour > _endHour) || ((_startHour == _endHour) && (_startMinutes >= _endMinutes)) ){
					// 日付跨り判定
					endDay = cnt+1;
				}

				// 日曜の場合次の日は月曜（0は月曜）
				if( endDay == 7 ){
					// After Sunday the next index wraps to Monday's 0, so a Sunday window that
					// crosses midnight ends on January 1 while it starts on January 7.
					endDay = 0;
				}

				// 年：月：日：時：分：秒で設定する
				// 月は0～11の形式、DATE形式で設定
				calendarStart_Comp.set(2000, 0, cnt+1, _startHour, _startMinutes, 0);
				// Weekday index n is placed on January n+1, 2000. For example, Monday (cnt 0) from
				// 22:40 to 8:00 crosses midnight, giving a start of Jan 1 22:40:00 and an end of
				// Jan 2 08:00:00, which the next line trims to 07:59:59.
				calendarEnd_Comp.set(2000, 0, endDay+1, _endHour, _endMinutes, 0);

				// 終了日は-1sec 月曜 22:40から火曜8:00 を→月曜 22:40:00から7:59:59として処理する
 				calendarEnd_Comp.add(Calendar.SECOND, -1);

				// 有効な曜日のみデータを格納
				calendarArrayStart.add( calendarStart_Comp );
				// Each list gains an entry only for an enabled day, and both in the same order, so
				// index i in each list forms one window; entries already in the caller's lists are
				// kept.
				calendarArrayEnd.add( calendarEnd_Comp );
			}
		}

		// Debug
		for (int cnt=0 ; cnt< calendarArrayStart.size(); cnt++) {
			// Both lists are read up to the start list's size, which assumes they are the same
			// length. MONTH is logged zero-based, so January shows as 00.
			Calendar start = calendarArrayStart.get(cnt);
			Calendar end = calendarArrayEnd.get(cnt);
			LogManager.getInstance().write( LOG_TAG + "makeCalenderArray : Start- " +
					String.format("%d", start.get(Calendar.YEAR)) + "-" +
					String.format("%02d", start.get(Calendar.MONTH)) + "-" +
					String.format("%02d", start.get(Calendar.DAY_OF_MONTH)) + " " +
					String.format("%02d", start.get(Calendar.HOUR_OF_DAY)) + ":" +
					String.format("%02d", start.get(Calendar.MINUTE)) + ":" +
					String.format("%02d", start.get(Calendar.SECOND)) +
					" - End - " +
					String.format("%d", end.get(Calendar.YEAR)) + "-" +
					String.format("%02d", end    .get(Calendar.MONTH)) + "-" +
					String.format("%02d", end    .get(Calendar.DAY_OF_MONTH)) + " " +
					String.format("%02d", end    .get(Calendar.HOUR_OF_DAY)) + ":" +
					String.format("%02d", end    .get(Calendar.MINUTE)) + ":" +
					String.format("%02d", end    .get(Calendar.SECOND)));
		}
	}
}
