/*
 * Lists the CandidateList names and returns the user's pick to ArqEmvLib as its list position. The
 * cancel button sends 0xFF instead.
 */
package com.talmeria.sdk.emvAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.talmeria.arqII.api.ArqEmvLib;
import android.talmeria.arqII.api.ArqService;
import android.talmeria.arqII.api.CandidateList;

/**
 * Lets the user pick one of the card's applications; cancel sends 0xFF.
 */
public class EmvCandidateSel {

	public EmvCandidateSel(Context context, CandidateList list, ArqService arqService) {
		final ArqEmvLib arqEmvLib = new ArqEmvLib(context, arqService, null);
		new AlertDialog.Builder(context)
				.setTitle("选择应用")
				.setCancelable(false)
				.setItems(list.getNames(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the zero-based position in getNames(), so picking the first
						// name sends 0.
						arqEmvLib.respCandidateSel(which);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The count byte in CandidateList allows at most 255 names, indexes 0 to
						// 254. So 0xFF never matches a position from that decode.
						arqEmvLib.respCandidateSel(0xFF);
					}
				}).show();
	}
}
