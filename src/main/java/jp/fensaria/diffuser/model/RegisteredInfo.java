/*
 * Records one registered device: id, name, serial, admin and connectability flags, a check mark, a
 * change flag, a timer-match flag, a state code and an update time. The state and update-time
 * objects are created once and afterwards only written field by field, so references handed out by
 * their getters stay current. initial() clears the flags and the state while keeping id, name and
 * serial, and it clears the update time and timer-match flag only when asked. The serial can be
 * set as a number or packed from a string, and getShowString turns it back into text when no name
 * is set.
 */
package jp.fensaria.diffuser.model;

import java.io.Serializable;

import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.util.ByteConverter;
import jp.fensaria.diffuser.util.LogManager;

/**
 * 登録されたIGシリーズのデバイス情報
 */
public class RegisteredInfo implements Serializable {

    /**
     * Prefix for messages written to LogManager when the serial cannot be decoded.
     */
    private final String LOG_TAG = "RegisteredInfo :";
    /**
     * 番号
     */
    private int _id;

    /**
     * 名前
     */
    private String _name;

    /**
     * シリアル
     */
    private long _serial;

    /**
     * アドミンユーザー
     */
    private boolean _isAdmin;

    /**
     * Diffuserと接続できるか
     */
    private boolean _isCanConnect;

    /**
     * チェック
     */
    private boolean _isChecked;


    /**
     * タイマー一致
     */
    private boolean _isTimerMatch;

    /**
     * Diffuserの情報が変更されたか
     */
    private boolean _isChanged;

    /**
     * 稼働状況コード
     */
    private DiffuserStateInfo _diffuserStateInfo;

    /**
     * 更新日時
     */
    private DateTimeInfo _updateTimeInfo;

    /**
     * タイマー一致状態
     */
    public enum TimerMatchStatus
    {
        MisMatch,Match
    }

    /**
     * コンストラクタ
     */
    public RegisteredInfo() {
        _id = 0;
        _name = null;
        _serial = 0;
        _isAdmin = false;
        _isCanConnect = false;
        _isChecked = false;
        _isTimerMatch = false;
        _isChanged = false;
        _diffuserStateInfo = new DiffuserStateInfo();
        _updateTimeInfo = new DateTimeInfo();
        // Must come after _updateTimeInfo is created, since InitTime writes into it.
        InitTime();
    }

    /**
     * 全情報を初期化する
     * @param isClearUpdate 更新日時をクリアする場合にはtrue
     */
    public void initial(boolean isClearUpdate)
    {
        // Id, name and serial are left untouched by this reset.
        _isAdmin = false;
        _isCanConnect = false;
        _isChecked = false;
        _isChanged = false;
        _diffuserStateInfo.setState((byte)0x00);
        _diffuserStateInfo.setStateCode((short)0x0000);

        if (isClearUpdate)
        {
            // The timer-match flag is reset only on this path, inside InitTime.
            InitTime();
        }

    }

    /**
     * 内部用の時間初期化
     */
    private void InitTime()
    {
        // Clears the timer-match flag along with zeroing the six time fields.
        _isTimerMatch = false;
        _updateTimeInfo.setYear(0);
        _updateTimeInfo.setMonth(0);
        _updateTimeInfo.setDay(0);
        _updateTimeInfo.setHour(0);
        _updateTimeInfo.setMinute(0);
        _updateTimeInfo.setSecond(0);
    }

    /**
     * 自身へ設定状態をコピーする。
     */
    public void setState(RegisteredInfo temp)
    {
        // Copies only the admin, connectability and timer-match flags; name, serial, the check and
        // change flags, the state and the update time stay as they are.
        _isAdmin = temp.isAdmin();
        _isCanConnect = temp.isCanConnect();
        _isTimerMatch = temp.isUpdateMatch();
    }

    /**
     * 番号
     * @return
     */
    public int getId() { return _id; }


    /**
     * 番号
     * @param value
     */
    public void setId(int value)
    {
        _id = value;
    }

    /**
     * 名前
     * @return
     */
    public String getName() { return _name; }

    /**
     * 名前
     * @param value
     */
    public void setName(String value)
    {
        _name = value;
    }

    /**
     * シリアル
     * @return
     */
    public long getSerial() { return _serial; }

    /**
     * もし名前がない場合にはシリアルを出力する
     * @return
     */
    public String getShowString()
    {
        String name = _name;

        if(name == null)
        {
            // The serial is turned into bytes and decoded with the DataManager encoding; if that
            // throws, the error is logged and a fixed placeholder is returned.
            byte[] serial = ByteConverter.fromLong(_serial);
            try {
                name = new String(serial, DataManager.getInstance().getEncoding());
            }
            catch (Exception ex){
                LogManager.getInstance().write(LOG_TAG + ex.toString());
                name = "????????";
            }

        }



        return name;
    }

    /**
     * シリアル
     * @param value
     */
    public void setSerial(long value)
    {
        _serial = value;
    }

    /**
     * シリアルの文字列設定<br>
     * ※注意データフォーマットがuint64
     * @param value;
     */
    public void setSerialString(String value)
    {
        long serial = 0;
        // getBytes() uses the platform default charset, so a non-ASCII character may give several
        // bytes, and a null value throws NullPointerException here.
        byte[] serialByte = value.getBytes();

        for ( int cnt = 0; cnt < serialByte.length; cnt++)
        {
            // Masking with 0xFF keeps a negative byte from sign-extending into the upper bits.
            int temp = serialByte[cnt] & 0xFF;
            // Bytes are packed big-endian: "AB" gives 0x41, then (0x41 << 8) + 0x42 = 0x4142 =
            // 16706. With more than eight bytes the earliest ones are shifted out, and an empty
            // string gives 0.
            serial = ( serial << 8 ) + temp;
        }
        _serial = serial;
    }

    /**
     *　アドミン権限
     * @return
     */
    public boolean isAdmin() { return _isAdmin; }

    /**
     * アドミン権限
     * @param value
     */
    public void setIsAdmin(boolean value)
    {
        _isAdmin = value;
    }

    /**
     *　選択状態
     * @return
     */
    public boolean isCheck() { return _isChecked; }

    /**
     * 選択状態
     * @param value
     */
    public void setCheck(boolean value)
    {
        _isChecked = value;
    }

    /**
     * Diffuserと接続できるか
     * @return
     */
    public boolean isCanConnect() { return _isCanConnect; }

    /**
     * Diffuserと接続できるか
     * @param value
     */
    public void setConnect(boolean value)
    {
        _isCanConnect = value;
    }

    /**
     * Diffuserの情報が変更されたか
     * @return
     */
    public boolean isChanged() { return _isChanged; }

    /**
     * Diffuserの情報が変更されたか
     * @param value
     */
    public void setChanged(boolean value)
    {
        _isChanged = value;
    }

    /**
     *　タイマー情報が一致しているか
     * @return
     */
    public boolean isUpdateMatch() { return _isTimerMatch; }

    /**
     * タイマーの情報が一致しているか
     * @param value
     */
    public void setTimerMatch(boolean value)
    {
        _isTimerMatch = value;
    }

    /**
     * アップデート情報設定
     * @param info 更新情報
     */
    public void setUpdateInfo(DateTimeInfo info)
    {
        // A null info is ignored and the stored time is kept.
        if(info != null)
        {
            _updateTimeInfo.setYear(info.getYear());
            _updateTimeInfo.setMonth(info.getMonth());
            _updateTimeInfo.setDay(info.getDay());
            _updateTimeInfo.setHour(info.getHour());
            _updateTimeInfo.setMinute(info.getMinute());
            _updateTimeInfo.setSecond(info.getSecond());
        }
    }

    /**
     * アップデート情報
     * @return
     */
    public DateTimeInfo getUpdateInfo()
    {
        return _updateTimeInfo;
    }

    /**
     * 稼働状況コード
     * @return
     */
    public DiffuserStateInfo getDiffuserStateInfo() { return  _diffuserStateInfo; }

    /**
     * 稼働状況コード設定
     * @param info
     */
    public void setDiffuserStateInfo(DiffuserStateInfo info)
    {
        // Null is ignored; otherwise the state and code are copied into the existing object rather
        // than replacing it.
        if(info != null)
        {
            _diffuserStateInfo.setState(info.getState());
            _diffuserStateInfo.setStateCode(info.getStateCode());
        }
    }
}
