/*
 * Converts between the diffuser's BLE byte layouts and the model objects. Two parsers walk
 * advertising data as a chain of length-type-data structures: one collects service UUIDs, and the
 * other builds a RegisteredInfo from a matching manufacturer block. Most of the other static
 * methods come in write/read pairs that share one fixed big-endian layout. Each write method fills
 * absolute offsets of a zero-filled ByteBuffer. The matching read method checks null targets and
 * array length, then copies the same offsets into caller-supplied objects. Read methods return
 * false and change nothing when those checks fail.
 */
package jp.fensaria.diffuser.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import jp.fensaria.diffuser.model.AppInfo;
import jp.fensaria.diffuser.model.DateTimeInfo;
import jp.fensaria.diffuser.model.DiffuserInfo;
import jp.fensaria.diffuser.model.DiffuserStateInfo;
import jp.fensaria.diffuser.model.DiffuserTower;
import jp.fensaria.diffuser.model.EngineFlushInfo;
import jp.fensaria.diffuser.model.EngineOutputInfo;
import jp.fensaria.diffuser.model.LedStatusInfo;
import jp.fensaria.diffuser.model.OutputInfo;
import jp.fensaria.diffuser.model.RegisteredInfo;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.model.TimerStateInfo;
import jp.fensaria.diffuser.model.TowerInfo;
import jp.fensaria.diffuser.model.VersionInfo;
import jp.fensaria.diffuser.util.ByteConverter;
import jp.fensaria.diffuser.util.LogManager;

/**
 * BLE通信情報変換クラス<br>
 */
public class BleUtil {
	/**
	 * ログ出力TAG
	 */
	private final String LOG_TAG = "BleUtil :";
	/**
	 * Offsetお知らせの会社ID：ダミーデータ
	 */
	private static final int MANUFACTURER_COMPANY_ID = -1;
	/**
	 * Offsetお知らせのレジスタ：ダミーデータ
	 */
	private static final int MANUFACTURER_DATA = -1;
	/**
	 * Offsetお知らせのオフセット値サイズ：ダミーデータ
	 */
	private static final int MANUFACTURER_DATA_LENGTH = 20;

	/**
	 * デフォルトコンストラクタ
	 */
	public BleUtil(){
	}

	/**
	 * Advertiseから取得したUUIDリストの取得<br>
	 * @param advertisedData　Advertiseデータ
	 * @return UUIDリスト
	 */
	public List<UUID> parseUUIDs(final byte[] advertisedData) {
		List<UUID> uuids = new ArrayList<UUID>();
		int offset = 0;
		// Each AD structure is a length byte, then the type byte and data that the length counts.
		// The loop only starts a structure while at least three bytes remain from offset.
		while (offset < (advertisedData.length - 2)) {
			int len = advertisedData[offset++];
			// The length is read as a signed byte, so a zero padding byte or any length of 0x80 or
			// more ends the scan.
			if (len <= 0)
				break;
			int type = advertisedData[offset++];
			switch (type) {
	        	case 0x6:
					// Partial list of 128-bit UUIDs
				case 0x7:
					// Complete list of 128-bit UUIDs
					while (len >= 16) {
						try {
							// The post-increment here and the 15 added in finally together advance
							// exactly 16 bytes per UUID. Read little-endian, the first eight bytes
							// are the low half of the 128-bit value, which is why that long is
							// passed as the least significant bits. A structure of length 17
							// yields one UUID and leaves len at 1.
							ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
							long mostSignificantBit = buffer.getLong();
							long leastSignificantBit = buffer.getLong();
							uuids.add(new UUID(leastSignificantBit, mostSignificantBit));
						} catch (IndexOutOfBoundsException e) {
							// Defensive programming.
							LogManager.getInstance().writeBle(LOG_TAG + e.toString());
							// The finally block still runs after continue, so offset and len keep
							// moving and a truncated UUID cannot stall the loop.
							continue;
						} finally {
							// Move the offset to read the next uuid.
							offset += 15;
							len -= 16;
						}
					}
					break;
				case 0x2:
					// Partial list of 16-bit UUIDs
				case 0x3:
					// Complete list of 16-bit UUIDs
					while (len > 1 && offset + 1 < advertisedData.length) {
						// len still counts the type byte, so a structure of length 3 yields one
						// UUID and leaves len at 1, which ends the loop.
						int uuid16 = advertisedData[offset++] & 0xFF;
						uuid16 += ((advertisedData[offset++] & 0xFF) << 8);
						len -= 2;
						// The two bytes are little-endian: 0x0F then 0x18 give 0x180F, which
						// expands on the Bluetooth base UUID to
						// 0000180f-0000-1000-8000-00805f9b34fb.
						uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
					}
					break;
				default:
					// Only the data is skipped, because the type byte was already consumed. A
					// structure of length 2 moves offset on by 1.
					offset += (len - 1);
					break;
			}
		}
		return uuids;
	}
	
	/**
	 * Advertiseデータから機器情報の取得<br>
	 * @param advertisementData　Advertise結果データ
	 * @return 機器情報
	 */
	public static RegisteredInfo parseManufacturerData(byte[] advertisementData){
		int type = 0;
		RegisteredInfo registeredInfo = null;
		
		// 受信データは「データ長」＋「対象ID」＋「データ」の塊の連続。
		int cnt = 0;
		// Walks the same length-type-data structures as parseUUIDs, but with absolute positions
		// instead of a running offset.
		for( int pos = 0 ; pos < advertisementData.length ; ){

			// データ長が０以下の状態は処理を離脱
			int len = advertisementData[pos] - 1;
			// len is the data length without the type byte. The loop also stops when the type byte
			// would lie past the end of the array.
			if (len < 0 || pos + 1 >= advertisementData.length) {
				break;
			}

			// 種別を取得
			type = advertisementData[pos + 1];

			// OffSetお知らせの場合
			if(type == MANUFACTURER_DATA && len == MANUFACTURER_DATA_LENGTH) {
				// Only a structure whose type equals MANUFACTURER_DATA and whose data is exactly
				// 20 bytes is copied; this bound keeps the copy inside the array. Bytes are
				// signed, so comparing with -1 matches a byte of 0xFF.
				if (pos + 2 + len > advertisementData.length) {
					break;
				}
				// データ部分を切り取り
				byte[] manufacturerData = new byte[len];
				for(cnt = 0; cnt < len; cnt++){
					manufacturerData[cnt] = advertisementData[pos + 2 + cnt];
				}

				// 指定ID：ダミーデータ（-1）となっているかチェック
				if((manufacturerData[0] != MANUFACTURER_COMPANY_ID) || (manufacturerData[1] != MANUFACTURER_COMPANY_ID)) {
					// 指定ID外のときは、次データ
					pos += len + 2;
					// pos advances by len + 2, which is the length byte plus the type and data it
					// counts, e.g. 22 for a 20-byte block.
					continue;
				}
				// A later matching block replaces an earlier result, and a matching block whose
				// serial is 0 resets the result to null.
				registeredInfo = ParseScanResponse(manufacturerData);
				
			}
			
			// 次のデータへ移行
			pos += len + 2;
		}
		
		// null when no structure passed both the type/length check and the ID check.
		return registeredInfo;
	}
	/**
	 * 受信データの変換<br>
	 * @param data　受信データ
	 * @return 機器情報
	 */
	private static RegisteredInfo ParseScanResponse(byte[] data){
		// Layout after the two ID bytes: state at 2, state code at 3-4, serial at 5-12, year at
		// 13-14, then month, day, hour, minute and second as single bytes at 15-19.
		RegisteredInfo info = null;

		// 最低限のバイト数が確保できているか
		if(data.length >= 20) {
			// 状態を設定
			byte state = data[2];

			// 状態コード
			byte[] buff = new byte[2];
			System.arraycopy(data, 3, buff, 0, buff.length);
			// ByteBuffer reads big-endian by default, so bytes 0x01,0x02 give 258.
			short code = ByteBuffer.wrap(buff).getShort();

			DiffuserStateInfo diffuserStateInfo = new DiffuserStateInfo();
			diffuserStateInfo.setState(state);
			diffuserStateInfo.setStateCode(code);

			// シリアル
			buff = new byte[8];
			System.arraycopy(data, 5, buff, 0, buff.length);
			long serial = ByteBuffer.wrap(buff).getLong();

			// シリアル「０」の機器は無視する
			if(serial != 0) {
				// The state info built above is attached only on this path. With a zero serial it
				// is discarded and null is returned.
				info = new RegisteredInfo();

				// 年
				buff = new byte[2];
				System.arraycopy(data, 13, buff, 0, buff.length);
				// year is read as a signed short, so a high byte of 0x80 or more gives a negative
				// year. The single-byte fields below are signed in the same way.
				int year = ByteBuffer.wrap(buff).getShort();

				// 月日
				int month = data[15];
				int day = data[16];

				int hour = data[17];
				int minute = data[18];
				int sec = data[19];

				// データ設定
				info.setDiffuserStateInfo(diffuserStateInfo);
				info.setSerial(serial);

				DateTimeInfo dateTimeInfo = new DateTimeInfo();
				dateTimeInfo.setYear(year);
				dateTimeInfo.setMonth(month);
				dateTimeInfo.setDay(day);
				dateTimeInfo.setHour(hour);
				dateTimeInfo.setMinute(minute);
				dateTimeInfo.setSecond(sec);

				info.setUpdateInfo(dateTimeInfo);
			}
		}
		return info;
	}

    /**
     * RTC更新（現在時刻種別）の値を取得<br>
     * @return バイトデータ
     */
    public static byte[] writeRtcDateByte(){
        // Absolute puts leave the buffer position at 0, and array() returns all eight backing
        // bytes: a big-endian year, then month, day, hour, minute, second and weekday.
        ByteBuffer dateBuff = ByteBuffer.allocate(8);
        Calendar calenderNow = Calendar.getInstance();

        // 現在日時のデータをセット
        dateBuff.putShort(0, (short) calenderNow.get(Calendar.YEAR));	// 年
        // Calendar months start at 0, so January is sent as 1.
        dateBuff.put(2, (byte) (calenderNow.get(Calendar.MONTH)+1));						// 月
        dateBuff.put(3, (byte) calenderNow.get(Calendar.DAY_OF_MONTH));						// 日
        dateBuff.put(4, (byte) calenderNow.get(Calendar.HOUR_OF_DAY));						// 時
        dateBuff.put(5, (byte) calenderNow.get(Calendar.MINUTE));							// 分
        dateBuff.put(6, (byte) calenderNow.get(Calendar.SECOND));							// 秒
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so it is sent as 0 to 6.
        dateBuff.put(7, (byte) (calenderNow.get(Calendar.DAY_OF_WEEK)-1));					// 曜日

        return dateBuff.array();
    }

	/**
	 * 年月日時分秒の変換<br>
	 * @param readData 受信データ
	 * @param dataTimeInfo 日時
	 * @return 変換の成否
	 */
	public static boolean readDateByte(final byte[] readData, DateTimeInfo dataTimeInfo){
		boolean ret = false;
		// At least eight bytes are required, matching writeRtcDateByte's layout, but only bytes
		// 0-6 are read and the weekday byte is ignored.
		if( dataTimeInfo != null && readData.length > 7 ){
			ret = true;
			// 年
			byte[] yearList = new byte[2];
			yearList[0] = readData[0];
			yearList[1] = readData[1];
			dataTimeInfo.setYear(ByteBuffer.wrap(yearList).getShort());
			// 月
			dataTimeInfo.setMonth(readData[2]);
			// 日
			dataTimeInfo.setDay(readData[3]);
			// 時
			dataTimeInfo.setHour(readData[4]);
			// 分
			dataTimeInfo.setMinute(readData[5]);
			// 秒
			dataTimeInfo.setSecond(readData[6]);
		}
		return ret;
	}

	/**
	 * Readデータの取得<br>
	 * @param readData　読み取りデータ
	 * @param diffuserStateInfo　Diffuser状態情報
	 * @param versionInfo　バージョン情報
	 * @param dataTimeInfo　日時情報
	 * @return 変換の成否
	 */
	public static boolean readInfo(final byte[] readData, DiffuserStateInfo diffuserStateInfo
                                    , VersionInfo versionInfo, DateTimeInfo dataTimeInfo){
		boolean ret = false;
		// Layout: state at 0, state code at 1-2, version major, minor and revision as big-endian
		// shorts at 3-8, then date and time at 9-15 in readDateByte's form. Only diffuserStateInfo
		// is null-checked, so versionInfo and dataTimeInfo must be non-null whenever 16 or more
		// bytes arrive.
		if( diffuserStateInfo != null && readData.length > 15 ){
			ret = true;
			// 状態チェック
			diffuserStateInfo.setState(readData[0]);
			// 状態コード取得
			byte[] buff = new byte[2];
			buff[0] = readData[1];
			buff[1] = readData[2];
			diffuserStateInfo.setStateCode(ByteBuffer.wrap(buff).getShort());
			
			// バージョン情報取得
			buff = new byte[2];
			byte[] buffm = new byte[2];
			byte[] buffr = new byte[2];
			buff[0] = readData[3];
			buff[1] = readData[4];
			buffm[0] = readData[5];
			buffm[1] = readData[6];
			buffr[0] = readData[7];
			buffr[1] = readData[8];
			versionInfo.setMajor(ByteBuffer.wrap(buff).getShort());
			versionInfo.setMinor(ByteBuffer.wrap(buffm).getShort());
			versionInfo.setRevision(ByteBuffer.wrap(buffr).getShort());


			// 年
			byte[] yearList = new byte[2];
			yearList[0] = readData[9];
			yearList[1] = readData[10];
			dataTimeInfo.setYear(ByteBuffer.wrap(yearList).getShort());
			// 月
			dataTimeInfo.setMonth(readData[11]);
			// 日
			dataTimeInfo.setDay(readData[12]);
			// 時
			dataTimeInfo.setHour(readData[13]);
			// 分
			dataTimeInfo.setMinute(readData[14]);
			// 秒
			dataTimeInfo.setSecond(readData[15]);
		}
		return ret;
	}

	/**
	 * バージョン、日時情報の取得<br>
	 * @param versionInfo バージョン情報
	 * @param dataTimeInfo 日時
	 * @return 情報バイトデータ
	 */
	public static byte[] writeInfoByte(VersionInfo versionInfo, DateTimeInfo dataTimeInfo){
		// Builds the 16-byte layout that readInfo parses. Bytes 0-2 (state and state code) stay
		// zero, and a null argument leaves its own range zero.
		ByteBuffer byteBuff = ByteBuffer.allocate(16);

		if( versionInfo != null ){
			// バージョン
			byteBuff.putShort(3, versionInfo.getMajor());
			byteBuff.putShort(5, versionInfo.getMinor());
			byteBuff.putShort(7, versionInfo.getRevision());
		}

		if( dataTimeInfo != null ){
			// 年月日時分秒
			byteBuff.putShort(9, (short)dataTimeInfo.getYear());
			byteBuff.put(11, (byte)dataTimeInfo.getMonth());
			byteBuff.put(12, (byte)dataTimeInfo.getDay());
			byteBuff.put(13, (byte)dataTimeInfo.getHour());
			byteBuff.put(14, (byte)dataTimeInfo.getMinute());
			byteBuff.put(15, (byte)dataTimeInfo.getSecond());
		}
		return byteBuff.array();
	}

	/**
	 * タイマー情報を変換<br>
	 * @param timerInfoA 1つ目のタイマー情報
	 * @param timerInfoB 2つ目のタイマー情報
	 * @return バイトデータ
	 */
	public static byte[] writeTimersByte(TimerInfo timerInfoA, TimerInfo timerInfoB){
		// Two 8-byte timer records, timer A at 0-7 and timer B at 8-15. Each holds state, tower,
		// output, start hour, start minute, end hour, end minute and enabled days, the layout
		// readTimersByte reads. A null timer leaves its half zero.
		ByteBuffer byteBuff = ByteBuffer.allocate(16);
		if( timerInfoA != null ){
			// Each enum's int becomes one byte by taking element 3 of the array that
			// ByteConverter.fromInt returns.
			byteBuff.put(0, ByteConverter.fromInt(timerInfoA.getTimerState().getInt())[3]);
			byteBuff.put(1, ByteConverter.fromInt(timerInfoA.getTower().getInt())[3]);
			byteBuff.put(2, ByteConverter.fromInt(timerInfoA.getOutput().getInt())[3]);

			byteBuff.put(3, timerInfoA.getStartHour());
			byteBuff.put(4, timerInfoA.getStartMinutes());
			byteBuff.put(5, timerInfoA.getEndHour());
			byteBuff.put(6, timerInfoA.getEndMinutes());
			byteBuff.put(7, timerInfoA.getEnableDayOfWeek());
		}

		if( timerInfoB != null ){
			byteBuff.put(8, ByteConverter.fromInt(timerInfoB.getTimerState().getInt())[3]);
			byteBuff.put(9, ByteConverter.fromInt(timerInfoB.getTower().getInt())[3]);
			byteBuff.put(10, ByteConverter.fromInt(timerInfoB.getOutput().getInt())[3]);

			byteBuff.put(11, timerInfoB.getStartHour());
			byteBuff.put(12, timerInfoB.getStartMinutes());
			byteBuff.put(13, timerInfoB.getEndHour());
			byteBuff.put(14, timerInfoB.getEndMinutes());
			byteBuff.put(15, timerInfoB.getEnableDayOfWeek());
		}
		return byteBuff.array();
	}

	/**
	 * タイマーリストの取得<br>
	 * @param readData 受信データ
	 * @param timerInfoA 1つ目のタイマー情報
	 * @param timerInfoB 2つ目のタイマー情報
	 * @return 成否
	 */
	public static boolean readTimersByte(byte[] readData, TimerInfo timerInfoA, TimerInfo timerInfoB){
		boolean ret = false;

		// Unlike writeTimersByte, both timers must be non-null. Otherwise, or with fewer than 16
		// bytes, neither timer is changed and false is returned.
		if(    timerInfoA != null
				&& timerInfoB != null
				&& readData.length > 15 ){

			ret = true;

			// Type bytes go through each enum's getType lookup, while the time and day fields are
			// stored as raw signed bytes.
			timerInfoA.setTimerState(TimerStateInfo.Type.getType(readData[0]));
			timerInfoA.setTower(TowerInfo.Type.getType(readData[1]));
			timerInfoA.setOutput(OutputInfo.Type.getType(readData[2]));
			timerInfoA.setStartHour(readData[3]);
			timerInfoA.setStartMinutes(readData[4]);
			timerInfoA.setEndHour(readData[5]);
			timerInfoA.setEndMinutes(readData[6]);
			timerInfoA.setEnableDayOfWeek(readData[7]);

			timerInfoB.setTimerState(TimerStateInfo.Type.getType(readData[8]));
			timerInfoB.setTower(TowerInfo.Type.getType(readData[9]));
			timerInfoB.setOutput(OutputInfo.Type.getType(readData[10]));
			timerInfoB.setStartHour(readData[11]);
			timerInfoB.setStartMinutes(readData[12]);
			timerInfoB.setEndHour(readData[13]);
			timerInfoB.setEndMinutes(readData[14]);
			timerInfoB.setEnableDayOfWeek(readData[15]);
		}
		return ret;
	}

	/**
	 * エンジン出力情報の変換<br>
	 * @param engineOutputInfo エンジン出力情報
	 * @return バイトデータ
	 */
	public static byte[] writeEngineOutputByte(EngineOutputInfo engineOutputInfo){
		// Six big-endian 16-bit values, as on then off for low, middle and high. The casts keep
		// only the low 16 bits.
		ByteBuffer byteBuff = ByteBuffer.allocate(12);
		if( engineOutputInfo != null ){
			byteBuff.putShort(0, (short)engineOutputInfo.getLowOn());
			byteBuff.putShort(2, (short)engineOutputInfo.getLowOff());
			byteBuff.putShort(4, (short)engineOutputInfo.getMiddleOn());
			byteBuff.putShort(6, (short)engineOutputInfo.getMiddleOff());
			byteBuff.putShort(8, (short)engineOutputInfo.getHighOn());
			byteBuff.putShort(10, (short)engineOutputInfo.getHighOff());
		}
		return byteBuff.array();
	}

	/**
	 * エンジン出力情報の取得<br>
	 * @param readData　受信データ
	 * @param engineOutputInfo エンジン出力情報
	 * @return 成否
	 */
	public static boolean readEngineOutputByte(final byte[] readData, EngineOutputInfo engineOutputInfo){
		boolean ret = false;
		// Requires at least 12 bytes, one pair per value in the order writeEngineOutputByte writes
		// them.
		if( engineOutputInfo != null && readData.length > 11){
			ret = true;

			// LowON
			byte[] lowOnList = new byte[2];
			lowOnList[0] = readData[0];
			lowOnList[1] = readData[1];
			// LowOFF
			byte[] lowOffList = new byte[2];
			lowOffList[0] = readData[2];
			lowOffList[1] = readData[3];
			// MiddleON
			byte[] middleOnList = new byte[2];
			middleOnList[0] = readData[4];
			middleOnList[1] = readData[5];
			// MiddleOFF
			byte[] middleOffList = new byte[2];
			middleOffList[0] = readData[6];
			middleOffList[1] = readData[7];
			// HighON
			byte[] highOnList = new byte[2];
			highOnList[0] = readData[8];
			highOnList[1] = readData[9];
			// HighOFF
			byte[] highOffList = new byte[2];
			highOffList[0] = readData[10];
			highOffList[1] = readData[11];

			// Engine出力情報
			engineOutputInfo.setLowOn(ByteBuffer.wrap(lowOnList).getChar());
			engineOutputInfo.setLowOff(ByteBuffer.wrap(lowOffList).getChar());
			engineOutputInfo.setMiddleOn(ByteBuffer.wrap(middleOnList).getChar());
			engineOutputInfo.setMiddleOff(ByteBuffer.wrap(middleOffList).getChar());
			engineOutputInfo.setHighOn(ByteBuffer.wrap(highOnList).getChar());
			engineOutputInfo.setHighOff(ByteBuffer.wrap(highOffList).getChar());
		}
		return ret;
	}

	/**
	 * 状態（操作）情報の取得<br>
	 * @param readData　受信データ
	 * @param diffuserInfo Diffuser情報
	 * @return 成否
	 */
	public static boolean readOperationByte(final byte[] readData, DiffuserInfo diffuserInfo){
		boolean ret = false;
		// Byte layout: tower 1 output, flush and timer index at 0-2, tower 2 at 3-5, and LED state
		// at 7. Byte 6 is not read.
		if( diffuserInfo != null && readData.length > 7 ){
			ret = true;
			DiffuserTower diffuserTower = diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_1);

			// T1 出力情報設定
			diffuserTower.setOutput(OutputInfo.Type.getType(readData[0]));

			diffuserTower.setFlush(EngineFlushInfo.Type.getType(readData[1]));
			diffuserTower.setTimerIndex(readData[2]);

			diffuserTower = diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_2);
			// T2 出力情報設定
			diffuserTower.setOutput(OutputInfo.Type.getType(readData[3]));
			diffuserTower.setFlush(EngineFlushInfo.Type.getType(readData[4]));
			diffuserTower.setTimerIndex(readData[5]);

			// LED状態情報
			diffuserInfo.getLedStatusInfo().setType(LedStatusInfo.Type.getType(readData[7]));
		}
		return ret;
	}

	/**
	 * Diffuser情報をバイトデータに変換<br>
	 * @param diffuserInfo Diffuser情報
	 * @return バイトデータ
	 */
	public static byte[] writeOperationByte(DiffuserInfo diffuserInfo){
		// Mirrors readOperationByte: byte 6 is always zero, and a null diffuserInfo yields eight
		// zero bytes.
		ByteBuffer byteBuff = ByteBuffer.allocate(8);
		if( diffuserInfo != null ){

			DiffuserTower diffuserTower = diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_1);
			// T1 出力情報
			byteBuff.put(0, ByteConverter.fromInt(diffuserTower.getOutput().getInt())[3]);
			byteBuff.put(1, ByteConverter.fromInt(diffuserTower.getFlush().getInt())[3]);
			// The int timer index is narrowed the same way as the enum values.
			byteBuff.put(2, ByteConverter.fromInt(diffuserTower.getTimerIndex())[3]);

			diffuserTower = diffuserInfo.getDiffuserTower(TowerInfo.Type.Tower_Type_2);
			// T2 出力情報
			byteBuff.put(3, ByteConverter.fromInt(diffuserTower.getOutput().getInt())[3]);
			byteBuff.put(4, ByteConverter.fromInt(diffuserTower.getFlush().getInt())[3]);
			byteBuff.put(5, ByteConverter.fromInt(diffuserTower.getTimerIndex())[3]);

			// LED状態情報
			byteBuff.put(7, ByteConverter.fromInt(diffuserInfo.getLedStatusInfo().getType().getInt())[3]);
		}
		return byteBuff.array();
	}
	/**
	 * デバイス登録情報Byte化<br>
	 * @param appInfo アプリ情報
	 * @return バイトデータ
	 */
	public static byte[] writeDeviceUuidByte(AppInfo appInfo){
		// 16進数の文字列をBYTE配列に変換する
		byte[] dummy = new byte[1];
		
		// A one-byte zero array signals failure, both here and when a pair of characters is not
		// hex.
		if( appInfo == null || appInfo.getUuid().length() == 0){
			return dummy;
		}
		// UUIDから「-」を削除
		String replaceUUID = appInfo.getUuid().replaceAll("-", "");
		
		// byte[]配列にセットし、2桁ごとに分離
		byte[] bytes = new byte[replaceUUID.length() / 2];
		// The digit count is halved, so an odd count drops the last digit. For example, "12-ab"
		// becomes "12ab" and yields {0x12, (byte)0xAB}.
		for (int i = 0; i < bytes.length; i++) {
			int index = i * 2;
			int j = (i + 1) * 2;
			String str = replaceUUID.substring(index, j);
			try{
				// Two hex digits parse to 0-255, and the cast wraps values above 127, so "ab"
				// (171) is stored as -85.
				bytes[i] = (byte) Integer.parseInt(str, 16);
			}
			catch (Exception e) {
				// 16進数の変換で例外が発生したら変換を中止
				return dummy;
			}
		}
		return bytes;
	}
}
