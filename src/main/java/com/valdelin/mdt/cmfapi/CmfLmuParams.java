/*
 * Sends an ordered set of LMU config params over a Parcel, capping how many are written so their
 * estimated size stays within one package limit.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TreeSet;

public class CmfLmuParams implements Parcelable {
	private TreeSet<CmfLmuConfigParam> paramSet;
	private static final int LMU_MSG_PARAMS_HEADER_SIZE = 5;
	private static final int LMU_MSG_MAX_PACKAGE_SIZE = 1450;

	public CmfLmuParams() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Parcel tmpTarget = Parcel.obtain();
		int itemCount = 0;
		int totalParamsSize = 0; 

		// The set iterates in compareTo order (id, then unsigned index), so the lowest-ordered
		// params are kept once the cap is hit. Each param counts its data length plus 5; ten
		// 200-byte params total 1435 after seven and 1640 on the eighth, so seven are written.
		for (CmfLmuConfigParam configParam : paramSet) { 
			totalParamsSize += ((configParam.getData() == null ? 0 : configParam.getData().length) + LMU_MSG_PARAMS_HEADER_SIZE); //add up params sizes (include data and header) 
			if(totalParamsSize > LMU_MSG_MAX_PACKAGE_SIZE) { //if over max size then break
				break;
			}
			tmpTarget.writeParcelable(configParam, 0);
			++itemCount;
		}
		// Params go to a scratch Parcel first because the count must come before them and is known
		// only after the loop.
		dest.writeInt(itemCount);
		dest.appendFrom(tmpTarget, 0, tmpTarget.dataSize());
		tmpTarget.recycle();
	}

	protected CmfLmuParams(Parcel in) {
		int count = in.readInt();
		paramSet = new TreeSet<CmfLmuConfigParam>();
		ClassLoader classLoader = CmfLmuConfigParam.class.getClassLoader();
		// Reads back exactly the written count; duplicate id and index pairs collapse in the
		// TreeSet.
		for (int i = 0; i < count; i++) {
			paramSet.add((CmfLmuConfigParam) in.readParcelable(classLoader)); 
		}
	}

	public TreeSet<CmfLmuConfigParam> getParamSet() {
		return paramSet;
	}

	public void setParamSet(TreeSet<CmfLmuConfigParam> paramSet) {
		this.paramSet = paramSet;
	}

	public static final Creator<CmfLmuParams> CREATOR = new Creator<CmfLmuParams>() {
		@Override
		public CmfLmuParams createFromParcel(Parcel in) {
			return new CmfLmuParams(in);
		}

		@Override
		public CmfLmuParams[] newArray(int size) {
			return new CmfLmuParams[size];
		}
	};
}
