/*
 * Holds a timer's on/off state, which starts as OFF. The nested Type pairs each state with display
 * text and a numeric code.
 */
package jp.fensaria.diffuser.model;

import java.io.Serializable;

/**
 * タイマーの状態
 *
 */
public class TimerStateInfo  implements Serializable {
	private Type _type;

	/**
	 * タイマー状態種類
	 */
	public enum Type {
		TimerState_Type_Off	( "OFF", 0x00 ),
		TimerState_Type_On	( "ON", 0x01 );

		private final String text;
		private final int id;
		Type(String text, int id) { this.text = text; this.id = id; }

		public String getString() { return this.text; }
		public int getInt() { return this.id; }
		/**
		 * Looks up a Type by numeric code; any code other than 0x00 or 0x01 falls back to OFF.
		 */
		public static Type getType( int id ){
			for( Type type : values() ){
				if( type.getInt() == id ) return type;
			}

			return Type.TimerState_Type_Off;
		}
	}

	public TimerStateInfo(){
		this._type = Type.TimerState_Type_Off;
	}

	public Type getType() {
		return _type;
	}

	public void setType( Type type ) {
		this._type = type;
	}

}
