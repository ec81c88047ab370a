package jp.fensaria.diffuser.model;

import java.io.Serializable;
import java.util.ArrayList;

import jp.fensaria.diffuser.data.DataManager;
import jp.fensaria.diffuser.util.ByteConverter;

/**
 * Informatio of Device
 */
public class DiffuserInfo implements Serializable {
    /**
     * Device name
     */
    private String _name;
    /**
     * Serial
     */
    private long _serial;
    /**
     * Version information
     */
    private VersionInfo _versionInfo;
    /**
     * Diffuser condition
     */
    private DiffuserStateInfo _diffuserStateInfo;
    /**
     * Current date&time
     */
    private DateTimeInfo _dateTime;
    /**
     * Updated date&time
     */
    private DateTimeInfo _updateTime;
    /**
     * Engine output
     */
    private EngineOutputInfo _engineOutputInfo;
    /**
     * Connect condition
     */
    private boolean _connectStatus;
    /**
     * LED status
     */
    private LedStatusInfo _ledStatusInfo;

    /**
     * Cartridge information (upper and lower)
     */
    private ArrayList<DiffuserTower> _arrayDiffuserTower;

    /**
     * Timer information
     */
    private ArrayList<TimerInfo> _arrayTimerInfo;


    /**
     * Constructor
     * @param towerCnt Cartridge number
     * @param timerCnt Timer number
     */
    public DiffuserInfo(int towerCnt, int timerCnt) {
        // towerCnt must be at least 2 for getDiffuserTower to work. Each list starts with fresh
        // default entries; for example, (2, 4) gives two towers with output Off and four default
        // timers.
        _name = null;
        _serial = 0;
        _versionInfo = new VersionInfo();
        _diffuserStateInfo = new DiffuserStateInfo();
        _dateTime = new DateTimeInfo();
        _updateTime = new DateTimeInfo();
        _engineOutputInfo = new EngineOutputInfo();
        _connectStatus = false;
        _ledStatusInfo = new LedStatusInfo();
        _arrayDiffuserTower = new ArrayList<DiffuserTower>();

        // Cartridge
        for (int cnt = 0; cnt < towerCnt; cnt++)
        {
            DiffuserTower info = new DiffuserTower();
            _arrayDiffuserTower.add(info);
        }

        // Timer
        _arrayTimerInfo = new ArrayList<TimerInfo>();

        for (int cnt = 0; cnt < timerCnt; cnt++)
        {
            TimerInfo info = new TimerInfo();
            _arrayTimerInfo.add(info);
        }
    }

    /**
     * When serial value exists it is diffuser registered.
     * @return
     */
    public boolean selected()
    {
        // Serial 0 means no diffuser is registered. Any other value, including a negative one,
        // counts as registered.
        return _serial == 0 ? false:true;
    }

    /**
     * If connected return true
     * @return If connected return true
     */
    public boolean getConnectStatus() { return _connectStatus; }

    /**
     * Device connect information
     * @param status
     */
    public void setConnectStatus(boolean status)
    {
        _connectStatus = status;
    }

    /**
     * Device name
     * @return Device name
     */
    public String getName() { return _name; }

    /**
     * Device name
     * @param value
     */
    public void setName(String value) { _name = value; }

    /**
     * Serial
     * @return
     */
    public long getSerial()
    {
        return _serial;
    }

    /**
     * Serial
     * @param value
     */
    public void setSerial(long value)
    {
        _serial = value;
    }

    /**
     * If there is no device name it returns serial value.
     * @return
     */
    public String getShowString()
    {
        String name;
        // Only null falls back to the serial. An empty name is returned as it is.
        if(_name == null)
        {
            name = getSerialString();
        }
        else {
            name = _name;
        }
        return name;
    }

    /**
     * Serial string
     * @return
     */
    public String getSerialString()
    {
        byte[] serial = ByteConverter.fromLong(_serial);
        // This placeholder is returned when the conversion throws, and the exception is dropped
        // without a log.
        String result = "????????";
        try {
            result = new String(serial, DataManager.getInstance().getEncoding());
        }
        catch (Exception ex){
        }
        return  result;
    }

    /**
     * Version information
     * @return
     */
    public VersionInfo getVersionInfo(){ return _versionInfo; }

    /**
     * Version information
     * @param info
     */
    public void setVersionInfo(VersionInfo info) { _versionInfo = info; }

    /**
     * Diffuser date and time
     * @return
     */
    public DateTimeInfo getDateTime(){ return _dateTime; }

    /**
     * Diffuser date and time
     * @param info
     */
    public void setDateTime(DateTimeInfo info) { _dateTime = info; }

    /**
     * Update value local time
     * @return
     */
    public DateTimeInfo getUpdateTime() { return _updateTime; }

    /**
     * Update value local time
     * @param info
     */
    public void setUpdateTime(DateTimeInfo info) {
        // Copies field by field into the existing object, so references from getUpdateTime stay
        // current. A null info throws.
        _updateTime.setYear(info.getYear());
        _updateTime.setMonth(info.getMonth());
        _updateTime.setDay(info.getDay());
        _updateTime.setHour(info.getHour());
        _updateTime.setMinute(info.getMinute());
        _updateTime.setSecond(info.getSecond());
    }

    /**
     * Diffuser condition and code
     * @return
     */
    public DiffuserStateInfo getDiffuserStateInfo() { return _diffuserStateInfo; }

    /**
     * Diffuser condition and code
     * @param info
     */
    public void setDiffuserStateInfo(DiffuserStateInfo info)
    {
        // Copies into the existing state object instead of replacing it. A null info throws.
        _diffuserStateInfo.setState(info.getState());
        _diffuserStateInfo.setStateCode(info.getStateCode());
    }

    /**
     * Timer information
     * @return
     */
    public ArrayList<TimerInfo> getTimerInfos() { return _arrayTimerInfo; }

    /**
     * Timer information
     * @param infos
     */
    public void setTimerInfos(ArrayList<TimerInfo> infos)
    {
        if(infos != null)
        {
            // Shallow copy: the list is owned here, but the TimerInfo elements are shared with the
            // caller. Null leaves the current list unchanged.
            _arrayTimerInfo = new ArrayList<TimerInfo>(infos);
        }

    }

    /**
     * Timer information. If specified Index does not exist, null is returned.
     * @param index
     * @return
     */
    public TimerInfo getTimerInfo(int index)
    {
        TimerInfo result = null;
        // Only indexes at or past the size are filtered out. A negative index reaches
        // ArrayList.get and throws.
        if(index < _arrayTimerInfo.size())
        {
            result = _arrayTimerInfo.get(index);

        }
        return  result;
    }

    /**
     * Timer information. If specified Index does not exist nothing happens.
     * @param index
     * @param infoSet
     */
    public void setTimerInfo(int index, TimerInfo infoSet)
    {
        // Same bound rule as getTimerInfo. infoSet is stored as given, including null.
        if(index < _arrayTimerInfo.size())
        {
            _arrayTimerInfo.set(index, infoSet);
        }
    }

    /**
     * Cartridge information
     * @param type Cartridge category, can be specified the high and low value
     * @return
     */
    public DiffuserTower getDiffuserTower(TowerInfo.Type type)
    {
        DiffuserTower result;

        // Tower_Type_1 maps to index 0, and every other type maps to index 1.
        if (type == TowerInfo.Type.Tower_Type_1)
        {
            result =  _arrayDiffuserTower.get(0);
        }
        else
        {
            result =  _arrayDiffuserTower.get(1);
        }
        return result;
    }


    /**
     * Engine output
     * @return
     */
    public EngineOutputInfo getEngineOutputInfo() { return _engineOutputInfo; }

    /**
     * Engine output
     * @param info
     */
    public void setEngineOutputInfo(EngineOutputInfo info)
    {
        // Keeps the caller's object, so later changes through that reference show here.
        _engineOutputInfo = info;
    }

    /**
     * LED status
     * @return
     */
    public LedStatusInfo getLedStatusInfo() { return _ledStatusInfo; }

    /**
     * LED status
     * @param info
     */
    public void setLedStatusInfo(LedStatusInfo info) { _ledStatusInfo = info; }

}
