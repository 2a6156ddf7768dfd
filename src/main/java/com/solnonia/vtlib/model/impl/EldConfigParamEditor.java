/*
 * Gives a configuration parameter an editor row: a full-width LinearLayout with a bottom margin of
 * the default gap, into which a subclass's layout resource is inflated and whose label view then
 * shows the parameter's label.
 */
package com.solnonia.vtlib.model.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;

public abstract class EldConfigParamEditor extends LinearLayout {

	private EldConfigParam configParam;
	private int layoutResId;

	public EldConfigParamEditor(Context context, EldConfigParam configParam, int layoutResId) {
		super(context);
		this.configParam = configParam;
		// Must be assigned before initView runs below, since initView inflates this resource; that
		// layout must contain a TextView with id tvLabel or bindLabel fails.
		this.layoutResId = layoutResId;
		LayoutParams layoutParams = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT
		);
		layoutParams.setMargins(0, 0, 0, (int) context.getResources().getDimension(AppResources.Dimens.default_gap));
		setLayoutParams(layoutParams);
		initView();
	}

	public EldConfigParam getEldConfigParam() {
		return configParam;
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(layoutResId, this);
		bindLabel();
	}

	protected void bindLabel() {
		((TextView) findViewById(AppResources.ViewIds.tvLabel)).setText(configParam.getLabel());
	}

	/**
	 * Defaults that subclasses may override: every editor is shown, and setValue ignores its
	 * argument.
	 */
	public boolean shouldShow() {
		return true;
	}

	public void setValue(String value) {
	}

}
