/*
 * Holds the diffuser's BLE service and characteristic UUIDs and groups the characteristics into
 * lists by purpose. getTimerIndex finds a UUID's position in the getTimers list and isService
 * compares with the service UUID, both through equals. Each list method builds a new ArrayList on
 * every call, so a caller can change its copy without affecting later calls. parseUuid walks
 * advertising data in the same way as BleUtil.parseUUIDs, but without logging skipped entries.
 */
package jp.fensaria.diffuser.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * UUID情報<br>
 */
public class BleUuid {

	/**
	 * ディフューザーサービス
	 */
	public static final UUID DIFFUSER_SERVICE = UUID.fromString("34f385b4-2bda-11e6-b67b-9e71128cae77");
	
	/**
	 * 特性：デバイス認証
	 */
	public static final UUID DEVICE_AUTH_CHARACTERISTIC = UUID.fromString("91f385b4-2bda-11e6-b67b-9e71128cae77");
	
	/**
	 * 特性：日時
	 */
	public static final UUID DATE_CHARACTERISTIC = UUID.fromString("92f385b4-2bda-11e6-b67b-9e71128cae77");
	
	/**
	 * 特性：DIFFUSER機器情報
	 */
	public static final UUID DIFFUSER_INFO_CHARACTERISTIC = UUID.fromString("93f385b4-2bda-11e6-b67b-9e71128cae77");
	
	/**
	 * 特性：エンジン出力情報
	 */
	public static final UUID ENGINE_OUTPUT_CHARACTERISTIC = UUID.fromString("94f385b4-2bda-11e6-b67b-9e71128cae77");
	
	/**
	 * 特性：タイマー１～２
	 */
	public static final UUID TIMER_1_2_CHARACTERISTIC = UUID.fromString("a1f385b4-2bda-11e6-b67b-9e71128cae77");
	/**
	 * 特性：タイマー３～４
	 */
	public static final UUID TIMER_3_4_CHARACTERISTIC = UUID.fromString("a2f385b4-2bda-11e6-b67b-9e71128cae77");
	/**
	 * 特性：タイマー５～６
	 */
	public static final UUID TIMER_5_6_CHARACTERISTIC = UUID.fromString("a3f385b4-2bda-11e6-b67b-9e71128cae77");

	/**
	 * 特性：DIFFUSER操作
	 */
	public static final UUID DIFFUSER_OPERATION_CHARACTERISTIC = UUID.fromString("11f385b4-2bda-11e6-b67b-9e71128cae77");
	
	/**
	 * 未指定UUID
	 */
	public static final UUID NONE 						= UUID.fromString("00000000-0000-0000-0000-000000000000");

	/**
	 * キャラクタリスティックディスクリプタキー取得通知
	 */
	public static final UUID NOTIFICATION_DESCRIPTOR	= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * UUIDの比較<br>
	 * @param base 比較元UUID
	 * @param target 比較先UUID
	 * @return BaseとTargetが同じはtrue、異なるときはfalse
	 */
	public static boolean equals(UUID base, UUID target){
		// compareTo returns 0 only when both 64-bit halves match, so this agrees with UUID.equals.
		// A null argument throws NullPointerException.
		return  (base.compareTo(target) == 0)? true: false;
	}
	
	/**
	 * Indexの取得<br>
	 * @param uuid 対象UUID
	 * @return 対象Index
	 */
	public static int getTimerIndex(UUID uuid){
		// The index follows getTimers order: TIMER_1_2 is 0, TIMER_3_4 is 1, TIMER_5_6 is 2 and
		// ENGINE_OUTPUT is 3. Any other UUID gives -1.
		int result = -1;
		int count = 0;

		for( UUID compare : getTimers() ){
			
			if( equals( uuid, compare ) ){
				result = count;
				break;
			}

			++count;
		}
		return result;
	}

	/**
	 * すべてのUUIDの取得<br>
	 * @return UUIDリスト
	 */
	public static List<UUID> getAll(){

		// Double-brace initialisation: an anonymous ArrayList subclass whose instance initialiser
		// adds the entries.
		List<UUID> uuids = new ArrayList<UUID>() {
			{ 
				add(BleUuid.DATE_CHARACTERISTIC); // 日時設定
				add(BleUuid.DIFFUSER_INFO_CHARACTERISTIC); // 本体状態
                add(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC); // 動作設定
			} 
		};

		return uuids;
	}

	/**
	 * タイマーリストの取得<br>
	 * @return UUIDリスト
	 */
	public static List<UUID> getTimers(){
		// This order defines the values getTimerIndex returns, so reordering or inserting entries
		// shifts them.
		List<UUID> uuids = new ArrayList<UUID>() {
			{ 
				add(BleUuid.TIMER_1_2_CHARACTERISTIC); // タイマー(１～２)の設定
				add(BleUuid.TIMER_3_4_CHARACTERISTIC); // タイマー(３～４)の設定
				add(BleUuid.TIMER_5_6_CHARACTERISTIC); // タイマー(５～６)の設定
				add(BleUuid.ENGINE_OUTPUT_CHARACTERISTIC); // エンジン出力情報
			} 
		};
		return uuids;
	}

	/**
	 * 操作状態UUID取得<br>
	 * @return UUIDリスト
	 */
	public static List<UUID> getControllers(){
		List<UUID> uuids = new ArrayList<UUID>() {
			{ 
				add(BleUuid.DIFFUSER_INFO_CHARACTERISTIC); // Diffuserの状態
				add(BleUuid.DIFFUSER_OPERATION_CHARACTERISTIC); // Diffuserコントロール
			} 
		};
		return uuids;
	}

	/**
	 * 初回UUID取得<br>
	 * @return UUIDリスト
	 */
	public static List<UUID> getInitials(){
		List<UUID> uuids = new ArrayList<UUID>() {
			{ 
				add(BleUuid.DEVICE_AUTH_CHARACTERISTIC); 	// デバイス認証の設定
				add(BleUuid.DATE_CHARACTERISTIC); 			// 時刻
			} 
		};
		return uuids;
	}

	/**
	 * Serviceか判定<br>
	 * @param uuid 対象UUID
	 * @return Serviceの成否
	 */
	public static boolean isService(UUID uuid){
		return equals(uuid,DIFFUSER_SERVICE);
	}

	/**
	 * UUIDの解析<br>
	 * @param advertisedData Advertise取得データ
	 * @return UUID一覧
	 */
	public static List<UUID> parseUuid(final byte[] advertisedData) {
		List<UUID> uuids = new ArrayList<UUID>();
		int offset = 0;
		// Each structure is a signed length byte counting the type and data that follow. A length
		// of 0 or above 0x7F stops the scan, as does having fewer than three bytes left.
		while (offset < (advertisedData.length - 2)) {
			int len = advertisedData[offset++];
			if (len <= 0)
				break;
			// ADデータタイプ
			int type = advertisedData[offset++];
			switch (type) {
				case 0x6: 	// Partial list of 128-bit UUIDs
				case 0x7: 	// Complete list of 128-bit UUIDs 
						// offset++ in wrap plus the 15 added in finally move 16 bytes per UUID.
						// The first little-endian long is the low half of the value, so it is
						// passed as the least significant bits.
						while (len >= 16) {
							try {
								// Fix bit order
								ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16)
										.order(ByteOrder.LITTLE_ENDIAN);
								long mostSignificantBit = buffer.getLong();
								long leastSignificantBit = buffer.getLong();
								uuids.add(new UUID(leastSignificantBit, mostSignificantBit));
							} catch (IndexOutOfBoundsException e) {
								// finally still runs after continue, so offset and len move past a
								// truncated UUID and the loop ends.
								continue;
							} finally {
								// Move the offset to read the next uuid
								offset += 15;
								len -= 16;
							}
						}
						break;
				case 0x2:	// Partial list of 16-bit UUIDs
				case 0x3:	// Complete list of 16-bit UUIDs 
					// Each 16-bit UUID is two little-endian bytes; a structure of length 3 yields
					// one UUID and leaves len at 1.
					while (len > 1 && offset + 1 < advertisedData.length) {
						int uuid16 = advertisedData[offset++] & 0xFF;
						uuid16 += ((advertisedData[offset++] & 0xFF) << 8);
						// 読み込んだサイズを引いていく
						len -= 2;
						// BLEのserviceUUIDは基本制定のフォーマット
						uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
					}
					break;
				default:
					// len counts the type byte already read, so only len - 1 data bytes are
					// skipped.
					offset += (len - 1);
					break;
			}
		}
		return uuids;
	}
}
