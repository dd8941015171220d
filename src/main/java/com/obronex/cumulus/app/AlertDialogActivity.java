/*
 * Shows one AlertDialog whose title and message come from string resource ids in the launching
 * intent, and finishes the activity as soon as that dialog is dismissed, so the activity lasts
 * exactly as long as the dialog.
 */
package com.obronex.cumulus.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogActivity extends Activity implements DialogInterface.OnDismissListener {

	private void applyExtrasToDialog(AlertDialog.Builder dialogBuilder) {

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			return;
		}

		// Bundle.getInt returns 0 for a missing key, so 0 is read as "not supplied" and the
		// builder gets no title or message for it.
		int titleRes = extras.getInt("AlertDialogActivity.TITLE_RES");
		if (titleRes != 0) {
			dialogBuilder.setTitle(titleRes);
		}

		int messageRes = extras.getInt("AlertDialogActivity.MESSAGE_RES");
		if (messageRes != 0) {
			dialogBuilder.setMessage(messageRes);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		applyExtrasToDialog(dialogBuilder);

		Dialog dialog = dialogBuilder.create();
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		finish();
	}
}
