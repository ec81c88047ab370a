/*
 * Defines the LED off and on states, each with a display text and a numeric id, and holds one of
 * them.
 */
package jp.fensaria.diffuser.model;

import java.io.Serializable;

/**
 * LED点灯情报
 */
public class LedStatusInfo implements Serializable {


    public enum  Type {
        LED_Type_OFF("消灯", 0),
        LED_Type_ON("点灯", 1);

        private final String text;
        private final int  id;

        private Type(String text, int id) {
            this.text = text;
            this.id = id;
        }

        public String getString() {
            return text;
        }

        public int getInt() {
            return id;
        }

        public static Type getType(int index)
        {
            for (Type i : Type.values()) {
                if(i.getInt() == index)
                {
                    return i;
                }
            }
            // Unknown ids fall back to LED_Type_ON, e.g. getType(2) returns LED_Type_ON.
            return LED_Type_ON;
        }
    }

    private Type _type;

    public LedStatusInfo()
    {
        // A new instance starts on, whereas initial() switches it off, so the two reset paths give
        // different states.
        _type = Type.LED_Type_ON;
    }

    /**
     * 设为消灯
     */
    public void initial()
    {
        _type = Type.LED_Type_OFF;
    }

    public Type getType(){
        return  _type;
    }

    public void setType(Type type) {
        _type = type;
    }

}
