/*
 * Holds the app's own settings record: a device UUID, a serial, a display name, two cartridge
 * names, an update time and an engine output set. The update time object is created once in the
 * constructor and is afterwards only overwritten field by field. The engine output object is
 * replaced whole by its setter. The constructor does not fill the UUID or the cartridge names;
 * createUuid and createCartridgeName do, and the latter reads string resources through the
 * DataManager context.
 */
package jp.fensaria.diffuser.model;

import java.util.UUID;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.data.DataManager;

public class AppInfo {

    private String _deviceUuid;
    private long _serial;
    private String _name;
    private String _nameCartridge1;
    private String _nameCartridge2;
    private DateTimeInfo _updateTime;

    private EngineOutputInfo _engineOutputInfo;

    public AppInfo()
    {
        // Created once here; setUpdateTime copies into it, so a reference taken from getUpdateTime
        // keeps showing later updates.
        _updateTime = new DateTimeInfo();
        _engineOutputInfo = new EngineOutputInfo();
    }

    public String getUuid() { return _deviceUuid; }

    public void setUuid(String value) { _deviceUuid = value; }

    /**
     * UUID value create
     */
    public void createUuid()
    {
        // Each call makes a new random UUID and overwrites any previous value, including one set
        // through setUuid.
        UUID uuid = UUID.randomUUID();
        _deviceUuid = uuid.toString();
    }


    /**
     * Cartridge 1 and 2 name create
     */
    public void createCartridgeName()
    {
        // Needs DataManager to already hold a Context, since both names come from its string
        // resources.
        _nameCartridge1 = DataManager.getInstance().getContext().getString(R.string.string_not_setting_cartridge_name_1);
        _nameCartridge2 = DataManager.getInstance().getContext().getString(R.string.string_not_setting_cartridge_name_2);
    }

    /**
     * Serial
     * @return
     */
    public long getSerial()
    {
        return  _serial;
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
     * Device name
     * @return
     */
    public String getName() { return _name; }

    /**
     * Diffuser名
     * @param value
     */
    public void setName(String value) { _name =  value; }

    /**
     * Cartridge 1 name
     * @return
     */
    public String getNameCartridge1() { return _nameCartridge1; }

    /**
     * Cartridge 1 name
     * @param value
     */
    public void setNameCartridge1(String value) { _nameCartridge1 =  value; }

    /**
     * Cartridge 2 name
     * @return
     */
    public String getNameCartridge2() { return _nameCartridge2; }

    /**
     * Cartridge 2 name
     * @param value
     */
    public void setNameCartridge2(String value) { _nameCartridge2 =  value; }

    /**
     * Update local time
     * @return
     */
    public DateTimeInfo getUpdateTime() { return _updateTime; }

    /**
     * Update local time
     * @param info
     */
    public void setUpdateTime(DateTimeInfo info) {
        // Copies the six fields instead of keeping info, so the owned instance stays the same; a
        // null info throws NullPointerException.
        _updateTime.setYear(info.getYear());
        _updateTime.setMonth(info.getMonth());
        _updateTime.setDay(info.getDay());
        _updateTime.setHour(info.getHour());
        _updateTime.setMinute(info.getMinute());
        _updateTime.setSecond(info.getSecond());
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
        // Stores the caller's object itself, so later changes made through that reference show up
        // here.
        _engineOutputInfo = info;
    }
}
