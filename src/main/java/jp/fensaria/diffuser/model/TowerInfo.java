/*
 * Holds which tower a setting applies to, starting at Both (code 0x00). The nested Type pairs #1,
 * #2, Both and None with display text and a numeric code.
 */
package jp.fensaria.diffuser.model;

import java.io.Serializable;

/**
 * TOWER 情報
 *
 */
public class TowerInfo implements Serializable {
	private Type _type;

	/**
	 * TOWER 種類
	 */
	public enum Type {
		Tower_Type_Both	( "両方", 0x00 ),
		Tower_Type_1	( "#1",   0x01 ),
		Tower_Type_2	( "#2",   0x02 ),
		Tower_Type_None	( "None",   0x03 );

		private final String text;
		private final int id;
		Type(String text, int id) { this.text = text; this.id = id; }

		public String getString() { return this.text; }
		public int getInt() { return this.id; }
		/**
		 * Looks up a Type by numeric code; any code outside 0x00..0x03 falls back to Both.
		 */
		public static Type getType( int id ){
			for( Type type : values() ){
				if( type.getInt() == id ) return type;
			}

			return Type.Tower_Type_Both;
		}
	}

	public TowerInfo(){
		this._type = Type.Tower_Type_Both;
	}

	public Type getType() {
		return _type;
	}

	public void setType( Type type ) {
		this._type = type;
	}

}
