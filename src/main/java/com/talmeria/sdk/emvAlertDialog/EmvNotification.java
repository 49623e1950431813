/*
 * Shows the DialogContent text with a single OK button, whose press calls respPromptDialog. The
 * dialog can't be cancelled, so the acknowledgement is sent only from that button.
 */
package com.talmeria.sdk.emvAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.talmeria.arqII.api.ArqEmvLib;
import android.talmeria.arqII.api.ArqService;
import android.talmeria.arqII.api.DialogContent;

/**
 * Shows the terminal's prompt; OK acknowledges it to the terminal.
 */
public class EmvNotification {

	public EmvNotification(Context context, DialogContent content, ArqService arqService) {
		final ArqEmvLib arqEmvLib = new ArqEmvLib(context, arqService, null);
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage(content.getText())
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Takes no argument, because the prompt needs only acknowledging, not an
						// answer.
						arqEmvLib.respPromptDialog();
					}
				}).show();
	}
}
