/*
 * Holds a three-part version (major, minor, revision) as shorts that start at zero and can be
 * reset with initial. getVersionString turns each part into text by reading its two bytes as
 * characters in DataManager's encoding and joins the three parts with dots.
 */
package jp.fensaria.diffuser.model;

import java.io.Serializable;
import java.nio.ByteBuffer;

import jp.fensaria.diffuser.data.DataManager;

public class VersionInfo implements Serializable {
	// バージョン、major, minor, revision;

	private short _major;
	private short _minor;
	private short _revision;

	public VersionInfo(){
		initial();
	}

	public void initial() {
		this._major = 0;
		this._minor = 0;
		this._revision = 0;
	}

	public short getMajor() {
		return _major;
	}

	public void setMajor( short version) {
		this._major = version;
	}

	public short getMinor() {
		return _minor;
	}

	public void setMinor( short version) {
		this._minor = version;
	}

	public short getRevision() {
		return _revision;
	}

	public void setRevision( short version) {
		this._revision = version;
	}

	public String getVersionString() {
		String version = "";

		// Each short is written big-endian into two bytes and decoded as text, not printed as a
		// number; in an ASCII-compatible encoding, 0x3031 would give "01". If decoding throws,
		// only that part becomes "??", giving for example "??.??.??" when every part fails.
		ByteBuffer bb = ByteBuffer.allocate(2);

		bb.putShort(this._major);
		byte[] byteValue = bb.array();
		try {
			version = (new String(byteValue, DataManager.getInstance().getEncoding())) + '.';
		} catch (Exception e){
			version = "??" + '.';
		}

		bb = ByteBuffer.allocate(2);
		bb.putShort(this._minor);
		byteValue = bb.array();

		try {
			version += (new String(byteValue, DataManager.getInstance().getEncoding())) + '.';
		} catch (Exception e){
			version += "??" + '.';
		}

		bb = ByteBuffer.allocate(2);
		bb.putShort(this._revision);
		byteValue = bb.array();

		try {
			version += new String(byteValue, DataManager.getInstance().getEncoding());
		} catch (Exception e){
			version += "??";
		}

		return version;
	}

}
