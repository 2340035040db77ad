package com.mitemex.android.bibleis.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.mitemex.android.bibleis.R;

import java.util.ArrayList;

/**
 * Shows the app's alert, confirm and progress dialogs. Every dialog shown here is kept in a list
 * until it is dismissed, so hideAllDialogs() can close whatever is still open (for instance a
 * progress dialog once loading is done). Call from the UI thread with an Activity context.
 */
public class AlertDialogStatic {

	/** The dialogs shown through this class that have not been dismissed yet. */
	private static final ArrayList<Dialog> m_dialogs = new ArrayList<Dialog>();

	/** Default-preferences key prefix of the "don't show again" choice, followed by the dialog key. */
	private static final String DONT_SHOW_PREFIX = "dialog_dont_show_";

	/**
	 * One-button dialog; the button closes it.
	 */
	public static void showSimpleAlertDialog(Context context, String title, String message, String buttonText) {
		showSimpleAlertDialogWithCallback(context, title, message, buttonText, null);
	}

	/**
	 * One-button dialog; the button runs the listener and closes the dialog.
	 */
	public static void showSimpleAlertDialogWithCallback(Context context, String title, String message, String buttonText,
			DialogInterface.OnClickListener onButton) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(buttonText, onButton);
		show(builder.create());
	}

	/**
	 * Confirm dialog: the positive button runs the listener, the negative one only closes it.
	 */
	public static void showTwoButtonAlertDialogWithCallback(Context context, String title, String message, String positiveText,
			String negativeText, DialogInterface.OnClickListener onPositive) {
		showTwoButtonAlertDialogWithCallback(context, title, message, 0, positiveText, negativeText, onPositive, true);
	}

	/**
	 * Confirm dialog with an icon beside the title (0 for none).
	 */
	public static void showTwoButtonAlertDialogWithCallback(Context context, String title, String message, int iconResId,
			String positiveText, String negativeText, DialogInterface.OnClickListener onPositive) {
		showTwoButtonAlertDialogWithCallback(context, title, message, iconResId, positiveText, negativeText, onPositive, true);
	}

	/**
	 * Confirm dialog that can be closed with the back key only when cancelable is true.
	 */
	public static void showTwoButtonAlertDialogWithCallback(Context context, String title, String message, String positiveText,
			String negativeText, DialogInterface.OnClickListener onPositive, boolean cancelable) {
		showTwoButtonAlertDialogWithCallback(context, title, message, 0, positiveText, negativeText, onPositive, cancelable);
	}

	private static void showTwoButtonAlertDialogWithCallback(Context context, String title, String message, int iconResId,
			String positiveText, String negativeText, DialogInterface.OnClickListener onPositive, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (iconResId != 0) {
			builder.setIcon(iconResId);
		}
		builder.setPositiveButton(positiveText, onPositive);
		builder.setNegativeButton(negativeText, null);
		builder.setCancelable(cancelable);
		show(builder.create());
	}

	/**
	 * Indeterminate progress dialog. It stays until hideAllDialogs() closes it.
	 */
	public static void showProgressDialog(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		show(dialog);
	}

	/**
	 * Closes every dialog shown through this class that is still open.
	 */
	public static void hideAllDialogs() {
		ArrayList<Dialog> dialogs;
		synchronized (m_dialogs) {
			dialogs = new ArrayList<Dialog>(m_dialogs);
			m_dialogs.clear();
		}
		for (Dialog dialog : dialogs) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				// Its activity is already gone, and the dialog with it.
				e.printStackTrace();
			}
		}
	}

	/**
	 * One-button dialog with a "don't show this again" check box. The button runs onButton; when
	 * the box is ticked, checkIfDialogShouldShow answers false for dialogKey from then on.
	 */
	public static void showSimpleAlertDialogWithCheckbox(final Context context, int titleRes, int messageRes, int buttonTextRes,
			final Runnable onButton, final int dialogKey) {
		final CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.dont_show_again);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		checkBox.setPadding(checkBox.getPaddingLeft(), padding, padding, padding);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleRes);
		builder.setMessage(messageRes);
		builder.setView(checkBox);
		builder.setPositiveButton(buttonTextRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (checkBox.isChecked()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					prefs.edit().putBoolean(DONT_SHOW_PREFIX + dialogKey, true).commit();
				}
				onButton.run();
			}
		});
		show(builder.create());
	}

	/**
	 * False once the user ticked "don't show this again" in the dialog with this key. The title
	 * and message name the same dialog as the key does.
	 */
	public static boolean checkIfDialogShouldShow(Context context, int titleRes, int messageRes, int dialogKey) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return !prefs.getBoolean(DONT_SHOW_PREFIX + dialogKey, false);
	}

	/**
	 * Shows the dialog and keeps it in the list until it is dismissed.
	 */
	private static void show(final Dialog dialog) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				synchronized (m_dialogs) {
					m_dialogs.remove(dialog);
				}
			}
		});
		synchronized (m_dialogs) {
			m_dialogs.add(dialog);
		}
		dialog.show();
	}
}
