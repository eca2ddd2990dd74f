/*
 * Callbacks for a dialog's result values, a ZME_Error, a ZME_DialogError or a cancel.
 */
package com.android.zing;

import android.os.Bundle;

import com.android.zing.dialog.ZME_DialogError;

public interface ZME_DialogListener {

	public void onComplete(Bundle values);

	public void onZmeError(ZME_Error e);

	public void onError(ZME_DialogError e);

	public void onCancel();
}
