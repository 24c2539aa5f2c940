package com.valdario.android.sheadspreet;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity calls onPrepareDialog only when it first creates a managed dialog;
 * Android's own Activity (run here) prepares it again at every showDialog, as the app's screens need.
 * Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject Activity mActivity;
	private Integer mLastShownDialogId = null;

	@Implementation protected boolean showDialog(int id, Bundle args) {
		mLastShownDialogId = id;
		return reflector(Real.class, mActivity).showDialog(id, args);
	}

	@Override public Integer getLastShownDialogId() {
		return mLastShownDialogId;
	}

	/** The managed dialog that Android's Activity keeps for the id, or null. */
	@Override public Dialog getDialogById(int id) {
		SparseArray<?> dialogs = ReflectionHelpers.getField(mActivity, "mManagedDialogs");
		Object managed = dialogs == null ? null : dialogs.get(id);
		return managed == null ? null : (Dialog) ReflectionHelpers.getField(managed, "mDialog");
	}

	@Implementation protected void dismissDialog(int id) {
		reflector(Real.class, mActivity).dismissDialog(id);
	}

	@Implementation protected void removeDialog(int id) {
		reflector(Real.class, mActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real {
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void dismissDialog(int id);
		@Direct void removeDialog(int id);
	}
}
