package com.valdario.android.sheadspreet;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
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

	@Implementation protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, mActivity).showDialog(id, args);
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
