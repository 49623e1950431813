/*
 * Shows the DialogContent text in a dialog the back key can't dismiss. It answers the confirm
 * request through ArqEmvLib: OK sends yes, and cancel sends no.
 */
package com.talmeria.sdk.emvAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.talmeria.arqII.api.ArqEmvLib;
import android.talmeria.arqII.api.ArqService;
import android.talmeria.arqII.api.DialogContent;

/**
 * Asks the user to confirm the terminal's question and sends the answer back.
 */
public class EmvAffirmDialog {

	public EmvAffirmDialog(Context context, DialogContent content, ArqService arqService) {
		// One ArqEmvLib is made here and shared by both button listeners through this final local.
		final ArqEmvLib arqEmvLib = new ArqEmvLib(context, arqService, null);
		// With setCancelable(false), only a button press sends a response.
		new AlertDialog.Builder(context)
				.setTitle("确认")
				.setMessage(content.getText())
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						arqEmvLib.respConfirmDialog(ArqEmvLib.ConfirmRes.CONFIRM_YES);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						arqEmvLib.respConfirmDialog(ArqEmvLib.ConfirmRes.CONFIRM_NO);
					}
				}).show();
	}
}
