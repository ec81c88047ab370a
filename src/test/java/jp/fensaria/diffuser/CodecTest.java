/*
 * Checks the byte codecs in BleUtil and BleUuid in one test. Each section either builds model
 * objects, encodes them, decodes into fresh objects and compares, or decodes a hand-built array
 * and checks the fields. Truncated or zeroed inputs are also passed in to confirm that the readers
 * report failure by returning false or null. The sections share no state, except that the failing
 * info read reuses version2 and time2 after the successful one.
 */
package jp.fensaria.diffuser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.fensaria.diffuser.ble.BleUtil;
import jp.fensaria.diffuser.ble.BleUuid;
import jp.fensaria.diffuser.model.DateTimeInfo;
import jp.fensaria.diffuser.model.DiffuserInfo;
import jp.fensaria.diffuser.model.DiffuserStateInfo;
import jp.fensaria.diffuser.model.EngineOutputInfo;
import jp.fensaria.diffuser.model.LedStatusInfo;
import jp.fensaria.diffuser.model.OutputInfo;
import jp.fensaria.diffuser.model.RegisteredInfo;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.model.TimerStateInfo;
import jp.fensaria.diffuser.model.TowerInfo;
import jp.fensaria.diffuser.model.VersionInfo;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void byteCodecRoundTripsAndParsesAdvertisements() {
        // timers: two per characteristic
        TimerInfo a = new TimerInfo();
        // The second timer is a default TimerInfo, so the decoded b2 must match a fresh one.
        a.setTimerState(TimerStateInfo.Type.TimerState_Type_On);
        a.setTower(TowerInfo.Type.Tower_Type_2);
        a.setOutput(OutputInfo.Type.Output_Type_Low);
        a.setStartHour((byte) 22);
        a.setEndMinutes((byte) 45);
        a.setEnableDayOfWeek((byte) 0x41);
        byte[] timers = BleUtil.writeTimersByte(a, new TimerInfo());
        TimerInfo a2 = new TimerInfo();
        TimerInfo b2 = new TimerInfo();
        assertTrue(BleUtil.readTimersByte(timers, a2, b2));
        assertTrue(a.isMatch(a2));
        assertTrue(new TimerInfo().isMatch(b2));
        // The reader returns false once the buffer is cut or padded to 15 bytes.
        assertFalse(BleUtil.readTimersByte(Arrays.copyOf(timers, 15), a2, b2));

        // engine output: unsigned 16-bit seconds
        EngineOutputInfo engine = new EngineOutputInfo();
        engine.setLowOn(1);
        // 65535 is the largest unsigned 16-bit value; a signed read of the bytes FF FF would give
        // -1, so the round trip would fail.
        engine.setLowOff(65535);
        engine.setMiddleOn(3);
        engine.setMiddleOff(4);
        engine.setHighOn(5);
        engine.setHighOff(6);
        EngineOutputInfo engine2 = new EngineOutputInfo();
        assertTrue(BleUtil.readEngineOutputByte(BleUtil.writeEngineOutputByte(engine), engine2));
        assertTrue(engine.isMatch(engine2));

        // info: version and update time
        VersionInfo version = new VersionInfo();
        version.setMajor((short) 0x3031);
        version.setRevision((short) 7);
        DateTimeInfo time = new DateTimeInfo();
        time.setYear(2026);
        time.setMonth(12);
        time.setDay(17);
        time.setHour(23);
        time.setMinute(59);
        time.setSecond(58);
        VersionInfo version2 = new VersionInfo();
        DateTimeInfo time2 = new DateTimeInfo();
        // readInfo also fills a DiffuserStateInfo; a throwaway one is passed because only the
        // version and time are checked here.
        assertTrue(BleUtil.readInfo(BleUtil.writeInfoByte(version, time), new DiffuserStateInfo(), version2, time2));
        assertEquals(0x3031, version2.getMajor());
        assertEquals(7, version2.getRevision());
        assertEquals("2026/12/17 23:59:58", time2.getString());
        // Fifteen zero bytes are rejected with false.
        assertFalse(BleUtil.readInfo(new byte[15], new DiffuserStateInfo(), version2, time2));

        // date: the RTC value the app writes reads back as a date
        DateTimeInfo now = new DateTimeInfo();
        // writeRtcDateByte takes no argument, so its value follows the clock; only a lower bound
        // on the year and the 1 to 12 month range are checked.
        assertTrue(BleUtil.readDateByte(BleUtil.writeRtcDateByte(), now));
        assertTrue(now.getYear() >= 2024 && now.getMonth() >= 1 && now.getMonth() <= 12);

        // operation: both towers and the LED
        DiffuserInfo diffuser = new DiffuserInfo(2, 12);
        // The assertions tie byte 0 to tower 1's output (3 reads as High), byte 2 to tower 1's
        // timer index and byte 7 to the LED (1 reads as on).
        byte[] operation = {3, 1, 2, 4, 0, 0, 0, 1};
        assertTrue(BleUtil.readOperationByte(operation, diffuser));
        assertEquals(OutputInfo.Type.Output_Type_High, diffuser.getDiffuserTower(TowerInfo.Type.Tower_Type_1).getOutput());
        assertEquals(2, diffuser.getDiffuserTower(TowerInfo.Type.Tower_Type_1).getTimerIndex());
        assertEquals(LedStatusInfo.Type.LED_Type_ON, diffuser.getLedStatusInfo().getType());
        // Writing the model back reproduces the same eight bytes.
        assertArrayEquals(operation, BleUtil.writeOperationByte(diffuser));

        // advertisement UUID lists, 16- and 128-bit
        ByteBuffer ad = ByteBuffer.allocate(3 + 4 + 18).order(ByteOrder.LITTLE_ENDIAN);
        // Advertisement structures are a length byte that counts the type byte plus its data. Type
        // 0x01 carries flags, 0x03 a complete list of 16-bit UUIDs and 0x07 a complete list of
        // 128-bit UUIDs, giving 3 + 4 + 18 = 25 bytes.
        ad.put(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x02, 0x29, 17, 0x07});
        // The buffer is little-endian, as advertisement UUIDs are, so the least significant half
        // goes first and putLong reverses the bytes within each half.
        ad.putLong(BleUuid.DIFFUSER_SERVICE.getLeastSignificantBits()).putLong(BleUuid.DIFFUSER_SERVICE.getMostSignificantBits());
        // The bytes 0x02, 0x29 read little-endian give 0x2902, placed into the Bluetooth base
        // UUID.
        UUID shortUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        assertEquals(Arrays.asList(shortUuid, BleUuid.DIFFUSER_SERVICE), BleUuid.parseUuid(ad.array()));
        // Both parsers must return the same list, in advertisement order.
        assertEquals(Arrays.asList(shortUuid, BleUuid.DIFFUSER_SERVICE), new BleUtil().parseUUIDs(ad.array()));

        // manufacturer data: a 20-byte record with serial, state and update time
        ByteBuffer record = ByteBuffer.allocate(22);
        // The length 21 covers the 0xFF type byte, written as -1, and 20 data bytes; the buffer is
        // big-endian, ByteBuffer's default. The expected state string 01:01F4 is the byte 0x01 and
        // the short 0x01F4 in hex.
        record.put(new byte[] {21, -1, -1, -1, 0x01}).putShort((short) 0x01F4).putLong(0x4446303030303031L)
                .putShort((short) 2026).put(new byte[] {12, 17, 8, 30, 5});
        RegisteredInfo found = BleUtil.parseManufacturerData(record.array());
        assertEquals(0x4446303030303031L, found.getSerial());
        assertEquals("01:01F4", found.getDiffuserStateInfo().getString());
        assertEquals("2026/12/17 08:30:05", found.getUpdateInfo().getString());
        // Absolute index 7 follows the length, the type, two -1 bytes, the state byte and the
        // state short, so this zeroes the eight serial bytes; with a zero serial the parser
        // returns null.
        record.putLong(7, 0);
        assertNull(BleUtil.parseManufacturerData(record.array()));

        // timer characteristic index, engine output last
        assertEquals(0, BleUuid.getTimerIndex(BleUuid.TIMER_1_2_CHARACTERISTIC));
        assertEquals(2, BleUuid.getTimerIndex(BleUuid.TIMER_5_6_CHARACTERISTIC));
        assertEquals(3, BleUuid.getTimerIndex(BleUuid.ENGINE_OUTPUT_CHARACTERISTIC));
        assertEquals(-1, BleUuid.getTimerIndex(BleUuid.DATE_CHARACTERISTIC));
    }
}
