/*
 * Model for a named account with flags marking it as the primary account or a background account;
 * the flags can be changed after construction.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.model.IVtAccount;

public class VtAccount extends Model implements IVtAccount {

	private String accountName;
	private boolean isPrimary;
	private boolean isBackgroundAccount;

	/**
	 * isBackgroundAccount is not set here, so it starts as false until setBackgroundAccount is
	 * called.
	 */
	public VtAccount(String accountName, boolean isPrimary) {
		this.accountName = accountName;
		this.isPrimary = isPrimary;
	}

	@Override
	public String getAccountName() {
		return accountName;
	}

	@Override
	public boolean isPrimary() {
		return isPrimary;
	}

	@Override
	public void setPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary;
	}

	@Override
	public boolean isBackgroundAccount() {
		return isBackgroundAccount;
	}

	@Override
	public void setBackgroundAccount(boolean isBackgroundAccount) {
		this.isBackgroundAccount = isBackgroundAccount;
	}

}
