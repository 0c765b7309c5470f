/*
 * Holds a 16-byte identifier and turns it into decimal text or GUID-style hex text, and builds one
 * back from that hex. The hex form reverses the byte order within each of the first three groups.
 * The string constructor applies the same swap, so parsing toHexString output gives back the same
 * bytes.
 */
package co.talravio.DataVaultPasswordManager;

import java.util.Arrays;

public class ID
{
	
	private byte[] _value;
	/**
	 * An array of exactly 16 bytes is kept by reference. Shorter arrays are zero-padded and longer
	 * ones cut to 16 in a new array, and null is stored as null.
	 */
	public ID (byte[] value)
	{
		if (value!=null){
			if (value.length==16){
				_value=value;
			}else{
				_value=new byte[16];
				System.arraycopy(value, 0, _value, 0,value.length<16?value.length:16);
			}
		}else{
			_value=value;
		}
	}
	
	public ID (int index)
	{
		_value=new byte[16];
		// Only the low 8 bits of index are kept; for example, 258 gives a first byte of 2 followed
		// by fifteen zeros.
		_value[0]=(byte)index;
	}
	
	public byte[] getByteArray(){
		return _value;
	}
	
	/**
	 * Compares contents through their Arrays.toString text. As an overload taking an ID, it is not
	 * the method Object.equals callers reach.
	 */
	public boolean equals(ID oid){		
		return Arrays.toString(oid.getByteArray()).equals(Arrays.toString(_value));
	}
	
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<_value.length; i++) {
			buffer.append(_value[i]).append(',');
		}
		return buffer.toString();
	}
	
	public String toHexString(){
		byte [] bytes = new byte[16];
		bytes[3] = _value[0];
		bytes[2] = _value[1];
		bytes[1] = _value[2];
		bytes[0] = _value[3];
		bytes[5] = _value[4];
		bytes[4] = _value[5];
		bytes[7] = _value[6];
		bytes[6] = _value[7];
		for (int i=8; i<16; i++)
			bytes[i] = _value[i];
		StringBuffer buffer = new StringBuffer();
		buffer.append(Utils.bytesToHex(bytes,0,4));
		buffer.append('-');
		buffer.append(Utils.bytesToHex(bytes,4,2));
		buffer.append('-');
		buffer.append(Utils.bytesToHex(bytes,6,2));
		buffer.append('-');
		buffer.append(Utils.bytesToHex(bytes,8,2));
		buffer.append('-');
		buffer.append(Utils.bytesToHex(bytes,10,6));
		return buffer.toString();
	}
	
	/**
	 * Hyphens are removed first, so dashed and plain 32-digit hex both work; fewer than 16 decoded
	 * bytes throws while indexing.
	 */
	public ID (String value)
	{
		String hex=Utils.removeCharacter(value, '-');
		byte[] bytes= Utils.hexStringToByteArray(hex);
		_value=new byte[16];
		_value[0] = bytes[3];
		_value[1] = bytes[2];
		_value[2] = bytes[1];
		_value[3] = bytes[0];
		_value[4] = bytes[5];
		_value[5] = bytes[4];
		_value[6] = bytes[7];
		_value[7] = bytes[6];		
		for (int i=8; i<16; i++)
			_value[i] = bytes[i];
	}
}
