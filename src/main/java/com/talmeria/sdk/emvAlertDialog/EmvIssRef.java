/*
 * Shows the referral PAN and sends approve as yes or decline as no through respIssRef. The dialog
 * can't be cancelled, so only a button press answers the terminal.
 */
package com.talmeria.sdk.emvAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.talmeria.arqII.api.ArqEmvLib;
import android.talmeria.arqII.api.ArqService;
import android.talmeria.arqII.api.IssRefContent;

/**
 * Issuer referral: the user calls the issuer about the card, then approves or declines.
 */
public class EmvIssRef {

	public EmvIssRef(Context context, IssRefContent content, ArqService arqService) {
		// One ArqEmvLib instance is shared by both listeners through this final local.
		final ArqEmvLib arqEmvLib = new ArqEmvLib(context, arqService, null);
		new AlertDialog.Builder(context)
				.setTitle("发卡行参考")
				.setMessage("请联系发卡行\n卡号: " + content.getPan())
				.setCancelable(false)
				.setPositiveButton("批准", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						arqEmvLib.respIssRef(ArqEmvLib.ConfirmRes.CONFIRM_YES);
					}
				})
				.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						arqEmvLib.respIssRef(ArqEmvLib.ConfirmRes.CONFIRM_NO);
					}
				}).show();
	}
}
