/*
 * Holds six second counts: an off and an on time for each of low, middle and high output, all zero
 * at construction. Each setter accepts values from 0 to 65535 and replaces anything outside that
 * range with the matching default from the integer resources, read through the DataManager
 * context. isMatch compares two sets field by field, and setInitial loads all six defaults.
 * isAllZero also loads the defaults when every value is zero, so a freshly built instance turns
 * into the defaults the first time isAllZero is called.
 */
package jp.fensaria.diffuser.model;

import android.content.Context;

import java.io.Serializable;

import jp.fensaria.diffuser.R;
import jp.fensaria.diffuser.data.DataManager;

public class EngineOutputInfo implements Serializable {

    private int _lowOff;
    private int _lowOn;

    private int _middleOff;
    private int _middleOn;

    private int _highOff;
    private int _highOn;

    /**
     * Inclusive bounds shared by all six setters; 65535 is the largest unsigned 16-bit value.
     */
    private final int OUTPUT_SEC_MAX = 65535;
    private final int OUTPUT_SEC_MIN = 0;

    public EngineOutputInfo()
    {
        // Zero in all six fields is the state that isAllZero replaces with the resource defaults.
        _lowOff = 0;
        _lowOn = 0;

        _middleOff = 0;
        _middleOn = 0;

        _highOff = 0;
        _highOn = 0;
    }

    public int getLowOff()
    {
        return  _lowOff;
    }

    /**
     * An out-of-range value is not clamped: setLowOff(70000) or setLowOff(-1) both store the
     * default_output_low_off resource value.
     */
    public void setLowOff(int value) {

        if(value >= OUTPUT_SEC_MIN && OUTPUT_SEC_MAX >= value)
        {
            _lowOff = value;
        }
        else
        {
           _lowOff =  DataManager.getInstance().getContext().getResources().getInteger(R.integer.default_output_low_off);
        }
    }

    public int getLowOn()
    {
        return  _lowOn;
    }

    public void setLowOn(int value)
    {
        if(value >= OUTPUT_SEC_MIN && OUTPUT_SEC_MAX >= value )
        {
            _lowOn = value;
        }
        else
        {
            _lowOn =  DataManager.getInstance().getContext().getResources().getInteger(R.integer.default_output_low_on);
        }
    }

    public int getMiddleOff()
    {
        return  _middleOff;
    }

    public void setMiddleOff(int value)
    {
        if(value >= OUTPUT_SEC_MIN && OUTPUT_SEC_MAX >= value)
        {
            _middleOff = value;
        }
        else
        {
            _middleOff =  DataManager.getInstance().getContext().getResources().getInteger(R.integer.default_output_middle_off);
        }
    }

    public int getMiddleOn()
    {
        return  _middleOn;
    }

    public void setMiddleOn(int value)
    {
        if(value >= OUTPUT_SEC_MIN && OUTPUT_SEC_MAX >= value)
        {
            _middleOn = value;
        }
        else
        {
            _middleOn =  DataManager.getInstance().getContext().getResources().getInteger(R.integer.default_output_middle_on);
        }
    }

    public int getHighOff()
    {
        return  _highOff;
    }


    public void setHighOff(int value) {

        if(value >= OUTPUT_SEC_MIN && OUTPUT_SEC_MAX >= value)
        {
            _highOff = value;
        }
        else
        {
            _highOff =  DataManager.getInstance().getContext().getResources().getInteger(R.integer.default_output_high_off);
        }
    }

    public int getHighOn()
    {
        return  _highOn;
    }


    public void setHighOn(int value) {

        if(value >= OUTPUT_SEC_MIN &&  OUTPUT_SEC_MAX >= value)
        {
            _highOn = value;
        }
        else
        {
            _highOn =  DataManager.getInstance().getContext().getResources().getInteger(R.integer.default_output_high_on);
        }

    }

    /**
     * True only when all six values are equal; a null info throws NullPointerException.
     */
    public boolean isMatch(EngineOutputInfo info)
    {
        boolean check = false;
        if (
                info.getHighOff() == _highOff
                        &&  info.getHighOn() == _highOn
                        &&  info.getMiddleOff() == _middleOff
                        &&  info.getMiddleOn() == _middleOn
                        &&  info.getLowOff() == _lowOff
                        &&  info.getLowOn() == _lowOn
                )
        {
            check = true;
        }

        return  check;
    }

    /**
     * Output value initializ.
     */
    public void setInitial()
    {
        // Resource values are stored directly, without the range check the setters apply.
        Context c = DataManager.getInstance().getContext();
        _highOn =  c.getResources().getInteger(R.integer.default_output_high_on);
        _highOff =  c.getResources().getInteger(R.integer.default_output_high_off);

        _middleOn =  c.getResources().getInteger(R.integer.default_output_middle_on);
        _middleOff =  c.getResources().getInteger(R.integer.default_output_middle_off);

        _lowOn =  c.getResources().getInteger(R.integer.default_output_low_on);
        _lowOff =  c.getResources().getInteger(R.integer.default_output_low_off);
    }

    /**
     * Not a pure query: a true result also calls setInitial, so right after it the getters return
     * the defaults rather than zero.
     */
    public boolean isAllZero()
    {
        boolean zero = false;
        if (_highOff == 0
            && _highOn == 0
            && _middleOff == 0
            && _middleOn == 0
            && _lowOff == 0
            && _lowOn == 0
        )
        {
            zero = true;
            setInitial();
        }

        return zero;
    }

}
