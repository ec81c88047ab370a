package jp.fensaria.diffuser.model;

import java.io.Serializable;

/**
 * Diffuser state information
 */
public class DiffuserStateInfo implements Serializable {

    /**
     * State
     */
    private byte _state;
    /**
     * Code
     */
    private short _stateCode;
    /**
     * Constructor
     */
    public DiffuserStateInfo()
    {
        // State and code start at zero, which getString shows as "00:0000".
        _state = 0x00;
        _stateCode = 0x0000;
    }

    /**
     * Reset state and code
     */
    public void initial()
    {
        _state = 0x00;
        _stateCode = 0x0000;
    }

    /**
     * Current information string
     * @return Current information string
     */
    public String getString() { return String.format("%02X",_state) + ":" + String.format("%04X", _stateCode); }

    /**
     * State
     * @return
     */
    public byte getState() { return _state; }

    /**
     * State
     * @param value
     */
    public void setState(byte value)
    {
        // getString prints the state as two hex digits and the code as four. Negative values print
        // unsigned; for example, (byte)0xFF and (short)0x01F4 give "FF:01F4".
        _state = value;
    }

    /**
     * Code
     * @return
     */
    public short getStateCode() { return _stateCode; }

    /**
     * Code
     * @param value
     */
    public void setStateCode(short value)
    {
        _stateCode = value;
    }



}
