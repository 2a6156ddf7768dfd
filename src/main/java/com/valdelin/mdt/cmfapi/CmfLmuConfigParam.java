/*
 * Holds one LMU configuration parameter (an int id, a byte index and a raw byte payload) and
 * carries it between Android processes as a Parcelable. Identity is the id and index pair alone:
 * equals, hashCode and compareTo ignore the data, so a sorted set keeps one entry per pair.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

public class CmfLmuConfigParam implements Parcelable, Comparable<CmfLmuConfigParam> {
    /**
     * Masks a byte to 0..255 so the index prints and sorts as unsigned.
     */
    private static final int BYTE_MASK = 0xff;
	private int id;
	private byte index;
	private byte data[];

	public CmfLmuConfigParam() {}
	
	public void setID(int id){
		this.id = id;
	}
	
	public void setIndex(byte index){
		this.index = index;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public int getId(){
		return id;
	}
	
	public byte getIndex(){
		return index;
	}
	
	public byte[] getData(){
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeByte(index);
		dest.writeByteArray(data);
	}

	protected CmfLmuConfigParam(Parcel in) {
		id = in.readInt();
		index = in.readByte();
		data = in.createByteArray();
	}
	
	@Override
	public String toString(){
		return "Id " + id + ", index " + (index & BYTE_MASK);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(!(obj instanceof CmfLmuConfigParam)) { //handles null as well
			return false;
		}
		CmfLmuConfigParam other = (CmfLmuConfigParam) obj;
		if(this.id != other.id) {
			return false;
		}
		if(this.index != other.index){
			return false;
		}		
		return true;
	}
	
	@Override
	public int compareTo(CmfLmuConfigParam other) {
		int intRet = this.id - other.id;
		if (intRet != 0) {//If Id are different order is by Id
			return intRet;
		} else {//If Id are the same order is by index
			// The index is compared as unsigned. With equal ids, index (byte)0x80 becomes 128 and
			// sorts after 0x7F (127), where a signed compare would put it first.
			return (this.index & BYTE_MASK) - (other.index & BYTE_MASK);
		}
	}

	public static final Creator<CmfLmuConfigParam> CREATOR = new Creator<CmfLmuConfigParam>() {
		@Override
		public CmfLmuConfigParam createFromParcel(Parcel in) {
			return new CmfLmuConfigParam(in);
		}

		@Override
		public CmfLmuConfigParam[] newArray(int size) {
			return new CmfLmuConfigParam[size];
		}
	};

}
