/*
 * Holds one cartridge tower's settings: an output level, a flush mode and a timer index. They
 * start at Off, Off and 0, and initial() restores those same values.
 */
package jp.fensaria.diffuser.model;

import java.io.Serializable;

public class DiffuserTower implements Serializable {

    /**
     * Output（High/Low）
     */
    private OutputInfo.Type _outputInfo;
    /**
     * Flush（High/Low）
     */
    private EngineFlushInfo.Type _engineFlushInfo;
    /**
     * Timer
     */
    private int _timerIndex;

    public DiffuserTower()
    {
        _outputInfo = OutputInfo.Type.Output_Type_Off;
        _engineFlushInfo = EngineFlushInfo.Type.Flush_Type_Off;
        _timerIndex = 0;
    }

    /**
     * Reset output, flush and timer
     */
    public void initial()
    {
        _outputInfo = OutputInfo.Type.Output_Type_Off;
        _engineFlushInfo = EngineFlushInfo.Type.Flush_Type_Off;
        _timerIndex = 0;
    }

    public OutputInfo.Type getOutput()
    {
        return  _outputInfo;
    }

    /**
     * Null is accepted and stored as is.
     */
    public void setOutput(OutputInfo.Type type)
    {
        _outputInfo = type;
    }

    public EngineFlushInfo.Type getFlush()
    {
        return  _engineFlushInfo;
    }

    public void setFlush(EngineFlushInfo.Type type)
    {
        _engineFlushInfo = type;
    }

    public int getTimerIndex()
    {
        return  _timerIndex;
    }

    /**
     * Stores any int without a range check; whether it points to an existing timer is left to
     * callers.
     */
    public void setTimerIndex(int index)
    {
        _timerIndex = index;
    }
}
