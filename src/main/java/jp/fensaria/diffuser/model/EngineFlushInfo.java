/*
 * Defines the two flush modes, each pairing a display text with a numeric id, and a holder for one
 * mode that starts at Flush_Type_Off.
 */
package jp.fensaria.diffuser.model;

public class EngineFlushInfo {

    public enum Type {
        Flush_Type_Off("通常", 0),
        Flush_Type_On("点滅", 1);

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

        /**
         * Scans the values for a matching id; any unknown id, e.g. 7, falls back to Flush_Type_Off
         * instead of failing.
         */
        public static Type getType(int index)
        {
            for (Type i : Type.values()) {
                if(i.getInt() == index)
                {
                    return i;
                }
            }
            return Flush_Type_Off;
        }
    }
    /**
     * Type
     */
    private Type _type;

    /**
     * Constructor
     */
    public EngineFlushInfo()
    {
        _type = Type.Flush_Type_Off;
    }

    public Type getType(){
        return  _type;
    }

    public void setType(Type type) {
        _type = type;
    }
}
