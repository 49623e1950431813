package com.talmeria.sdk.emvAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.talmeria.arqII.api.ArqEmvLib;
import android.talmeria.arqII.api.ArqService;

/**
 * Lets the user pick the account type and sends it back as EMV tag 5F57 codes it.
 */
public class EmvAcctypeSel {
	private static final String[] NAMES = { "默认", "储蓄账户", "支票账户", "信用账户" };
	private static final int[] TYPES = { 0x00, 0x10, 0x20, 0x30 };

	/**
	 * @param timeout the terminal's timeout for the choice, in seconds
	 */
	public EmvAcctypeSel(Context context, int timeout, ArqService arqService) {
		final ArqEmvLib arqEmvLib = new ArqEmvLib(context, arqService, null);
		new AlertDialog.Builder(context)
				.setTitle("选择账户类型 (" + timeout + "s)")
				.setCancelable(false)
				.setItems(NAMES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						arqEmvLib.respAcctypeSel(TYPES[which]);
					}
				}).show();
	}
}
