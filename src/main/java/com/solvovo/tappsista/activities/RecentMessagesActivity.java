/*
 * Lists recently received messages kept in AppPreferences, newest first, below a back button, and
 * replays one when tapped. showMessage speaks the text, records it again as recent and shows a
 * dialog. When a message contains "http", the text before it is shown and spoken, and the rest
 * becomes a link that an open button fills through TemplateUtils and loads in WebViewActivity. A
 * "!" or "¡" right before the link leaves only the open button.
 */
package com.solvovo.tappsista.activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.TappsistaApplication;
import com.solvovo.tappsista.utils.TemplateUtils;

import java.util.Stack;

public class RecentMessagesActivity extends ListActivity {

	private AppPreferences appPreferences;
	private String[] messages;
	private LayoutInflater inflater;

	/**
	 * True from onCreate or onResume until onPause or onDestroy, for other code to check whether
	 * this screen is in front.
	 */
	public static boolean visible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		visible = true;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try {

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			appPreferences = ((TappsistaApplication) getApplication()).getDataProvider();

			// Popping empties this Stack and fills messages top first: pushes A, B, C give {C, B,
			// A}.
			Stack<String> recentMessages = appPreferences.getRecentMessages();

			messages = new String[recentMessages.size()];
			int i = 0;
			while (!recentMessages.isEmpty()) {
				messages[i] = recentMessages.pop();
				i++;
			}

			// getView is overridden so each row shows a single ellipsized line without the link
			// part.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, messages) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					if (convertView == null) {
						convertView = inflater.inflate(
								android.R.layout.simple_list_item_1, parent,
								false);
					}
					// Only the text before the first "http" is shown: "Read more http…" appears as
					// "Read more ".
					if (messages[position].contains("http")) {
						String t = messages[position].substring(0,
								messages[position].indexOf("http"));
						TextView textView = (TextView) convertView
								.findViewById(android.R.id.text1);
						textView.setText(t);
						textView.setSingleLine(true);
						textView.setEllipsize(TextUtils.TruncateAt.END);
					} else {
						TextView textView = (TextView) convertView
								.findViewById(android.R.id.text1);
						textView.setText(messages[position]);
						textView.setSingleLine(true);
						textView.setEllipsize(TextUtils.TruncateAt.END);
					}

					return convertView;
				}
			};

			// The back button is built in code and wrapped in a LinearLayout that becomes the list
			// header.
			Button back = new Button(this);

			back.setBackgroundResource(R.drawable.yellow_button);
			back.setTextColor(getResources().getColor(android.R.color.black));
			back.setText(R.string.back_webView);

			back.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.addView(back,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// The header takes position 0, moving every message down by one; it is added before
			// setListAdapter, which older platform versions require for header views.
			this.getListView().addHeaderView(linearLayout);

			setListAdapter(adapter);
		} catch (Exception e) {

		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position 0 is the back button header
		if (position > 0) {
			showMessage(messages[position - 1]);
		}
	}
	
	@Override
	protected void onDestroy() {
		 visible = false;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		 visible = false;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		 visible = true;
		super.onResume();
	}

	private void showMessage(final String m) {
		Context context = RecentMessagesActivity.this;

		// Opening a message records it once more through addRecentMessage.
		appPreferences.addRecentMessage(m);

		// The first "http" splits m: the part before it is shown and spoken, the part from it on
		// is the link. For "Nuevo !http…" the shown text is "Nuevo !", marker included.
		if (m.contains("http") || m.contains("!http") || m.contains("¡http")) {

			final String link = m.substring(m.indexOf("http"));
			Builder builder = new AlertDialog.Builder(context);

			String message = m.substring(0, m.indexOf("http"));
			builder.setMessage(message);

			MainActivity.speakWithSound(RecentMessagesActivity.this, message, false);

			// a link marked with "!" or "¡" only offers the open button
			if (m.indexOf("!http") != -1 || m.indexOf("¡http") != -1) {
				// Every "!" is removed from the link when m contains "!" anywhere, else every "¡";
				// "!" is checked first.
				String replaceDL = link;

				if (m.indexOf("!") != -1) {
					replaceDL = link.replace("!", "");
				} else if (m.indexOf("¡") != -1) {
					replaceDL = link.replace("¡", "");
				}

				final Uri uri = Uri.parse(replaceDL.trim());

				// Unlike the unmarked branch, this button does not call stopSpeech.
				builder.setPositiveButton(R.string.button_open,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// Placeholders in the link are filled from the preferences only
								// when the button is pressed.
								openWebView(TemplateUtils.fillTemplate(
										uri.toString(), appPreferences));
							}
						});
			} else {
				// Unmarked links get an open button that stops speech first and a close button
				// that leaves speech running.
				final Uri uri = Uri.parse(link.trim());

				builder.setPositiveButton(R.string.button_open,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
						        MainActivity.stopSpeech();
								dialog.dismiss();
								openWebView(TemplateUtils.fillTemplate(
										uri.toString(), appPreferences));
							}
						});
				builder.setNegativeButton(R.string.close,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
			}

			AlertDialog dialog = builder.create();
			// Back and outside touches cannot close the dialog, so only its buttons do.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();

			TextView messageText = (TextView) dialog
					.findViewById(android.R.id.message);
			messageText.setTypeface(null, Typeface.BOLD);
			messageText.setTextColor(Color.WHITE);
			messageText.setTextSize(20);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(3, 3, 3, 3);
			layoutParams.weight = 1.0f;

			dialog.findViewById(android.R.id.button1).setBackgroundResource(
					R.drawable.green_button);
			((Button) dialog.findViewById(android.R.id.button1))
					.setTextColor(Color.WHITE);
			((Button) dialog.findViewById(android.R.id.button1)).setTextSize(20);
			dialog.findViewById(android.R.id.button1).setLayoutParams(
					layoutParams);

			dialog.findViewById(android.R.id.button2).setBackgroundResource(
					R.drawable.red_button);
			((Button) dialog.findViewById(android.R.id.button2))
					.setTextColor(Color.WHITE);
			((Button) dialog.findViewById(android.R.id.button2)).setTextSize(20);
			dialog.findViewById(android.R.id.button2).setLayoutParams(
					layoutParams);

		} else {
			// Without a link the whole message is spoken and shown, and OK stops the speech.
			MainActivity.speakWithSound(RecentMessagesActivity.this, m, false);
			Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(m);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
				            MainActivity.stopSpeech();
							arg0.dismiss();
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();
			TextView messageText = (TextView) dialog
					.findViewById(android.R.id.message);
			messageText.setTypeface(null, Typeface.BOLD);
			messageText.setTextColor(Color.WHITE);
			messageText.setTextSize(20);

			((Button) dialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.green_button);
			((Button) dialog.findViewById(android.R.id.button1)).setTypeface(null, Typeface.BOLD);
			((Button) dialog.findViewById(android.R.id.button1)).setTextColor(Color.WHITE);
			((Button) dialog.findViewById(android.R.id.button1)).setTextSize(25);

			((Button) dialog.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.red_button);
			((Button) dialog.findViewById(android.R.id.button2)).setTypeface(null, Typeface.BOLD);
			((Button) dialog.findViewById(android.R.id.button2)).setTextColor(Color.WHITE);
			((Button) dialog.findViewById(android.R.id.button2)).setTextSize(25);
		}
	}

	/**
	 * Hands the filled URL to WebViewActivity as the "URL" extra; if starting it throws, the
	 * exception is caught and nothing happens.
	 */
	private void openWebView(String url) {
		try {
			Intent intent = new Intent(getApplicationContext(),
					WebViewActivity.class);
			intent.putExtra("URL", url);
			startActivity(intent);
		} catch (Exception e) {

		}
	}
}
