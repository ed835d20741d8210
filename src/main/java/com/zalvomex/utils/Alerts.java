/*
 * Builds, shows and returns Android alert dialogs that share one look: a padded TextView as a
 * custom title, with message and button text resized from dimension resources after show(),
 * because those views only exist once the dialog is shown. Some variants add PIN or text fields,
 * extra buttons, a launcher for settings or an installed package, or a list of the user's devices.
 * Picking an eligible device in that list sends a Volley POST that asks the chosen device to play
 * the current content. Each sender first tries the stored active core server, moves through
 * ConnectionHelper.coreServers on network errors, records the server that answered, and passes
 * auth failures to TokenRefresher. Except for showAlert, which returns null, each dialog method
 * catches any exception and returns a new empty dialog that is never shown.
 */
package com.zalvomex.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvomex.R;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.adapter.TopMenuUserDevicesAdapter;
import com.zalvomex.application.AppController;
import com.zalvomex.background.TokenRefresher;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.utils.Constants.ErrorCodes;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper custom Alerts
 */

public class Alerts
{

	/**
	 * Shows a message dialog with an optional single button and returns it. When buttonText is
	 * null no button is added, so the user can only close it by cancelling (back key or outside
	 * touch, both allowed by AlertDialog by default). This is the one method here that reports
	 * failure as null instead of an empty dialog, so callers must null-check its result.
	 */
	public static AlertDialog showAlert(final Context context, String title, String message, String buttonText)
	{
		// Starts as null, and the catch block sets it back to null, so an exception at any step
		// below makes the method return null.
		AlertDialog alertDialog = null;

		try
		{
			// Only the builder's create() is used; message, buttons and title are set on the
			// dialog itself before it is shown.
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
			// create() builds the dialog without showing it, so the setters below still take
			// effect when show() runs.
			alertDialog = builder.create();
	
			alertDialog.setMessage(message);
	
			// With a null buttonText this whole setButton call is skipped, and the dialog has no
			// buttons at all.
			if (buttonText != null)
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The listener only dismisses. Nothing about the press is recorded here,
						// so the returned dialog is the only handle for reacting to it.
						dialog.dismiss();
					}
				});
	
			// TITLE
			TextView myMsg = new TextView(context);
			// The title is a plain TextView passed to setCustomTitle instead of setTitle, so that
			// its size and padding can be set directly.
			myMsg.setText(title);
			// getDimension returns the resource already converted to pixels, so it is applied with
			// COMPLEX_UNIT_PX and is not scaled twice. For example, a 20dp value on a density 2.0
			// screen comes back as 40 and is set as 40 px. Passing the same number in the default
			// sp unit would scale it a second time.
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_title_size));
			// Padding is 30 raw pixels on the left and top and none on the right and bottom. It
			// does not follow screen density.
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			// show() must come before the lookups below. The message view and the buttons are
			// created when the dialog is shown, so searching for them earlier would find nothing
			// to resize.
			alertDialog.show();
	
			// The message view is found by the platform id android.R.id.message, which is how
			// AlertDialog lays out the text passed to setMessage.
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			// The null check skips resizing if no view with that id is found, so styling cannot
			// throw here.
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimension(R.dimen.alert_text_size));
	
			// Sizing is skipped whenever getButton yields no view. That case can come from a null
			// buttonText above.
			if (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
			{
				// Buttons use the same alert_text_size as the message, again in pixels.
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(	TypedValue.COMPLEX_UNIT_PX,	context.getResources()
						.getDimension(R.dimen.alert_text_size));
			}
		}
		catch (Exception e)
		{
			// A failure after show() leaves the dialog on screen, but the caller gets null and so
			// has no reference with which to dismiss it.
			alertDialog = null;
		}

		// Non-null only when every step, including show() and all styling, completed.
		return alertDialog;
	}

	/**
	 * Method to show an alert with YES and NO button
	 * 
	 * @param context
	 *            - activity from which we called the alert method
	 * @param message
	 *            - the message of the alert
	 */
	public static AlertDialog showAreYouSureDialog(Context context, String title, String message)
	{
		// Both Yes and No only dismiss, and which one was pressed is not recorded here. On failure
		// the caller gets an unshown empty dialog rather than null, unlike showAlert.
		AlertDialog alertDialog = null;
		try
		{
			// Unlike showAlert, the builder's create() is called inline. The resulting dialog is
			// the same kind.
			alertDialog = new AlertDialog.Builder(context).create();

			alertDialog.setMessage(message);

			// No goes in the negative slot and Yes in the positive slot, so the platform places
			// them in its usual order. Both labels come from string resources.
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.words_no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.words_yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			// TITLE
			TextView myMsg = new TextView(context);
			myMsg.setText(title);
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);

			// show() comes before the message and button lookups for the same reason as in
			// showAlert.
			alertDialog.show();

			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimension(R.dimen.alert_text_size));

			// Both buttons are resized without a null guard, since both were added above.
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context	.getResources()
					.getDimension(R.dimen.alert_text_size));
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
		}
		catch (Exception e)
		{
			// The replacement dialog is created but not shown. The caller gets a non-null object
			// that is not on screen and carries none of the title, message or buttons.
			alertDialog = new AlertDialog.Builder(context).create();
		}

		return alertDialog;
	}

	/**
	 * Method to show an alert with YES and NO and SETTINGS button
	 * 
	 * @param context
	 *            - activity from which we called the alert method
	 */
	public static AlertDialog showSTBWifiDialog(Context context)
	{
		// A fixed question dialog whose text comes from the stb_wifi_network resources. It has
		// three buttons: No, a neutral button labelled with stb_wifi_settings, and Yes.
		AlertDialog alertDialog = null;
		try
		{
			alertDialog = new AlertDialog.Builder(context).create();

			alertDialog.setMessage(context.getString(R.string.stb_wifi_network));

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.words_no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			// The neutral button's listener, like the other two, only dismisses. It opens no
			// settings screen itself.
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.stb_wifi_settings), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});


			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.words_yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		
			// TITLE
			TextView myMsg = new TextView(context);
			myMsg.setText(context.getString(R.string.stb_wifi_network_title));
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			// Made non-cancelable before show(), so the back key and outside touches are ignored.
			// The dialog closes only through one of its three buttons.
			alertDialog.setCancelable(false);
			alertDialog.show();
	
			// Focus moves to Yes after show(), once the button exists, so key navigation starts
			// there instead of on the first focusable button.
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
		
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimension(R.dimen.alert_text_size));
	
			alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context	.getResources()
					.getDimension(R.dimen.alert_text_size));
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));	
			// All three buttons get the same alert_text_size in pixels.
			alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
		}
		catch (Exception e)
		{
			// On failure the caller gets an unshown, empty and cancelable dialog, not the
			// non-cancelable one described above.
			alertDialog = new AlertDialog.Builder(context).create();
		}

		return alertDialog;
	}

	
	/**
	 * Method to show an alert with a PIN input field and OK button
	 * 
	 * @param context
	 *            - activity from which we called the alert method
	 * @param message
	 *            - the message of the alert
	 */
	public static AlertDialog showAlertForEnterPin(final Context context, String title, String message)
	{
		// Builds a PIN prompt with an OK button that only dismisses. Reading the entered value is
		// not done here: the EditText with id alert_pin_edittext inside the returned dialog holds
		// it.
		AlertDialog alertDialog = null;
		try
		{
			alertDialog = new AlertDialog.Builder(context).create();
	
			alertDialog.setMessage(message);
	
			// Inflated with a null parent and then handed to setView, which places it in the
			// dialog body under the message.
			final View alertPinView = LayoutInflater.from(context).inflate(R.layout.alert_pin, null);
			
			alertDialog.setView(alertPinView);
		
			// TITLE
			TextView myMsg = new TextView(context);
			myMsg.setText(title);
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			// OK sits in the positive slot. Apart from the key handling and the dismiss listener
			// below, the dialog has no other behaviour.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			// The custom layout is attached when the dialog is shown. That is why the field and
			// the delete button are looked up through the dialog only after this call.
			alertDialog.show();

			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimension(R.dimen.alert_text_size));
	
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));

			ImageButton alert_pin_delete_btn = (ImageButton) alertDialog.findViewById(R.id.alert_pin_delete_btn);
			// The field is declared final so the key, click and dismiss listeners below can
			// capture it.
			final EditText alert_pin_edittext = (EditText) alertDialog.findViewById(R.id.alert_pin_edittext);
			alert_pin_edittext.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.alert_text_size));
			// Turns the captions key into a backspace. Only the first key-down of a press (repeat
			// count 0) is acted on, so holding the key deletes one character, not a run. Returning
			// false lets every key, including captions, continue through the field's normal
			// handling.
			alert_pin_edittext.setOnKeyListener(new View.OnKeyListener()
			{
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event)
	            {
	                if (event.getAction() == KeyEvent.ACTION_DOWN)
	                {
	                    if (event.getRepeatCount() == 0)
	                    {
	                        switch (keyCode)
	                        {
	                            case KeyEvent.KEYCODE_CAPTIONS:
	                            	// Dispatching a DEL key-down makes the field delete the
	                            	// character before the cursor, just as a hardware delete key
	                            	// would.
	                            	alert_pin_edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	                                break;
	                        }
	                    }
	                }

	                return false;
	            }
	        });
			
			// The on-screen delete button is shown and wired only when the device stored in
			// SharedPreferencesHelper has deviceKind equal to "STB". For other kinds it keeps the
			// visibility given in the layout and gets no click handler. The stored device is read
			// again each time a dialog is built.
			if (alert_pin_delete_btn != null && SharedPreferencesHelper.getDevice().deviceKind.equals("STB"))
			{
				alert_pin_delete_btn.setVisibility(View.VISIBLE);
				alert_pin_delete_btn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Each tap logs, then deletes one character through the same DEL key-down
						// used for the captions key.
						Logger.log("alert_pin_edittext click KEYCODE_DEL ");
						alert_pin_edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
					}
				});
			}

			// Runs however the dialog is closed (button, back key or outside touch) and hides the
			// soft keyboard using the field's window token, so the keyboard does not stay open
			// over the screen underneath.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(alert_pin_edittext.getWindowToken(), 0);						
				}
			});
		}
		catch (Exception e)
		{
			alertDialog = new AlertDialog.Builder(context).create();
		}

		return alertDialog;
	}

	
	/**
	 * Method to show an alert with a text input field and OK button
	 * 
	 * @param context
	 *            - activity from which we called the alert method
	 * @param message
	 *            - the message of the alert
	 */
	public static AlertDialog showAlertForEnterText(final Context context, String title, String message)
	{
		// Same structure as showAlertForEnterPin and the same alert_pin layout and view ids: OK
		// button, captions-to-delete mapping, "STB"-only delete button and keyboard hiding on
		// dismiss. The only difference is the field's input type.
		AlertDialog alertDialog = null;
		try
		{
			alertDialog = new AlertDialog.Builder(context).create();
	
			alertDialog.setMessage(message);
	
			// Reuses the PIN layout. The text is therefore read from the view with id
			// alert_pin_edittext, as in the PIN prompt.
			final View alertPinView = LayoutInflater.from(context).inflate(R.layout.alert_pin, null);
			
			alertDialog.setView(alertPinView);
		
			// TITLE
			TextView myMsg = new TextView(context);
			myMsg.setText(title);
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			alertDialog.show();

			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimension(R.dimen.alert_text_size));
	
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));

			ImageButton alert_pin_delete_btn = (ImageButton) alertDialog.findViewById(R.id.alert_pin_delete_btn);
			final EditText alert_pin_edittext = (EditText) alertDialog.findViewById(R.id.alert_pin_edittext);
			// setInputType replaces the layout's input type with exactly the email-address
			// variation value, with no class flag combined into it.
			alert_pin_edittext.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			alert_pin_edittext.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.alert_text_size));
			// Same captions-to-DEL mapping as the PIN prompt, bound to this dialog's own field.
			alert_pin_edittext.setOnKeyListener(new View.OnKeyListener()
			{
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event)
	            {
	                if (event.getAction() == KeyEvent.ACTION_DOWN)
	                {
	                    if (event.getRepeatCount() == 0)
	                    {
	                        switch (keyCode)
	                        {
	                            case KeyEvent.KEYCODE_CAPTIONS:
	                            	alert_pin_edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	                                break;
	                        }
	                    }
	                }

	                return false;
	            }
	        });
			
			// Same device-kind rule for the delete button: it is visible and active only for
			// "STB".
			if (alert_pin_delete_btn != null && SharedPreferencesHelper.getDevice().deviceKind.equals("STB"))
			{
				alert_pin_delete_btn.setVisibility(View.VISIBLE);
				alert_pin_delete_btn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Logger.log("alert_pin_edittext click KEYCODE_DEL ");
						alert_pin_edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
					}
				});
			}

			// Hides the soft keyboard on any kind of dismissal, as in the PIN prompt.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(alert_pin_edittext.getWindowToken(), 0);						
				}
			});
		}
		catch (Exception e)
		{
			alertDialog = new AlertDialog.Builder(context).create();
		}

		return alertDialog;
	}


	/**
	 * Method to show an alert with a PIN input field, CHANGE POSITION and CANCEL button
	 * 
	 * @param context
	 *            - activity from which we called the alert method
	 * @param message
	 *            - the message of the alert
	 */
	public static AlertDialog showAlertForChangingPosition(Context context, String title, String message)
	{
		// PIN field with two buttons, change_position in the positive slot and words_cancel in the
		// negative slot, both of which only dismiss. No dismiss listener is installed here, so
		// closing this dialog does not hide the soft keyboard the way the PIN and text prompts do.
		AlertDialog alertDialog = null;
		try
		{
			alertDialog = new AlertDialog.Builder(context).create();
	
			alertDialog.setMessage(message);
	
			final View alertPinView = LayoutInflater.from(context).inflate(R.layout.alert_pin, null);
			
			alertDialog.setView(alertPinView);
		
			// TITLE
			TextView myMsg = new TextView(context);
			myMsg.setText(title);
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			// The positive button carries the change_position label. Whatever follows the choice
			// is not handled in this method.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.change_position), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.words_cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			alertDialog.show();

			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimension(R.dimen.alert_text_size));
	
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));

			ImageButton alert_pin_delete_btn = (ImageButton) alertDialog.findViewById(R.id.alert_pin_delete_btn);
			final EditText alert_pin_edittext = (EditText) alertDialog.findViewById(R.id.alert_pin_edittext);
			alert_pin_edittext.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.alert_text_size));
			// Same captions-to-DEL mapping as in the other PIN layouts.
			alert_pin_edittext.setOnKeyListener(new View.OnKeyListener()
			{
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event)
	            {
	                if (event.getAction() == KeyEvent.ACTION_DOWN)
	                {
	                    if (event.getRepeatCount() == 0)
	                    {
	                        switch (keyCode)
	                        {
	                            case KeyEvent.KEYCODE_CAPTIONS:
	                            	alert_pin_edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	                                break;
	                        }
	                    }
	                }

	                return false;
	            }
	        });
			
			// Same "STB"-only delete button. Unlike the PIN prompt, its clicks are not logged.
			if (alert_pin_delete_btn != null && SharedPreferencesHelper.getDevice().deviceKind.equals("STB"))
			{
				alert_pin_delete_btn.setVisibility(View.VISIBLE);
				alert_pin_delete_btn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						alert_pin_edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
					}
				});
			}
		}
		catch (Exception e)
		{
			alertDialog = new AlertDialog.Builder(context).create();
		}

		return alertDialog;
	}
	
	
	/**
	 * Method to show an alert with old and new PIN input fields
	 * 
	 * @param context
	 *            - activity from which we called the alert method
	 * @param message
	 *            - the message of the alert
	 */
	public static AlertDialog showAlertForChangePin(Context context, String title, String message)
	{
		// Uses the alert_change_pin layout, which has two fields (old and new PIN), each with its
		// own delete button and captions-key handling. The positive button is labelled
		// words_change_channel and the negative button remove_pin, and both only dismiss.
		AlertDialog alertDialog = null;
		try
		{
			alertDialog = new AlertDialog.Builder(context).create();
	
			alertDialog.setMessage(message);
	
			// Inflates the two-field layout instead of alert_pin, so the view ids looked up below
			// differ from the single-field dialogs.
			final View alertPinView = LayoutInflater.from(context).inflate(R.layout.alert_change_pin, null);
			
			alertDialog.setView(alertPinView);
		
			// TITLE
			TextView myMsg = new TextView(context);
			myMsg.setText(title);
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.words_change_channel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.remove_pin), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			alertDialog.show();

			// All lookups happen after show(): the message view, both delete buttons and both
			// fields.
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			ImageButton alert_pin_old_delete_btn = (ImageButton) alertDialog.findViewById(R.id.alert_pin_old_delete_btn);
			ImageButton alert_pin_new_delete_btn = (ImageButton) alertDialog.findViewById(R.id.alert_pin_new_delete_btn);
			
			final EditText alert_pin_new_edittext = (EditText) alertDialog.findViewById(R.id.alert_pin_new_edittext);
			final EditText alert_pin_old_edittext = (EditText) alertDialog.findViewById(R.id.alert_pin_old_edittext);
			// For an "STB" device both delete buttons are made visible here. The guarded blocks
			// below set the same visibility and also attach the click handlers.
			if (SharedPreferencesHelper.getDevice().deviceKind.equals("STB"))
			{
				alert_pin_old_delete_btn.setVisibility(View.VISIBLE);
				alert_pin_new_delete_btn.setVisibility(View.VISIBLE);
			}

			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimension(R.dimen.alert_text_size));
	
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
	
			// Each delete button acts only on its own field: the old-PIN button deletes from the
			// old field and the new-PIN button from the new field.
			if (alert_pin_old_delete_btn != null && SharedPreferencesHelper.getDevice().deviceKind.equals("STB"))
			{
				alert_pin_old_delete_btn.setVisibility(View.VISIBLE);
				alert_pin_old_delete_btn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						alert_pin_old_edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
					}
				});
			}
			if (alert_pin_new_delete_btn != null && SharedPreferencesHelper.getDevice().deviceKind.equals("STB"))
			{
				alert_pin_new_delete_btn.setVisibility(View.VISIBLE);
				alert_pin_new_delete_btn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						alert_pin_new_edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
					}
				});
			}
			
			// Each field gets its own captions-to-DEL listener, so the key deletes from whichever
			// field currently has focus.
			alert_pin_old_edittext.setOnKeyListener(new View.OnKeyListener()
			{
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event)
	            {
	                if (event.getAction() == KeyEvent.ACTION_DOWN)
	                {
	                    if (event.getRepeatCount() == 0)
	                    {
	                        switch (keyCode)
	                        {
	                            case KeyEvent.KEYCODE_CAPTIONS:
	                            	alert_pin_old_edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	                                break;
	                        }
	                    }
	                }

	                return false;
	            }
	        });
			
			// Same mapping for the new-PIN field, dispatching to that field only.
			alert_pin_new_edittext.setOnKeyListener(new View.OnKeyListener()
			{
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event)
	            {
	                if (event.getAction() == KeyEvent.ACTION_DOWN)
	                {
	                    if (event.getRepeatCount() == 0)
	                    {
	                        switch (keyCode)
	                        {
	                            case KeyEvent.KEYCODE_CAPTIONS:
	                            	alert_pin_new_edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	                                break;
	                        }
	                    }
	                }

	                return false;
	            }
	        });
		}
		catch (Exception e)
		{
			alertDialog = new AlertDialog.Builder(context).create();
		}

		return alertDialog;
	}


	/**
	 * Method to show an alert that opens the device settings
	 * 
	 * @param context
	 *            - activity from which we called the alert method
	 * @param message
	 *            - the message of the alert
	 */
	public static AlertDialog showAlertSettings(final Context context, String title, String message)
	
	{
		// Shows a Cancel button and a start button. The start button opens a device settings
		// screen.
		AlertDialog alertDialog = null;

		try
		{
			alertDialog = new AlertDialog.Builder(context).create();

			alertDialog.setMessage(message);
		
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.words_cancel), new DialogInterface.OnClickListener()
			{
	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			// The start button has three outcomes, tried in order. If the package named in the
			// check is installed, its launch intent is started and the dialog dismissed. Otherwise
			// the system settings screen is opened. If starting that throws, the Wi-Fi settings
			// screen is opened instead.
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.start), new DialogInterface.OnClickListener()
			{
	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Install status is checked at click time, not when the dialog is built.
					if (Helper.isPackageInstalled("com.mbx.settingsmbox", context))
					{
						Intent i = context.getPackageManager().getLaunchIntentForPackage("com.mbx.settingsmbox");
						context.startActivity(i);
						dialog.dismiss();
					}
					else
					{
						// In this branch dismiss() is never called, so the dialog stays open
						// behind the settings screen that was launched.
						try {
							context.startActivity(new Intent (Settings.ACTION_SETTINGS));
						} catch(Exception ex) {
							context.startActivity(new Intent (Settings.ACTION_WIFI_SETTINGS));
						}							
					}
				}
			});

			// TITLE
			TextView myMsg = new TextView(context);
			myMsg.setText(title);
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			alertDialog.show();
	
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.alert_text_size));
	
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX,	context.getResources().getDimension(R.dimen.alert_text_size));
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX,	context.getResources().getDimension(R.dimen.alert_text_size));
		}
		catch (Exception e)
		{
			alertDialog = new AlertDialog.Builder(context).create();
		}
	
		return alertDialog;
	}
	
	/**
	 * Sets an icon and a message. The start button exists only if the package named in the check
	 * is installed when the dialog is built; otherwise Cancel is the only button.
	 */
	public static AlertDialog showAlertTeamViewer(final Context context, String title, String message)
	{
		AlertDialog alertDialog = null;

		try
		{
			alertDialog = new AlertDialog.Builder(context).create();

			alertDialog.setIcon(R.drawable.team_viewer);
			alertDialog.setMessage(message);
			// This check decides which buttons are added; the check at click time below decides
			// what the start button does.
			if (Helper.isPackageInstalled("com.teamviewer.quicksupport.market", context))
			{
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.words_cancel), new DialogInterface.OnClickListener()
				{
		
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.start), new DialogInterface.OnClickListener()
				{
		
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The install check is repeated when the button is clicked. If the package
						// is gone by then, a separate info alert from showAlert appears and this
						// dialog stays open; otherwise the package's launch intent is started and
						// this dialog is dismissed.
						if (Helper.isPackageInstalled("com.teamviewer.quicksupport.market", context))
						{
							Intent i = context.getPackageManager().getLaunchIntentForPackage("com.teamviewer.quicksupport.market");
							context.startActivity(i);
							dialog.dismiss();
						}
						else
							Alerts.showAlert(context, context.getString(R.string.settings_team_viewer_support_title), context.getString(R.string.team_viewer_not_installed), context.getString(R.string.ok));
					}
				});
			}
			else
			{
				// Without the package only Cancel is offered, so no positive button is ever added
				// in this branch.
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.words_cancel), new DialogInterface.OnClickListener()
				{
		
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
			}

			// TITLE
			TextView myMsg = new TextView(context);
			myMsg.setText(title);
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			alertDialog.show();
	
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.alert_text_size));
	
			// Cancel exists in both branches, so it is resized without a guard.
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX,	context.getResources().getDimension(R.dimen.alert_text_size));
			// The positive button was only added in the installed branch, so its resizing is
			// guarded.
			if (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
			{
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(	TypedValue.COMPLEX_UNIT_PX,	context.getResources().getDimension(R.dimen.alert_text_size));
			}
		}
		catch (Exception e)
		{
			alertDialog = new AlertDialog.Builder(context).create();
		}
	
		return alertDialog;
	}
	

	
	
	/**
	 * Method to show an alert with a single button
	 */
	public static AlertDialog showAddToMyVideos(final Context context, String title, String message, String buttonText)
	{
		// Like showAlert, but buttonText is always passed to setButton and a failure returns an
		// unshown empty dialog instead of null.
		AlertDialog alertDialog = null;
		
		
		try
		{
			alertDialog = new AlertDialog.Builder(context).create();
	
			alertDialog.setMessage(message);
	
			// The single button goes in the positive slot and only dismisses.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			// TITLE
			TextView myMsg = new TextView(context);
			myMsg.setText(title);
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			alertDialog.show();
	
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimension(R.dimen.alert_text_size));
	
			// Resized without a guard, since the positive button was always set above.
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
		}
		catch (Exception e)
		{
			alertDialog = new AlertDialog.Builder(context).create();
		}

		return alertDialog;
	}

	/**
	 * Method to show an alert with a positive and a negative button
	 */
	public static AlertDialog showTwoButtonsDialog(final Context context, String title, String message, String button1Text, String button2Text)
	{
		// button1Text goes to the positive slot and button2Text to the negative slot. Both buttons
		// only dismiss.
		AlertDialog alertDialog = null;
		
		try
		{
			alertDialog = new AlertDialog.Builder(context).create();
	
			alertDialog.setMessage(message);
	
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, button1Text, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, button2Text, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			// TITLE
			TextView myMsg = new TextView(context);
			myMsg.setText(title);
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			alertDialog.show();
	
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimension(R.dimen.alert_text_size));
	
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
			
		}
		catch (Exception e)
		{
			// The same failure rule as the other builders: a non-null, unshown, empty dialog.
			alertDialog = new AlertDialog.Builder(context).create();
		}

		return alertDialog;
	}
	
	/**
	 * Lists the user's devices so the current content can be sent to one of them. contentId names
	 * the item to play. playerPosition decides which request is sent. videoPosition is forwarded
	 * as the playback position to the senders that take one; the channel request does not.
	 */
	public static AlertDialog showUserDevicesDialog(final Context context, final String contentId, final FullscreenActivity.PlayerPositions playerPosition, final String videoPosition)
	{
		AlertDialog alertDialog = null;
		try
		{
			alertDialog = new AlertDialog.Builder(context).create();
	
			// The body is the alert_user_devices layout holding the device list. No message is
			// set, so the list is the whole body.
			final View alertPinView = LayoutInflater.from(context).inflate(R.layout.alert_user_devices, null);
			
			alertDialog.setView(alertPinView);
		
			// TITLE
			TextView myMsg = new TextView(context);
			// The title is fixed to cast_title and does not come from the caller.
			myMsg.setText(context.getString(R.string.cast_title));
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_title_size));
			myMsg.setPadding(30, 30, 0, 0);
			alertDialog.setCustomTitle(myMsg);
	
			// The only button is a words_cancel button placed in the positive slot.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.words_cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			alertDialog.show();

			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
						.getDimension(R.dimen.alert_text_size));
	
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.alert_text_size));
			
			ListView alert_user_devices_listView = (ListView) alertDialog.findViewById(R.id.alert_user_devices_listView);
			
			TopMenuUserDevicesAdapter adapter = new TopMenuUserDevicesAdapter(context);
			// The adapter is filled once from the devices stored in SharedPreferencesHelper and
			// does not refresh while the dialog is open.
			adapter.addAll(SharedPreferencesHelper.getUserDevices());
			alert_user_devices_listView.setAdapter(adapter);

			// Needed because an anonymous listener can only capture effectively final locals, and
			// alertDialog is assigned more than once (including in the catch block).
			final AlertDialog finalAlertDialog = alertDialog;
			alert_user_devices_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// The tapped row is read back from the adapter, and a null row is ignored.
					UserDevice row = (UserDevice) parent.getItemAtPosition(position);
					if (row != null)
					{
						// Each row has three outcomes. If its MAC matches this device's (from
						// Helper.getMacAdress), an alert explains that casting to the same device
						// is not possible and the list stays open. A device with gcmEnabled false
						// gets its own alert and the list also stays open. Any other device gets a
						// request and the list closes.
						if (row.macAddress.equals(Helper.getMacAdress(context)))
							showAlert(context, context.getString(R.string.cannot_cast_to_same_title), context.getString(R.string.cannot_cast_to_same_text), context.getString(R.string.ok));
						else if (!row.gcmEnabled)
							showAlert(context, context.getString(R.string.cannot_cast_to_that_device_title), context.getString(R.string.cannot_cast_to_that_device_text), context.getString(R.string.ok));
						else
						{
							// LIVE and LIVE_TIMESHIFT send a channel request with no position, and
							// USERVIDEO a user-video request. VOD_TRAILER and VOD both call
							// sendPostToChangeVod but pass different type strings, which select
							// different endpoints; TVPROGRAM sends a TV-program request. Each call
							// passes -1, so the first attempt goes to the stored active core
							// server.
							if (playerPosition == FullscreenActivity.PlayerPositions.LIVE || playerPosition == FullscreenActivity.PlayerPositions.LIVE_TIMESHIFT)
								sendPostToChangeChannel(-1, context, row.macAddress, contentId);
							else if (playerPosition == FullscreenActivity.PlayerPositions.USERVIDEO)
								sendPostToChangeUserVideo(-1, context, row.macAddress, contentId, videoPosition);
							else if (playerPosition == FullscreenActivity.PlayerPositions.VOD_TRAILER)
								sendPostToChangeVod(-1, context, row.macAddress, contentId, videoPosition, "startedFromGCMVodTrailer");
							else if (playerPosition == FullscreenActivity.PlayerPositions.VOD)
								sendPostToChangeVod(-1, context, row.macAddress, contentId, videoPosition, "startedFromGCMVod");
							else if (playerPosition == FullscreenActivity.PlayerPositions.TVPROGRAM)
								sendPostToChangeTVProgram(-1, context, row.macAddress, contentId, videoPosition);
							// Dismissal happens for any eligible device, including when
							// playerPosition matched none of the branches above and nothing was
							// sent.
							finalAlertDialog.dismiss();
						}
					}
				}
			});
			// Focus goes to the list so key navigation starts on the devices instead of the Cancel
			// button.
			alert_user_devices_listView.requestFocus();
		}
		catch (Exception e)
		{
			// On failure the caller gets an unshown empty dialog. No list and no listeners are
			// attached to it.
			alertDialog = new AlertDialog.Builder(context).create();
		}
	
		return alertDialog;
	}
	
	
	/**
	 * Sends one play-channel request and retries it across servers. An index of -1 means the
	 * stored active core server; 0 or more picks that entry of ConnectionHelper.coreServers. With
	 * three listed servers, network errors lead to attempts at the active server, then 0, 1 and 2.
	 * The call with index 3 fails the size check, and Helper's network check runs with the "OTH"
	 * tag instead of a request.
	 */
	public static void sendPostToChangeChannel(final int hostServerPositionInServerList, final Context context, final String macAddress, final String channelId)
	{
		// With -1 this holds for any list size, including an empty list, so the active server is
		// always tried first. With an empty list the first retry (index 0) goes straight to the
		// network check.
		if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList)
		{	
			String url1 = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/notifications/gcm/user/playchannel";
			String dns = SharedPreferencesHelper.getActiveCoreServer();
			// Any index other than -1 overrides both the URL and the server that will be recorded
			// as active if this attempt gets a response.
			if (hostServerPositionInServerList != -1)
			{
				url1 = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/notifications/gcm/user/playchannel";
				dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
			}
			Logger.log("sendPostToChangeChannel url " + url1);
				
	        // Final copies, so the anonymous listener classes below can capture them.
	        final String url = url1;
	        final String finalDns = dns;
	        Logger.log("VolleyTasks - sendPostToChangeChannel");
	        
	        // Starts null and is assigned only after both fields are put. A JSONException leaves
	        // it null and is not reported.
	        JSONObject jsonObject = null;
			try
			{
				JSONObject json = new JSONObject();
				// The body names the target device by macAddress and the channel as resourceId.
				json.put("macAddress", macAddress);
				json.put("resourceId", channelId);
				jsonObject = json;
			} catch (JSONException e)
			{
			}

			
			// Logs the request body built above, before the request is queued.
			Logger.log("response sendPostToChangeChannel " + jsonObject);
			
	        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
	            @Override
	            public void onResponse(JSONObject response) {
	                Logger.log("response sendPostToChangeChannel " + response);
	                
	                // The server is recorded as active before the result code is examined. Any
	                // parsed response, even one carrying an error code, makes this server the
	                // first choice for later requests.
	                ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
	                SharedPreferencesHelper.putActiveCoreServer(finalDns);
	                
	                // OK shows the success alert. The four auth-related codes go to the token
	                // refresher. INVALID_TIMESTAMP_710 and every other code produce no visible
	                // action.
	                if (metaMessage.code == ErrorCodes.OK)
	        		{
	                	Alerts.showAlert(context,context.getString(R.string.successfully_sent_cast_title), context.getString(R.string.successfully_sent_cast_text), context.getString(R.string.ok));
	        		}
	                else if (metaMessage.code == ErrorCodes.UNAUTHORIZED_401 || metaMessage.code == ErrorCodes.TOKEN_EXPIRED_700 || metaMessage.code == ErrorCodes.NO_VALID_AUTH_RECIVED_701 || metaMessage.code == ErrorCodes.INVALID_AUTHENTICATION_712)
					{
						// The refresher gets the same server index, this method's name and the
						// arguments joined by "_". For macAddress "m1" and channelId "c7" that
						// string is "m1_c7".
						TokenRefresher.getNewToken(hostServerPositionInServerList, context, "sendPostToChangeChannel", macAddress+"_"+channelId);
					}
	                else  if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710)
			        {
			        }
	            }
	        }, new Response.ErrorListener() {
	        	@Override
				public void onErrorResponse(VolleyError error)
	        	{
	        		// This branch runs for Volley errors such as a timeout, no connection or an
	        		// HTTP error status, not for a parsed response with an error code. The index
	        		// advances by one and the method is called again, which rebuilds the URL from
	        		// the next listed server.
	        		int hostServerPositionInServerListNew = hostServerPositionInServerList + 1;
	        		Logger.log("getServers error  " + hostServerPositionInServerListNew);
	        		sendPostToChangeChannel(hostServerPositionInServerListNew, context, macAddress, channelId);
				}
			}) {
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                // Headers are built when Volley prepares the request, so each attempt reads
	                // whatever token is stored at that moment.
	                return Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
	            }
	        };

	        // Adding request to request queue
	        AppController.getInstance().addToRequestQueue(jsonObjReq);
		}
		else Helper.pingGoogleToCheckNetwork(context, "OTH", true, null);
	}
	
	/**
	 * Same server walk and retry scheme as sendPostToChangeChannel, against the playuservideo
	 * path. The body also carries position.
	 */
	public static void sendPostToChangeUserVideo(final int hostServerPositionInServerList,  final Context context, final String macAddress, final String userVideoId, final String position)
	{
		if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList)
		{	
			String url1 = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/notifications/gcm/user/playuservideo";
			String dns = SharedPreferencesHelper.getActiveCoreServer();
			if (hostServerPositionInServerList != -1)
			{
				url1 = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/notifications/gcm/user/playuservideo";
				dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
			}
			// The logged tag differs from the method name, but the value is the URL this attempt
			// uses.
			Logger.log("getServers url " + url1);
			
	        final String url = url1;
	        final String finalDns = dns;
	        Logger.log("VolleyTasks - sendPostToChangeUserVideo");
	        JSONObject jsonObject = null;
			try
			{
				JSONObject json = new JSONObject();
				json.put("macAddress", macAddress);
				json.put("resourceId", userVideoId);
				// position is sent exactly as passed in from showUserDevicesDialog's
				// videoPosition.
				json.put("position", position);
				jsonObject = json;
			} catch (JSONException e)
			{
			}

	        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
	            @Override
	            public void onResponse(JSONObject response) {
	            	Logger.log("response sendPostToChangeUserVideo " + response);
	                
	                // The server is stored before the result code is parsed. The order differs
	                // from the channel sender, but the effect is the same.
	                SharedPreferencesHelper.putActiveCoreServer(finalDns);
	                
	                ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
	                if (metaMessage.code == ErrorCodes.OK)
	                {
	                	Alerts.showAlert(context,context.getString(R.string.successfully_sent_cast_title), context.getString(R.string.successfully_sent_cast_text), context.getString(R.string.ok));
	                }
	                else if (metaMessage.code == ErrorCodes.UNAUTHORIZED_401 || metaMessage.code == ErrorCodes.TOKEN_EXPIRED_700 || metaMessage.code == ErrorCodes.NO_VALID_AUTH_RECIVED_701 || metaMessage.code == ErrorCodes.INVALID_AUTHENTICATION_712)
	        		{
	                	// The refresher string joins three parts. For "m1", "v3" and "120" it is
	                	// "m1_v3_120".
	                	TokenRefresher.getNewToken(hostServerPositionInServerList,  context, "sendPostToChangeUserVideo", macAddress+"_"+userVideoId+"_"+position);
	        		}
	                else  if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710)
			        {
			        }
	            }
	        }, new Response.ErrorListener() {
	        	@Override
				public void onErrorResponse(VolleyError error)
	        	{
	        		int hostServerPositionInServerListNew = hostServerPositionInServerList + 1;
	        		Logger.log("sendPostToChangeUserVideo error  " + hostServerPositionInServerListNew);
					// A network error moves on to the next listed server, with the same arguments.
					sendPostToChangeUserVideo(hostServerPositionInServerListNew, context, macAddress, userVideoId, position);
				}
			}) {
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                return Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
	            }
	        };

	        // Adding request to request queue
	        AppController.getInstance().addToRequestQueue(jsonObjReq);
		}
		else Helper.pingGoogleToCheckNetwork(context, "OTH", true, null);
	}
	
	/**
	 * Same retry scheme, with the endpoint chosen by gcmPlayTypeVod. Exactly "startedFromGCMVod"
	 * selects the playpurchasedvod path; any other value, such as "startedFromGCMVodTrailer",
	 * selects playvodtrailer.
	 */
	public static void sendPostToChangeVod(final int hostServerPositionInServerList, final Context context, final String macAddress, final String vodId, final String position, final String gcmPlayTypeVod)
	{
		if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList)
		{	
			// Here url is only the relative path. url1 below adds the server and "/zalvomex/" and
			// is what the request actually uses.
			final String url = gcmPlayTypeVod.equals("startedFromGCMVod") ? "notifications/gcm/user/playpurchasedvod" : "notifications/gcm/user/playvodtrailer";

			String dns = SharedPreferencesHelper.getActiveCoreServer();
			String url1 = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/" + url;
			if (hostServerPositionInServerList != -1)
			{
				url1 = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/" + url;
				dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
			}
			Logger.log("getServers url " + url1);
			
	        final String finalDns = dns;
	        Logger.log("VolleyTasks - sendPostToChangeVod");
	        JSONObject jsonObject = null;
			try
			{
				JSONObject json = new JSONObject();
				json.put("macAddress", macAddress);
				json.put("resourceId", vodId);
				// The body matches the user-video sender: target MAC, resourceId and position.
				json.put("position", position);
				jsonObject = json;
			} catch (JSONException e)
			{
			}

			Logger.log("VolleyTasks - sendPostToChangeVod" + jsonObject);

	        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url1, jsonObject, new Response.Listener<JSONObject>() {
	            @Override
	            public void onResponse(JSONObject response) {
	            	Logger.log("response sendPostToChangeVod " + response);

	                SharedPreferencesHelper.putActiveCoreServer(finalDns);

	                ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
	                if (metaMessage.code == ErrorCodes.OK)
	                {
	                	Alerts.showAlert(context,context.getString(R.string.successfully_sent_cast_title), context.getString(R.string.successfully_sent_cast_text), context.getString(R.string.ok));
	                }
	                else if (metaMessage.code == ErrorCodes.UNAUTHORIZED_401 || metaMessage.code == ErrorCodes.TOKEN_EXPIRED_700 || metaMessage.code == ErrorCodes.NO_VALID_AUTH_RECIVED_701 || metaMessage.code == ErrorCodes.INVALID_AUTHENTICATION_712)
	        		{
	                	// The refresher string adds the type as a fourth part, for example
	                	// "m1_v3_120_startedFromGCMVod", so the retry can pick the same endpoint
	                	// again.
	                	TokenRefresher.getNewToken(hostServerPositionInServerList, context, "sendPostToChangeVod", macAddress+"_"+vodId+"_"+position+"_"+gcmPlayTypeVod);
	        		}
	                else  if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710)
			        {
			        }
	            }
	        }, new Response.ErrorListener() {
	        	@Override
				public void onErrorResponse(VolleyError error)
	        	{
		        	int hostServerPositionInServerListNew = hostServerPositionInServerList + 1;
		        	Logger.log("getServers error  " + hostServerPositionInServerListNew);
	        		// The type string is passed on to each retry, so every server is asked for the
	        		// same endpoint.
	        		sendPostToChangeVod(hostServerPositionInServerListNew, context, macAddress, vodId, position, gcmPlayTypeVod);
				}
			}) {
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                return Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
	            }
	        };

	        // Adding request to request queue
	        AppController.getInstance().addToRequestQueue(jsonObjReq);
		}
		else Helper.pingGoogleToCheckNetwork(context, "OTH", true, null);
	}
	
	/**
	 * Same scheme against the playtvprogram path, with position in the body. The log line below
	 * runs before the size check, so it is written even when the server list is exhausted.
	 */
	public static void sendPostToChangeTVProgram(final int hostServerPositionInServerList, final Context context, final String macAddress, final String tvProgramId, final String position)
	{
		Logger.log("VolleyTasks - sendPostToChangeTVProgram");

		if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList)
		{	
			String url1 = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/notifications/gcm/user/playtvprogram";
			String dns = SharedPreferencesHelper.getActiveCoreServer();
			if (hostServerPositionInServerList != -1)
			{
				url1 = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/notifications/gcm/user/playtvprogram";
				dns = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
			}
			Logger.log("getServers url " + url1);
			
	        final String url = url1;
	        final String finalDns = dns;
	        JSONObject jsonObject = null;
			try
			{
				JSONObject json = new JSONObject();
				json.put("macAddress", macAddress);
				json.put("resourceId", tvProgramId);
				// Same body shape as the user-video and VOD senders.
				json.put("position", position);
				jsonObject = json;
			} catch (JSONException e)
			{
			}

			
	        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
	            @Override
	            public void onResponse(JSONObject response) {
	            	Logger.log("response sendPostToChangeTVProgram " + response);

	                // Stored as the active server before the result code is checked, as in the
	                // other senders.
	                SharedPreferencesHelper.putActiveCoreServer(finalDns);
	                
	                ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
	                if (metaMessage.code == ErrorCodes.OK)
	                {
	                	Alerts.showAlert(context,context.getString(R.string.successfully_sent_cast_title), context.getString(R.string.successfully_sent_cast_text), context.getString(R.string.ok));
	                }
					else if (metaMessage.code == ErrorCodes.UNAUTHORIZED_401 || metaMessage.code == ErrorCodes.TOKEN_EXPIRED_700 || metaMessage.code == ErrorCodes.NO_VALID_AUTH_RECIVED_701 || metaMessage.code == ErrorCodes.INVALID_AUTHENTICATION_712)
					{
						// The refresher string is mac, program id and position joined by "_", for
						// example "m1_p9_0".
						TokenRefresher.getNewToken(hostServerPositionInServerList, context, "sendPostToChangeTVProgram", macAddress+"_"+tvProgramId+"_"+position);
					}
	                else  if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710)
			        {
			        }	            	
	            }
	        }, new Response.ErrorListener() {
	        	@Override
				public void onErrorResponse(VolleyError error)
	        	{
		        	int hostServerPositionInServerListNew = hostServerPositionInServerList + 1;
					Logger.log("sendPostToChangeTVProgram error  " + hostServerPositionInServerListNew);
					// A network error retries with the next listed server until the size check
					// stops the walk.
					sendPostToChangeTVProgram(hostServerPositionInServerListNew, context, macAddress, tvProgramId, position);
				}
			}) {
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                // As in the other senders, the headers carry the token stored when this
	                // attempt is built.
	                return Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
	            }
	    
	        };

	        // Adding request to request queue
	        AppController.getInstance().addToRequestQueue(jsonObjReq);
		}
		else Helper.pingGoogleToCheckNetwork(context, "OTH", true, null);
	}
	
}
