/*
 * Shows the signed-in user's profile in a full-screen dialog fragment and sends one of three kinds
 * of account update to the web server: name and e-mail from the Save button, password from a
 * two-field dialog, and telephone from a phone dialog followed by a confirmation dialog. Each path
 * ends in update_account with a code, which builds a JSON parameter set, turns it into a GET query
 * and sends it through Volley. On result code 0 the handler writes the new values into
 * UserProfileHandler. The finished_saving flag allows only one request at a time, and the typed_*
 * fields carry user input from the dialogs into the request and then into the success handler.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import misc.CheckIfValidText;
import misc.ConvertToMd5;
import misc.JsonParamsToString;

import objects.Country;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most view fields are public static, so they are reachable without an instance. Every call to
 * onCreateView reassigns them, so they refer to the views of the most recently created instance.
 */
public class AccountFragment extends DialogFragment {

	Button account_save_button;

	/**
	 * These are filled from UserProfileHandler when the view is created. The Save button reads
	 * them back into typed_firstname, typed_lastname and typed_mail.
	 */
	public static EditText account_email, first_name, last_name;

	CheckBox email;

	ImageView back_img;

	public static ImageView phone_arrow, password_arrow;

	TextView back;

	public static TextView 	bar_backTxt, phone_preview, password_preview, 
				password_header, phone_header;

	public static LinearLayout phone_preview_container, password_preview_container;
	
	/**
	 * These dialogs are built once per onCreateView and reused. Tapping a preview row shows one of
	 * them, and an invalid entry shows it again.
	 */
	public static AlertDialog password_alert, mobile_alert;

	/**
	 * Input is copied here when a dialog or the Save button is submitted. update_account reads
	 * these values to build the request, and the success handler reads them again to save them, so
	 * they must stay unchanged while a request is in flight.
	 */
	String typed_firstname,
	typed_lastname, typed_mail, typed_password,
	typed_mobile, typed_password_verify;

	public static EditText alert_password, alert_password_ver;

	public static EditText account_mobile;

	public static RadioButton mobile_radio;

	public static RadioButton landline_radio;

	SharedPreferences shared_preferences;

	/**
	 * finished_saving is false from the moment update_account starts a request until the response
	 * or error listener runs.
	 */
	Boolean finished_saving, enable_back;

	/**
	 * country_iso starts as the server's default country and is replaced by the user's stored
	 * country when Country.countryFromISO2 resolves it. It is sent as "cnty" and saved after a
	 * successful telephone update.
	 */
	public static String country_prefix, country_iso;

	public static TextView account_country_prefix;

	ImageView bar_back;

	public static TextView bar_title;

	public static ImageView flag_image;

	/**
	 * These views are inflated with no parent and attached to password_alert and mobile_alert
	 * through setView.
	 */
	public static View alert_pass_view, alert_mobile_view;

	/**
	 * Before each show, the OK handler of mobile_alert switches this dialog's message between the
	 * mobile text and the landline text.
	 */
	public static AlertDialog confirm_change_telephone_alert;

	/**
	 * Inflates the layout, fills the fields and previews from the stored profile, builds the three
	 * alert dialogs and wires every click and focus listener. It returns the root view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		String user_country = UserProfileHandler.country(getActivity());

		// These are reset for each new view, so a fresh instance can send a request at once.
		enable_back = true;
		finished_saving = true;
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		country_iso = ServerSettingHandler.defaultCountry(getActivity());

		View rootView = inflater.inflate(R.layout.fragment_account, container, false);

		// The chooser gets who_called = 2 as its argument. It is shown when the flag in the phone
		// dialog is tapped.
		Bundle bundle = new Bundle();
		bundle.putInt("who_called", 2);

		final ChooseCountryDialogFragment country_fragment = new ChooseCountryDialogFragment();
		country_fragment.setArguments(bundle);
		country_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

		phone_header = (TextView) rootView.findViewById(R.id.phone_header);

		password_header = (TextView) rootView.findViewById(R.id.password_header);

		account_email = (EditText) rootView.findViewById(R.id.account_email);

		first_name = (EditText) rootView.findViewById(R.id.account_first_name);

		last_name = (EditText) rootView.findViewById(R.id.account_last_name);

		phone_preview_container = (LinearLayout) rootView.findViewById(R.id.phone_preview_container);

		password_preview_container = (LinearLayout) rootView.findViewById(R.id.password_preview_container);

		phone_preview = (TextView) rootView.findViewById(R.id.phone_preview);

		password_preview = (TextView) rootView.findViewById(R.id.password_preview);

		first_name.setText(UserProfileHandler.fname(getActivity()));

		last_name.setText(UserProfileHandler.sname(getActivity()));

		account_email.setText(UserProfileHandler.email(getActivity()));

		email = (CheckBox) rootView.findViewById(R.id.check_email);

		back = (TextView) rootView.findViewById(R.id.back_txt);

		back_img = (ImageView) rootView.findViewById(R.id.backBut);

		// The phone preview is filled only when a stored country exists and resolves to a Country.
		// It shows the country's phone prefix and the stored mobile joined with no separator. If
		// the country does not resolve, country_iso keeps the server default.
		if(user_country != null) {
			Log.i("IQTaxi", "user_country: " + user_country);
			Country country = Country.countryFromISO2(getActivity(), user_country);
			if(country != null) {
				country_iso = user_country;
				phone_preview.setText(String.format(Locale.US, "%s%s",country.getPhone(), UserProfileHandler.mobile(getActivity())));
				Log.i("IQTaxi", String.format(Locale.US, "test: %s%s",country.getPhone(), UserProfileHandler.mobile(getActivity())));
			}
		}
		password_preview.setText(UserProfileHandler.user_open_pass(getActivity()));


		// One builder is reused for all three dialogs. Each create() takes the builder's state at
		// that moment, so order matters: the confirmation dialog is created first and gets no
		// custom view. The password and mobile dialogs then each set their own view, message and
		// buttons.
		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity());

		//region confirm_change_telephone_alert
		confirm_change_telephone_alert = dialog_builder
		        .setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.change_mobile_phone_process))
                .setPositiveButton(R.string.continue_word, new DialogInterface.OnClickListener() {
                    // "Continue" sends the telephone update (code 2) using typed_mobile,
                    // country_iso and the prefix text from the phone dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        update_account(2);
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false)
                .create();
		//endregion

		Boolean email_checked = shared_preferences.getBoolean("email_checked", false);
		// The checkbox is restored from the "email_checked" preference. It is then hidden, but its
		// state is still written back when Save is pressed.
		if(email_checked) {
			email.setChecked(true);
		}
		else {
			email.setChecked(false);
		}
		email.setVisibility(View.GONE);

		//region password_alert
		alert_pass_view = inflater.inflate(R.layout.change_password_alert, null);
		alert_password = (EditText) alert_pass_view.findViewById(R.id.password);
		alert_password_ver = (EditText) alert_pass_view.findViewById(R.id.password_ver);

		password_alert = dialog_builder
		.setView(alert_pass_view)
		.setTitle(getResources().getString(R.string.alert))
		.setMessage(getResources().getString(R.string.type_your_new_password))
		.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						typed_password = alert_password.getText().toString();

						typed_password_verify = alert_password_ver.getText().toString();

						// Input is rejected when either field is empty or the two differ. The
						// dialog has already closed on the button press, so it is posted to reopen
						// after 1000 ms. The fields keep what was typed, because they are cleared
						// only when a preview row is tapped.
						if(typed_password.isEmpty() || typed_password.length() <= 0 || typed_password_verify.isEmpty() || typed_password_verify.length() <= 0
								|| !typed_password.equals(typed_password_verify)) {

							// show the password dialog again after a short delay
							Handler handler = new Handler();
							// new Handler() binds to the calling thread's looper, here the UI
							// thread, so the delayed runnable may call show().
							handler.postDelayed(new Runnable() {
								public void run() {

									password_alert.show();

								}
							}, 1000);

						}
						else {

							// update_account(1) reads typed_password from this field, and the
							// success handler saves the same value.
							update_account(1);

						}

					}
				})
		.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

					}
				})	
				.setCancelable(false)
				.create();
		//endregion

		alert_mobile_view = inflater.inflate(R.layout.change_mobile_alert, null);

		account_country_prefix = (TextView) alert_mobile_view.findViewById(R.id.account_country_prefix);

		account_mobile = (EditText) alert_mobile_view.findViewById(R.id.account_mobile);

		mobile_radio = (RadioButton) alert_mobile_view.findViewById(R.id.mobile_radio);

		landline_radio = (RadioButton) alert_mobile_view.findViewById(R.id.landline_radio);

		flag_image = (ImageView) alert_mobile_view.findViewById(R.id.account_country_flag);

		// Tapping the flag opens the country chooser over the phone dialog.
		flag_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				country_fragment.show(getFragmentManager(), "choose_country_dialog_fragment");

			}
		});

		//region mobile_alert
		mobile_alert = dialog_builder
		.setView(alert_mobile_view)
		.setTitle(getResources().getString(R.string.alert))
        .setMessage(getResources().getString(R.string.type_your_new_telephone))
        .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    // The number is read from account_mobile and the prefix from the prefix label,
                    // as they are at the moment OK is pressed.
                    public void onClick(DialogInterface dialog, int id) {
						typed_mobile = account_mobile.getText().toString();
						country_prefix = account_country_prefix.getText().toString();

						// The radio choice sets which message the confirmation dialog shows.
						// update_account later sends the same choice as responsetype 0 for mobile
						// or 1 for landline.
						if(mobile_radio.isChecked()) {
							Log.i("IQTaxi", "mobile is checked");
							confirm_change_telephone_alert.setMessage(getResources().getString(R.string.change_mobile_phone_process));
						}
						else {
							Log.i("IQTaxi", "landline is checked");
							confirm_change_telephone_alert.setMessage(getResources().getString(R.string.change_phone_process));
						}

						// Only a non-empty number that passes CheckIfValidText.isValidMobile
						// reaches the confirmation dialog. Anything else reopens the phone dialog
						// after 1000 ms with the typed text kept.
						if(!typed_mobile.isEmpty() && typed_mobile.length() > 0 && CheckIfValidText.isValidMobile(typed_mobile)) {
							
							confirm_change_telephone_alert.show();

						}
						else {

							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {

									mobile_alert.show();

								}
							}, 1000);

						}

						Log.i("IQTaxi", country_prefix + " " + typed_mobile);

                    }
                })
        .setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
        .setCancelable(false)
        .create();
		//endregion

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Both the back text and the back image just dismiss the fragment. No unsaved
				// edits are sent.
				dismiss();
			}
		});

		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				dismiss();
			}
		});

		// Each opening resets the dialog: the number is cleared, Mobile is selected, and
		// country_iso, the prefix and the flag are reloaded from the stored country. A country
		// picked on an earlier opening therefore does not carry over.
		phone_preview_container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				account_mobile.setText("");
				mobile_radio.setChecked(true);
				if(user_country != null) {
					Log.i("IQTaxi", "user_country: " + user_country);
					country_iso = user_country;
					Country country = Country.countryFromISO2(getActivity(), country_iso);
					if(country != null) {

						account_country_prefix.setText(country.getPhone());
						// The flag URL is built from the lowercase ISO code, so "GR" gives
						// ".../gr.gif". Picasso then loads the image into flag_image.
						String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
						Log.i("IQTaxi", flag_url);
						Picasso.with(getActivity())
								.load(flag_url)
								.into(flag_image);

					}
				}
				mobile_alert.show();
			}
		});

		password_preview_container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both fields are cleared so the mismatch check at the OK button compares only
				// newly typed text.
				alert_password.setText("");
				alert_password_ver.setText("");
				password_alert.show();
			}
		});

		// The preview text itself has a listener too, so a tap on the text opens the same dialog
		// as a tap elsewhere on the row.
		password_preview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.i("IQTaxi", "clicked password_preview");
				alert_password.setText("");
				alert_password_ver.setText("");
				password_alert.show();
			}
		});

		account_save_button = (Button)rootView.findViewById(R.id.settings_save_button);

		account_save_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The hidden checkbox's state is saved to preferences before validation, whether
				// or not the update is later sent.
				if(email.isChecked()){

					shared_preferences.edit().putBoolean("email_checked", true).apply();

				}
				else {					

					shared_preferences.edit().putBoolean("email_checked", false).apply();

				}

				typed_firstname = "";
				typed_lastname = "";
				typed_mail = "";

				typed_firstname = first_name.getText().toString();

				typed_lastname = last_name.getText().toString();

				typed_mail = account_email.getText().toString();

				boolean valid_firstname = true;

				boolean valid_lastname = true;

				boolean valid_mail = true;

				// Only the e-mail is checked here; valid_firstname and valid_lastname keep their
				// initial values. A non-empty address that fails isValidEmailAddress shows the
				// invalid-email alert and sends nothing.
				valid_mail = CheckIfValidText.isValidEmailAddress(typed_mail);

				// an empty e-mail is allowed
				if(typed_mail.length() <= 0) {
					valid_mail = true;
				}

				if(!valid_mail) {

					// This stops the Save highlight that the focus listeners started, so the
					// button stops pulsing while the alert is shown.
					account_save_button.clearAnimation();

					new AlertDialog.Builder(getActivity())
			        .setTitle(getResources().getString(R.string.alert))
			        .setMessage(getResources().getString(R.string.invalid_email_msg))
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	
			            }
			         })
			        .setCancelable(false)
			        .create().show();

				}
				else if(valid_firstname && valid_lastname) {

					update_account(0);

				}
				else {

					account_save_button.clearAnimation();

					new AlertDialog.Builder(getActivity())
			        .setTitle(getResources().getString(R.string.alert))
			        .setMessage(getResources().getString(R.string.please_check_firstname_and_lastname))
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	
			            }
			         })
			        .setCancelable(false)
			        .create().show();
				}
			}
		});

		// The listener runs on both focus gain and focus loss, so moving between the three text
		// fields restarts the highlight each time.
		account_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				animate_button();
			}
		});

		first_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				animate_button();
			}
		});

		last_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				animate_button();
			}
		});

		phone_arrow = (ImageView) rootView.findViewById(R.id.phone_arrow);
		password_arrow = (ImageView) rootView.findViewById(R.id.password_arrow);

		// getLayoutDirection needs API 17. On right-to-left layouts the row arrows are mirrored by
		// flipping their horizontal scale.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Configuration config = getResources().getConfiguration();
			if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				phone_arrow.setScaleX(-1f);
				password_arrow.setScaleX(-1f);
			}
		}

		return rootView;
	}

	// who_called: 0 = name and e-mail, 1 = password, 2 = telephone
	public void update_account(int who_called) {

		// A second call while a request is pending only shows a toast and does not queue anything.
		// Both Volley listeners set the flag back to true.
		if(!finished_saving) {

			Toast toast = Toast.makeText(getActivity(), getResources().getText(R.string.wait_while_loading2), Toast.LENGTH_SHORT);
			toast.show();

		}
		else {

			finished_saving = false;

			JSONObject params = new JSONObject();

			if(who_called == 0) {

				// This maps a bare language code to a full locale tag for the "lang" parameter.
				JSONObject lang_dict = new JSONObject();
				try {
					lang_dict.put("en", "en_US");
					lang_dict.put("el", "el_GR");
					lang_dict.put("tr", "tr_TR");
					lang_dict.put("de", "de_DE");
					lang_dict.put("es", "es_ES");
					lang_dict.put("bg", "bg_BG");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String lang_for_send;
				// Below Lollipop the raw locale string is sent. From Lollipop on it is looked up
				// in lang_dict: "de" becomes "de_DE", while a key that is absent, such as "fr_FR",
				// makes getString throw, and the raw "fr_FR" is sent instead.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
					lang_for_send = getResources().getConfiguration().locale.toString();
					Log.i("IQTaxi", "current language: " + lang_for_send);
				} else {
					try {
						lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
					} catch (JSONException e) {
						e.printStackTrace();
						lang_for_send = getResources().getConfiguration().locale.toString();
					}
					Log.i("IQTaxi", "current language: " + lang_for_send);
				}

				Log.i("IQTaxi", "UPDATE_ALL");
				try {
					// The name and e-mail values come from the typed_* fields the Save button
					// filled, passed through Uri.encode because they end up in the URL query.
					params.put("email", Uri.encode(typed_mail,"utf-8"));
					params.put("fname", Uri.encode(typed_firstname,"utf-8"));
					params.put("sname", Uri.encode(typed_lastname,"utf-8"));
					params.put("sid", getResources().getString(R.string.server_id));
					params.put("dev", "Android");
					params.put("token", UserProfileHandler.token(getActivity()));
					params.put("lang", lang_for_send);

				} catch (JSONException e) {

					e.printStackTrace();
				}

			}else if(who_called == 1) {

				Log.i("IQTaxi", "UPDATE_PASSWORD");

				try {
					// Both the MD5 of the typed password and the typed text itself are sent, taken
					// from the password dialog.
					params.put("pass", ConvertToMd5.md5(typed_password));
					params.put("passopen", typed_password);
					params.put("sid", getResources().getString(R.string.server_id));
					params.put("dev", "Android");
					params.put("token", UserProfileHandler.token(getActivity()));

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}else if(who_called == 2) {

				// The language mapping is the same as for code 0.
				JSONObject lang_dict = new JSONObject();
				try {
					lang_dict.put("en", "en_US");
					lang_dict.put("el", "el_GR");
					lang_dict.put("tr", "tr_TR");
					lang_dict.put("de", "de_DE");
					lang_dict.put("es", "es_ES");
					lang_dict.put("bg", "bg_BG");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String lang_for_send;
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
					lang_for_send = getResources().getConfiguration().locale.toString();
					Log.i("IQTaxi", "current language: " + lang_for_send);
				} else {
					try {
						lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
					} catch (JSONException e) {
						e.printStackTrace();
						lang_for_send = getResources().getConfiguration().locale.toString();
					}
					Log.i("IQTaxi", "current language: " + lang_for_send);
				}


				// The telephone update resends the stored profile (e-mail, password, names,
				// address and city) from UserProfileHandler along with the new number. Unsaved
				// edits in the name fields are therefore not included.
				try {
					params.put("email", UserProfileHandler.email(getActivity()));
					params.put("pass", ConvertToMd5.md5(UserProfileHandler.user_open_pass(getActivity())));
					params.put("passopen", UserProfileHandler.user_open_pass(getActivity()));
					params.put("mobile", typed_mobile);
					params.put("fname", Uri.encode(UserProfileHandler.fname(getActivity()),"utf-8"));
					params.put("sname", Uri.encode(UserProfileHandler.sname(getActivity()),"utf-8"));
					params.put("add", Uri.encode(UserProfileHandler.address(getActivity()),"utf-8"));
					params.put("city", Uri.encode(UserProfileHandler.city(getActivity()),"utf-8"));
					params.put("cnty", country_iso);
					// The prefix is sent without its plus sign, so a label of "+30" becomes "30".
					// The same value is saved on success.
					params.put("cntyCode", account_country_prefix.getText().toString().replace("+", ""));
					params.put("sid", getResources().getString(R.string.server_id));
					params.put("dev", "Android");
					params.put("token", UserProfileHandler.token(getActivity()));
					params.put("lang", lang_for_send);
					// Mobile sends responsetype 0; otherwise landline sends 1.
					if(mobile_radio.isChecked()) {
						params.put("responsetype", 0);
					}
					else {
						params.put("responsetype", 1);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			if(params != null) {
				// The converted parameters are appended directly after the calltype query. The log
				// line only prints the URL without them.
				String stringParams = JsonParamsToString.convertToString(params);
				// A new request queue is created for each update.
				RequestQueue queue_request = Volley.newRequestQueue(getActivity());
				queue_request.start();

				String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
				String url = web_server_url + "?calltype=updateV2" + stringParams;

				Log.i("IQTaxi", "Update User url: " + web_server_url + "?calltype=updateV2");

				// Prepare the Request
				JsonObjectRequest updateRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The fragment may have been detached before the response arrives.
						// Returning early avoids getActivity() and getResources() on a detached
						// fragment, but finished_saving then stays false.
						if (!isAdded()) return;
						Log.i("IQTaxi", "Response of update: " + response);

						// If "resultCode" is missing or is not an int, the 9999 default is left in
						// place, and the switch falls to the generic service-unavailable alert.
						int update_status = 9999;
						try {
							update_status = response.getInt("resultCode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						switch (update_status) {
							case 0: //SUCCESS
								Log.i("IQTaxi", "SUCCESS");
								// On success, codes 0 and 1 save the new values and dismiss the
								// fragment. Code 2 saves the mobile number, country and prefix,
								// turns autologin off and finishes the host activity.
								if(who_called == 1) {
									UserProfileHandler.save_user_open_pass(getActivity(), typed_password);
									UserProfileHandler.printer(getActivity());
									dismiss();
								}else if(who_called == 0) {
									UserProfileHandler.save_fname(getActivity(), typed_firstname);
									UserProfileHandler.save_sname(getActivity(), typed_lastname);
									UserProfileHandler.save_email(getActivity(), typed_mail);
									UserProfileHandler.printer(getActivity());
									dismiss();
								}else if(who_called == 2) {
									UserProfileHandler.save_mobile(getActivity(), typed_mobile);
									UserProfileHandler.save_cnty(getActivity(), country_iso);
									UserProfileHandler.save_cntyCode(getActivity(), account_country_prefix.getText().toString().replace("+", ""));
									UserProfileHandler.printer(getActivity());
									UserProfileHandler.save_autologin(getActivity(), false);
									getActivity().finish();
								}
								break;
							// Each non-zero code shows an alert with a fixed message for that code
							// and leaves the fragment open, so the user can edit and try again.
							case -1://USED_PHONE
								Log.i("IQTaxi", "USED_PHONE");
								new AlertDialog.Builder(getActivity())
										.setTitle(getResources().getString(R.string.alert))
										.setMessage(getResources().getString(R.string.mobile_already_in_use))
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {

											}
										})
										.setCancelable(false)
										.create().show();
								break;
							case 1://BLOCKED
								Log.i("IQTaxi", "BLOCKED");
								new AlertDialog.Builder(getActivity())
										.setTitle(getResources().getString(R.string.alert))
										.setMessage(getResources().getString(R.string.blocked_phone))
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {

											}
										})
										.setCancelable(false)
										.create().show();
								break;
							case 2://DB_EXCEPTION
								Log.i("IQTaxi", "DB_EXCEPTION");
								new AlertDialog.Builder(getActivity())
										.setTitle(getResources().getString(R.string.alert))
										.setMessage(getResources().getString(R.string.service_unavailable))
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {

											}
										})
										.setCancelable(false)
										.create().show();
								break;
							case -2://PENDING_REGISTRATION
								Log.i("IQTaxi", "PENDING_REGISTRATION");
								new AlertDialog.Builder(getActivity())
										.setTitle(getResources().getString(R.string.alert))
										.setMessage(getResources().getString(R.string.account_under_validation))
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {

											}
										})
										.setCancelable(false)
										.create().show();
								break;
							case -3://WRONG_CREDENTIALS
								Log.i("IQTaxi", "WRONG_CREDENTIALS");
								new AlertDialog.Builder(getActivity())
										.setTitle(getResources().getString(R.string.alert))
										.setMessage(getResources().getString(R.string.invalid_login_msg))
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {

											}
										})
										.setCancelable(false)
										.create().show();
								break;
							default:
								Log.i("IQTaxi", "ERROR");
								new AlertDialog.Builder(getActivity())
										.setTitle(getResources().getString(R.string.alert))
										.setMessage(getResources().getString(R.string.service_unavailable))
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {

											}
										})
										.setCancelable(false)
										.create().show();
								break;
						}

						// This runs after every switch branch, so any result code stops the
						// highlight and allows the next request.
						account_save_button.clearAnimation();
						finished_saving = true;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network or parse failure also clears the highlight and the in-flight
						// flag, then shows the service-unavailable alert.
						if (!isAdded()) return;
						Log.i("IQTaxi", "Error Response: " + error);
						account_save_button.clearAnimation();
						finished_saving = true;
						new AlertDialog.Builder(getActivity())
								.setTitle(getResources().getString(R.string.alert))
								.setMessage(getResources().getString(R.string.service_unavailable))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								})
								.setCancelable(false)
								.create().show();

					}
				});
				queue_request.add(updateRequest);
			}
			else {
				finished_saving = true;
			}
		}
	}

	/**
	 * When the fragment is shown as a dialog, its window gets the up-down animation style.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
		return dialog;
	}

	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Log.i("IQTaxi", "Dismissed");
	}

	/**
	 * A new highlight animation is loaded on each call and started on the Save button. It runs
	 * until a validation alert or a server response calls clearAnimation.
	 */
	public void animate_button() {

		Animation highlight = AnimationUtils.loadAnimation(getActivity(), R.anim.highlight);
		account_save_button.startAnimation(highlight);

	}
}
