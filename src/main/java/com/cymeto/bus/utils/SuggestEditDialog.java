/*
 * Builds a title-less dialog from the suggest_edit_dialog layout: the Builder collects a title,
 * prefilled text and a send label with its listener, create() inflates the layout and wires them
 * in, and getMessage later reads what was typed.
 */
package com.cymeto.bus.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cymeto.bus.R;

/**
 * 建议输入对话框：标题、输入框和发送按钮
 */
public class SuggestEditDialog extends Dialog {

	public SuggestEditDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private EditText messageEdit;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * 用户输入的内容
		 */
		public String getMessage() {
			// Reads the EditText that create() kept, so it must be called after create(), when
			// messageEdit is no longer null; after several create() calls it reads the box of the
			// latest dialog.
			return messageEdit.getText().toString();
		}

		public SuggestEditDialog create() {
			final SuggestEditDialog dialog = new SuggestEditDialog(context);
			// Android accepts window features only before content is set, so this must stay ahead
			// of setContentView below.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(context).inflate(R.layout.suggest_edit_dialog, null);
			((TextView) view.findViewById(R.id.title)).setText(title);
			messageEdit = (EditText) view.findViewById(R.id.message);
			messageEdit.setText(message);
			Button send = (Button) view.findViewById(R.id.send);
			send.setText(positiveText);
			send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the dialog and BUTTON_POSITIVE, as an AlertDialog button would;
					// nothing here dismisses the dialog, so the listener has to, and
					// setPositiveButton must be called before the dialog is shown.
					positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			dialog.setContentView(view);
			return dialog;
		}
	}
}
