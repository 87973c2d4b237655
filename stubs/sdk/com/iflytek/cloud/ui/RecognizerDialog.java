/*
 * Stand-in for the iFlytek speech SDK's RecognizerDialog. With no microphone or cloud service, it
 * tells its InitListener code 0 and show() opens a dialog with a text box: confirming hands the
 * typed text to the listener as one final result, {"sn":1,"ls":true,"ws":[{"cw":[{"w":text}]}]}.
 */
package com.iflytek.cloud.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RecognizerDialog {

	private final Context context;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, InitListener initListener) {
		this.context = context;
		initListener.onInit(0);
	}

	public boolean setParameter(String key, String value) {
		parameters.put(key, value);
		return true;
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void show() {
		final EditText speech = new EditText(context);
		new AlertDialog.Builder(context).setView(speech)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onResult(new RecognizerResult(result(speech.getText().toString())), true);
					}
				}).show();
	}

	private static String result(String text) {
		try {
			JSONObject word = new JSONObject().put("w", text);
			JSONObject segment = new JSONObject().put("cw", new JSONArray().put(word));
			return new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray().put(segment)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
