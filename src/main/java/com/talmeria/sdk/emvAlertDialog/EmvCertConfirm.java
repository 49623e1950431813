/*
 * Shows the certificate type and number from CertConfirmContent. It sends the user's confirm or
 * cancel to ArqEmvLib as yes or no, and the dialog closes only through a button.
 */
package com.talmeria.sdk.emvAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.talmeria.arqII.api.ArqEmvLib;
import android.talmeria.arqII.api.ArqService;
import android.talmeria.arqII.api.CertConfirmContent;

/**
 * Asks the user to check the cardholder's certificate against the card.
 */
public class EmvCertConfirm {
	/**
	 * Indexed by the type byte; the last entry also serves as the fallback for any type past the
	 * list.
	 */
	private static final String[] TYPES = { "身份证", "军官证", "护照", "入境证", "临时身份证", "其他" };

	public EmvCertConfirm(Context context, CertConfirmContent content, ArqService arqService) {
		final ArqEmvLib arqEmvLib = new ArqEmvLib(context, arqService, null);
		// Clamps the type into TYPES: 2 shows the third entry, while 9 or 200 shows the last, so
		// an unknown type cannot index past the array.
		int type = content.getType() < TYPES.length ? content.getType() : TYPES.length - 1;
		new AlertDialog.Builder(context)
				.setTitle("持卡人证件确认")
				.setMessage("证件类型: " + TYPES[type] + "\n证件号码: " + content.getNumber())
				.setCancelable(false)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						arqEmvLib.respCertConfirm(ArqEmvLib.ConfirmRes.CONFIRM_YES);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						arqEmvLib.respCertConfirm(ArqEmvLib.ConfirmRes.CONFIRM_NO);
					}
				}).show();
	}
}
