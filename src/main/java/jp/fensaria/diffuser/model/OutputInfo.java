/*
 * Defines five output levels from Off to Full, with numeric ids 0 to 4 and display texts. Levels
 * can be looked up by id or by text, and the class holds one level.
 */
package jp.fensaria.diffuser.model;

import java.io.Serializable;

public class OutputInfo implements Serializable {

    public enum Type {
        Output_Type_Off("Off", 0),
        Output_Type_Low("Low", 1),
        Output_Type_Medium("Medium", 2),
        Output_Type_High("High", 3),
        Output_Type_Full("Full", 4);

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
         * Unknown ids, e.g. 9 or -1, give Output_Type_Off.
         */
        public static Type getType(int index)
        {
            for (Type i : Type.values()) {
                if(i.getInt() == index)
                {
                    return i;
                }
            }
            return Output_Type_Off;
        }

        /**
         * Matching is exact and case-sensitive: "Low" gives Output_Type_Low, but "low" or null
         * gives Output_Type_Off.
         */
        public static Type getType(String title)
        {
            for (Type i : Type.values()) {
                if(i.getString().equals(title))
                {
                    return i;
                }
            }
            return Output_Type_Off;
        }
    }

    /**
     * タイプ
     */
    private Type _type;

    public OutputInfo()
    {
        // The holder starts at Full, although both lookups fall back to Off.
        _type =  Type.Output_Type_Full;
    }

    public Type getType(){
        return  _type;
    }

    public void setType(Type type)
    {
        _type =  type;
    }


}
