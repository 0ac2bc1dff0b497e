/*
 * Singleton SDK that, once built with a context and a non-empty key, registers the app with a
 * server or reuses the stored key. Registration happens on first run or after a version or key
 * change. Otherwise it only uploads any crash trace saved earlier. It installs a crash handler
 * whose callback posts each crash as JSON, or appends it to a private trace file for a later
 * retry. It also offers a feedback dialog, direct feedback submission, and an update check that
 * can show an alert and download an APK with a progress bar. Network work runs in AsyncTasks, and
 * several public entry points do nothing until pellerenSecretKey has been set by initConfig.
 */
package com.pelleren;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelleren.interfaces.PellerenCallback;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenCrashReporter;
import com.pelleren.utils.PellerenError;
import com.pelleren.utils.PellerenId;
import com.pelleren.utils.PellerenNetworkUtils;
import com.pelleren.utils.PellerenUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PellerenSDK {

	/**
	 * fromInt maps a spinner position to a constant by ordinal, so reordering these constants
	 * changes which category a given position selects.
	 */
	public enum PellerenFeedbackCategory {
		FEEDBACK, BUG, FEATURE_REQUEST, OTHER
	}

	/**
	 * DEFAULT passes the crash on to the previously installed handler after reporting it; SILENT
	 * logs it and kills the process with exit status 10.
	 */
	public enum CrashReportingMode {
		DEFAULT, SILENT
	}

	static final String NETWORKINFO = "network_state";
	static final String DEVICEINFO = "device_info";
	/**
	 * Appears only in log messages, while SDK_VERSION_CODE is the value sent to the server as
	 * "pelleren_sdk".
	 */
	static final String SDK_VERSION = "PellerenAndroidSDK 1.0";
	static final String SDK_VERSION_CODE = "1.0";
	/**
	 * Preference keys under which the last registered app version code and key are stored; initsdk
	 * compares against them on the next start.
	 */
	static final String PELLEREN_VERSION_CODE = "version_code";
	static final String PELLEREN_APP_ID = "secret_key";
	static final String INVALID_INPUT_DESC = "Please enter valid feedback";
	/**
	 * Used both as the toast text and as the PellerenError message when feedback submission fails.
	 */
	static final String NETWORK_ERROR = "Error occured, please check network connection";
	/**
	 * Created once under the class lock; later getPellerenSDKInstance calls return it and ignore
	 * their arguments.
	 */
	private static PellerenSDK sInstance = null;
	private Context context;
	/**
	 * Preference key for the generated device id; it is only read, never reassigned.
	 */
	private String PELLEREN_DEVICE_ID = "uuid";
	private CrashReportingMode defaultReportingMode = CrashReportingMode.DEFAULT;
	/**
	 * Null until initConfig sets it, and emptied when online registration fails, so an empty value
	 * means the SDK is not configured.
	 */
	private String pellerenSecretKey;
	/**
	 * Consulted only when the init or offline task installs the handler, so clearing it afterwards
	 * does not remove a handler already installed.
	 */
	private boolean enableCrash = true;
	/**
	 * -1 marks "not measured yet"; initWindow fills both once, and getDeviceState and
	 * openDefaultDialog read them.
	 */
	private int screenWidth = -1;
	private int screenHeight = -1;
	PellerenFeedbackCategory defaultfeedbackCategory = PellerenFeedbackCategory.FEEDBACK;
	/**
	 * Kept so unRegisterUpdateReceiver can dismiss the update alert that is showing.
	 */
	AlertDialog dialog = null;
	/**
	 * At most one update check and one download are tracked; starting a new one cancels the
	 * unfinished previous task.
	 */
	AsyncTask<Void, Void, JSONObject> updateTask = null;
	AsyncTask<Void, Integer, Boolean> downloadTask = null;
	/**
	 * Cleared by unRegisterUpdateReceiver, so a check that finishes afterwards skips its dialog.
	 */
	Activity receiverActivity;
	PellerenCrashReporter exceptionHandler;
	/**
	 * Handed to the crash reporter, which calls back with the previous handler, the thread and the
	 * throwable; reportLogs does the reporting.
	 */
	PellerenCallback callback = new PellerenCallback() {

		@Override
		public void submitLogs(UncaughtExceptionHandler ehandler, Thread t,
				Throwable e) {
			reportLogs(ehandler, t, e);
		}
	};
	/**
	 * Optional developer data; it is sent as "devuuid" in init, crash and feedback payloads only
	 * when non-empty.
	 */
	private String meta_data = "";

	/**
	 * Null or empty input is logged and ignored, so this method cannot clear a value set earlier.
	 */
	public void addMetaData(String meta_data) {
		if (!TextUtils.isEmpty(meta_data)) {
			this.meta_data = meta_data;
		} else {
			PellerenUtils.writelog("Invalid identifier");
		}
	}

	/**
	 * Each failed check returns early, yet the object is still cached as the singleton, so a bad
	 * first call leaves an instance whose key-gated methods do nothing.
	 */
	PellerenSDK(Context context, String secret_key) {
		if (context != null) {
			this.context = context;
		} else {
			PellerenUtils
					.writelog("invalid parameters,  failed to get PellerenSDK instance");
			return;
		}

		if (!PellerenUtils.permissionLookup(this.context,
				Manifest.permission.INTERNET)) {
			PellerenUtils
					.writelog("please add android.permission.INTERNET in manifest file, failed to get PellerenSDK instance");
			return;
		}

		if (TextUtils.isEmpty(secret_key)) {
			PellerenUtils
					.writelog("invalid secret_key, failed to get PellerenSDK instance");
			return;
		}

		PellerenUtils.writelog("initializing " + SDK_VERSION);
		initsdk(secret_key);

	}

	/**
	 * Like the two-argument constructor, but meta_data is required; it is stored before initsdk so
	 * that the registration payload already carries it.
	 */
	PellerenSDK(Context context, String secret_key, String meta_data) {
		if (context != null) {
			this.context = context;
		} else {
			PellerenUtils
					.writelog("invalid parameters, failed to get PellerenSDK instance");
			return;
		}

		if (!PellerenUtils.permissionLookup(this.context,
				Manifest.permission.INTERNET)) {
			PellerenUtils
					.writelog("please add android.permission.INTERNET in manifest file, failed to get PellerenSDK instance");
			return;
		}

		if (TextUtils.isEmpty(secret_key)) {
			PellerenUtils
					.writelog("invalid secret_key,failed to get PellerenSDK instance");
			return;
		}

		if (TextUtils.isEmpty(meta_data)) {
			PellerenUtils
					.writelog("invalid developer data,failed to get PellerenSDK instance");
			return;
		} else {
			this.meta_data = meta_data;
		}

		PellerenUtils.writelog("initializing " + SDK_VERSION);
		initsdk(secret_key);

	}

	/**
	 * A true flag reads the file from the Pelleren folder on external storage, and false reads it
	 * from the app files dir, matching where startdDownload wrote it. Any exception returns false,
	 * which makes the caller fall back to opening the URL in a browser.
	 */
	private boolean InstallFile(Activity activity, boolean internalStorage,
			String file_name) {
		boolean result = false;
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = null;
		try {
			if (internalStorage) {
				file = new File(Environment.getExternalStorageDirectory()
						+ "/Pelleren/" + file_name);
			} else {
				file = new File(activity.getFilesDir(), file_name);
			}
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			activity.startActivity(intent);
			result = true;
		} catch (Exception e) {
			result = false;
			return result;
		}

		return result;
	}

	/**
	 * Returns the whole trace file with each line followed by the platform separator. It returns
	 * "" when ctx is null or no file exists, and whatever was read so far if an IOException
	 * occurs.
	 */
	public static String checkOfflineCrash(Context ctx) {

		StringBuffer buff = new StringBuffer();
		try {
			if (ctx == null) {
				return buff.toString();
			}
			String lineSeparator = System.getProperty("line.separator");

			BufferedReader input = new BufferedReader(new InputStreamReader(
					ctx.openFileInput("pelleren.trace")));

			String line = "";

			while ((line = input.readLine()) != null) {
				buff.append(line);
				buff.append(lineSeparator);
			}
			input.close();

		} catch (FileNotFoundException e) {
			PellerenUtils.writelog("crashreport:not found any crash");
		} catch (IOException e) {
			return buff.toString();
		}

		return buff.toString();
	}

	/**
	 * The file is deleted only when the server returned a non-null response, so a failed upload
	 * keeps it for the next start.
	 */
	private void clearCrashReports(JSONObject result) {
		if (result != null && context != null) {
			context.deleteFile("pelleren.trace");
		}
	}

	private void enableCrashReporting() {
		if (enableCrash) {
			PellerenUtils.writelog("configuring crash reporting");
			exceptionHandler = PellerenCrashReporter.getInstance();
			exceptionHandler.init(context, callback);
		}
	}

	/**
	 * Example: position 1 gives BUG, while an out-of-range position such as -1 (no selection)
	 * falls through to OTHER.
	 */
	static PellerenFeedbackCategory fromInt(int x) {
		for (PellerenFeedbackCategory y : PellerenFeedbackCategory.values()) {
			if (y.ordinal() == x) {
				return y;
			}
		}
		return PellerenFeedbackCategory.OTHER;
	}

	/**
	 * Nests the crash details under "crash" inside the common envelope with request_type "crash".
	 * The uuid is the stored device id, and lineno is sent as a string.
	 */
	private String getCrashReportJSON(String full_exception, String file,
			String classname, String method, int lineno)
			throws JSONException, PellerenError {
		JSONObject parameters = getDevicePostData("crash");
		JSONObject crashreport_details = new JSONObject();
		crashreport_details.put("full_exception", full_exception);
		crashreport_details.put("file", file);
		crashreport_details.put("class", classname);
		crashreport_details.put("method", method);
		crashreport_details
				.put("logcat", PellerenUtils.getLogSnapshot(context, ""));
		crashreport_details.put("memdump", PellerenUtils.getMemSnapShot());
		crashreport_details.put("lineno", Integer.toString(lineno));
		crashreport_details.put("device_state", getDeviceState());
		crashreport_details.put("uuid", PellerenUtils.readPreference(context,
				PELLEREN_DEVICE_ID));
		// devuuid is added after this put, but the same object is referenced, so it still appears
		// in the serialized result.
		parameters.put("crash", crashreport_details);
		if (!TextUtils.isEmpty(meta_data)) {
			crashreport_details.put("devuuid", meta_data);
		}
		return parameters.toString();
	}

	/**
	 * Common envelope for every request; request_type distinguishes "init", "crash", "feedback"
	 * and "config", and date is epoch milliseconds.
	 */
	private JSONObject getDevicePostData(String pot) throws JSONException {
		JSONObject device_post_data = new JSONObject();
		device_post_data.put("pelleren_sdk", SDK_VERSION_CODE);
		device_post_data.put("request_type", pot);
		device_post_data.put("date", System.currentTimeMillis());
		device_post_data.put("secret_key", pellerenSecretKey);
		device_post_data.put("app_version",
				PellerenUtils.getAppVersion(context));
		device_post_data.put("app_version_code",
				PellerenUtils.getAppVersionCode(context));
		if (context != null) {
			device_post_data.put("app_package", context.getPackageName());
		}
		return device_post_data;
	}

	/**
	 * Uses the cached screen size, which is still -1 if initWindow has not run, and adds
	 * network_state only when haveInternet returns something.
	 */
	private JSONObject getDeviceState() throws JSONException {
		JSONObject device_state = new JSONObject();
		JSONObject device_info = PellerenUtils.getDeviceInfo(screenWidth,
				screenHeight);
		device_state.put(DEVICEINFO, device_info);
		JSONObject network_info = PellerenUtils.haveInternet(context);
		if (network_info != null) {
			device_state.put(NETWORKINFO, network_info);
		}
		return device_state;
	}

	/**
	 * Maps a category to the server's tag string; null and OTHER both give "other".
	 */
	static String getOriginalCategory(PellerenFeedbackCategory feedbackCategory) {
		if (PellerenFeedbackCategory.BUG == feedbackCategory) {
			return "bug";
		} else if (PellerenFeedbackCategory.FEATURE_REQUEST == feedbackCategory) {
			return "feature";
		} else if (PellerenFeedbackCategory.FEEDBACK == feedbackCategory) {
			return "feedback";
		}
		return "other";
	}

	/**
	 * Minimal parameter set; initConfig overwrites secret_key with the key being registered, since
	 * the field is not set yet at that point.
	 */
	private JSONObject getParameters() throws JSONException {
		JSONObject parameters = new JSONObject();
		parameters.put("secret_key", pellerenSecretKey);
		parameters.put("pelleren_sdk", SDK_VERSION_CODE);
		return parameters;
	}

	/**
	 * The class lock makes concurrent first calls build a single instance.
	 */
	public static PellerenSDK getPellerenSDKInstance(Context context,
			String secret_key) {
		synchronized (PellerenSDK.class) {
			if (sInstance == null) {
				sInstance = new PellerenSDK(context, secret_key);
			}
			return sInstance;
		}
	}

	public static PellerenSDK getPellerenSDKInstance(Context context,
			String secret_key, String meta_data) {
		synchronized (PellerenSDK.class) {
			if (sInstance == null) {
				sInstance = new PellerenSDK(context, secret_key, meta_data);
			}
			return sInstance;
		}
	}

	/**
	 * The offline path, used when the version and key are unchanged, sets the key immediately and
	 * only uploads stored crashes. The online path registers in the background. Only after the
	 * network call returns without a PellerenError does it set the key and persist the key and
	 * version code, so the next start with the same values goes offline. On failure the key is
	 * emptied and the "init" preference is set to false.
	 */
	private void initConfig(final boolean online, final boolean new_install,
			final String version_code, final String secret_key) {
		synchronized (this) {
			if (context == null) {
				return;
			}

			if (!online) {
				pellerenSecretKey = secret_key;
				PellerenUtils.writelog("confiured " + SDK_VERSION
						+ " successfully");
				sendOfflineCrash();
				return;
			}

			AsyncTask<String, Void, String> at = new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {
					JSONObject postData;
					JSONObject config_msg;
					JSONObject success = null;
					try {
						// These run first because the payload below reads the stored device id and
						// the measured screen size, and the crash handler should be active as
						// early as possible.
						initDeviceId();
						initWindow();
						enableCrashReporting();
						postData = getDevicePostData("init");
						// Overrides the envelope's secret_key and app_version_code with the values
						// being registered.
						postData.put("secret_key", secret_key);
						postData.put("new_install", new_install);
						postData.put("app_version_code", version_code);
						config_msg = new JSONObject();
						config_msg.put("device_state", getDeviceState());
						config_msg.put("locale", Locale.getDefault());
						config_msg
								.put("uuid", PellerenUtils.readPreference(
										context, PELLEREN_DEVICE_ID));
						if (!TextUtils.isEmpty(meta_data)) {
							config_msg.put("devuuid", meta_data);
						}
						postData.put("init", config_msg);
						JSONObject parameters = getParameters();
						parameters.put("secret_key", secret_key);
						success = PellerenNetworkUtils.initConfig(
								parameters.toString(), postData.toString());
						// A null activity means the server message is only logged, because
						// showToastMessage returns early without an activity.
						parseResult(null, success);

						pellerenSecretKey = secret_key;
						PellerenUtils.writePreference(context,
								PELLEREN_APP_ID, pellerenSecretKey);
						PellerenUtils.writePreference(context,
								PELLEREN_VERSION_CODE, version_code);
						PellerenUtils.writelog("confiured " + SDK_VERSION
								+ " successfully");
						// Runs after the key is set, so the crash upload carries the newly
						// registered key.
						submitCrashes();
					} catch (PellerenError e) {
						pellerenSecretKey = "";
						PellerenUtils.writePreference(context, "init", false);
						PellerenUtils.writelog("failed to configure "
								+ SDK_VERSION + " " + e.getMessage());
					} catch (JSONException e) {
						pellerenSecretKey = "";
						PellerenUtils.writePreference(context, "init", false);
						PellerenUtils.writelog("failed to configure "
								+ SDK_VERSION + " " + e.getMessage());
					}
					return "";
				}
			};
			at.execute();
		}
	}

	/**
	 * The id is generated only when none is stored; an empty result is not saved, so generation is
	 * tried again on the next init.
	 */
	private void initDeviceId() {
		if (TextUtils.isEmpty(PellerenUtils.readPreference(context,
				PELLEREN_DEVICE_ID))) {
			PellerenId pellerenSDKIdUtils = new PellerenId(context);
			if (pellerenSDKIdUtils != null) {
				String id = pellerenSDKIdUtils.get();
				if (!TextUtils.isEmpty(id)) {
					PellerenUtils.writePreference(context, PELLEREN_DEVICE_ID,
							id);
				}
			}
		}
	}

	/**
	 * Measures the default display once; later calls keep the first values even if the orientation
	 * changes.
	 */
	private void initWindow() {
		if (screenWidth == -1 || screenHeight == -1) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			this.screenWidth = dm.widthPixels;
			this.screenHeight = dm.heightPixels;
		}
	}

	/**
	 * Example: stored version "5" with app version "6" registers online as a new install. Same
	 * version and same key (case-insensitive) takes the offline path. Same version with a
	 * different key clears the stored key and registers online. A missing app version code stops
	 * configuration entirely.
	 */
	private void initsdk(String secret_key) {

		if (context == null || TextUtils.isEmpty(secret_key)) {
			PellerenUtils.writelog("invalid parameters, failed to confiure sdk");
			return;
		}

		String defaultVersionCode = PellerenUtils.getAppVersionCode(context);

		if (TextUtils.isEmpty(defaultVersionCode)) {
			PellerenUtils.writelog("invalid versionCode, failed to confiure sdk.");
			return;
		}

		String curVersionCode = PellerenUtils.readPreference(context,
				PELLEREN_VERSION_CODE);

		if (TextUtils.isEmpty(curVersionCode)
				|| !curVersionCode.equalsIgnoreCase(defaultVersionCode)) {
			initConfig(true, true, defaultVersionCode, secret_key);
		} else {
			String oldSecretKey = PellerenUtils.readPreference(context,
					PELLEREN_APP_ID);
			if (!oldSecretKey.equalsIgnoreCase(secret_key)) {
				PellerenUtils.clearPreference(context, PELLEREN_APP_ID);
				initConfig(true, true, defaultVersionCode, secret_key);
			} else {
				initConfig(false, false, defaultVersionCode, oldSecretKey);
			}
		}

	}

	/**
	 * Controls are found by tag in PellerenView; a missing button simply gets no handler, and a
	 * missing input makes submit do nothing.
	 */
	private void openDefaultDialog(final Activity activity,
			final PellerenListener actionListener) {

		PellerenView pellerenView = new PellerenView(activity);
		if (pellerenView != null) {

			final Dialog screenDialog = new Dialog(activity,
					android.R.style.Theme_Translucent_NoTitleBar);
			final EditText feedback = (EditText) pellerenView
					.findViewWithTag("pelleren_feedback");
			final EditText email = (EditText) pellerenView
					.findViewWithTag("pelleren_email");
			final Spinner feedbackCategory = (Spinner) pellerenView
					.findViewWithTag("pelleren_feedback_category");
			final CheckBox addinfocheckbox = (CheckBox) pellerenView
					.findViewWithTag("pelleren_addinfo_checkbox");

			Button submit = (Button) pellerenView
					.findViewWithTag("pelleren_send");

			if (submit != null) {
				submit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (feedback == null || email == null
								|| addinfocheckbox == null
								|| feedbackCategory == null) {
							return;
						}

						String feedbackText = feedback.getText().toString();
						String emailId = email.getText().toString();
						// The email is optional, but a non-empty one must pass validateEmail;
						// otherwise the dialog stays open with an error on the field.
						if (!TextUtils.isEmpty(emailId)
								&& !validateEmail(emailId)) {
							email.setError("Please enter valid email.");
							return;
						}
						int position = feedbackCategory
								.getSelectedItemPosition();
						// Stored in the shared field, so the last choice stays there for the life
						// of the instance.
						defaultfeedbackCategory = fromInt(position);
						if (!TextUtils.isEmpty(feedbackText)) {
							// The dialog closes before the network call, and the result arrives
							// later as a toast and a listener callback.
							if (screenDialog.isShowing()) {
								screenDialog.dismiss();
							}
							PellerenUtils.writelog("feedback:submitting feedback");
							showToastMessage(activity,
									"Please wait, submitting feedback.");
							submitFeedback(activity, actionListener, emailId,
									feedbackText, defaultfeedbackCategory,
									addinfocheckbox.isChecked());
						} else {
							// Empty feedback keeps the dialog open, marks the field and reports
							// the error to the listener, if there is one.
							feedback.setError("Please enter valid feedback.");
							reportErrorBack(actionListener, new PellerenError(
									"Please enter valid feedback."));
						}
					}
				});
			}

			Button cancel = (Button) pellerenView
					.findViewWithTag("pelleren_cancel");

			if (cancel != null) {
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						screenDialog.dismiss();
					}
				});
			}

			// The smaller screen side keeps the dialog at portrait width in either orientation,
			// e.g. 1080x1920 gives 1080; an unmeasured -1 size falls back to MATCH_PARENT.
			int dialogWidth = Math.min(screenWidth, screenHeight);

			if (dialogWidth <= 0) {
				dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			}

			// Must come before setContentView, since Android rejects window features requested
			// after content is set.
			screenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			screenDialog.getWindow().setLayout(dialogWidth,
					ViewGroup.LayoutParams.MATCH_PARENT);
			screenDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			screenDialog.setContentView(pellerenView);
			screenDialog.show();
		}

	}

	/**
	 * Runs in the background: installs the crash handler, prepares the device id and screen size,
	 * then uploads any stored trace.
	 */
	private void sendOfflineCrash() {
		synchronized (this) {
			if (context == null) {
				PellerenUtils.writelog("crashreport:" + NETWORK_ERROR);
				return;
			}
			AsyncTask<String, Void, String> at = new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {
					enableCrashReporting();
					initDeviceId();
					initWindow();
					return submitCrashes();
				}

			};
			at.execute();
		}

	}

	/**
	 * Posted to the UI thread because most callers run inside doInBackground; a null activity or
	 * message shows nothing.
	 */
	private void showToastMessage(final Activity activity, final String message) {
		if (activity == null || TextUtils.isEmpty(message)) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows a progress dialog, streams the file in the background, and then opens the installer.
	 * If the download or install fails it opens target_url in a browser instead. A forced update
	 * finishes the activity afterwards, whatever the outcome.
	 */
	private void startdDownload(final Activity activity,
			final boolean forceupdate, final String targeturl) {
		if (downloadTask != null
				&& downloadTask.getStatus() != Status.FINISHED) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		downloadTask = new AsyncTask<Void, Integer, Boolean>() {

			private ProgressDialog mProgressDialog;
			// Only the app-name prefix is set here; doInBackground appends a timestamp and ".apk",
			// and onPostExecute reads the final name.
			private String outFileName = PellerenUtils.getAppName(activity)
					+ "_";
			boolean downloadToSDCard = false;

			@Override
			protected Boolean doInBackground(Void... arg0) {
				HttpURLConnection c = null;
				OutputStream fileOutput = null;
				InputStream inputStream = null;

				try {
					// External storage is used only when write permission is granted and the media
					// is mounted; otherwise the file goes to private app storage.
					if (!PellerenUtils.permissionLookup(context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						downloadToSDCard = false;
					} else if (Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						downloadToSDCard = true;
					} else {
						downloadToSDCard = false;
					}
					URL url = new URL(targeturl);
					c = (HttpURLConnection) url
							.openConnection();
					c.setRequestMethod("GET");
					c.setDoOutput(false);
					c.connect();
					long total = 0;
					int lenghtOfFile = c.getContentLength();
					int lastProgress = 0;
					int currentProgress = 0;
					if (TextUtils.isEmpty(outFileName)) {
						outFileName = "new_";
					}
					outFileName += System.currentTimeMillis();
					outFileName += ".apk";
					if (downloadToSDCard) {
						File file = new File(
								Environment.getExternalStorageDirectory()
										+ "/Pelleren");
						if (!file.exists())
							file.mkdir();
						fileOutput = new FileOutputStream(file + "/"
								+ outFileName);
					} else {
						// Below API 24 the private file is opened world-readable so the installer
						// can read it; from API 24 that mode throws a SecurityException, so
						// MODE_PRIVATE is used.
						fileOutput = context.openFileOutput(outFileName,
								android.os.Build.VERSION.SDK_INT < 24 ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE);
					}
					inputStream = c.getInputStream();
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						total += bufferLength;
						// Percent of the reported length, e.g. 512 of 2048 bytes gives 25;
						// progress is published only when the whole percent changes.
						currentProgress = (int) ((total * 100) / lenghtOfFile);
						if (currentProgress != lastProgress) {
							publishProgress((int) ((total * 100) / lenghtOfFile));
							lastProgress = currentProgress;
						}
						fileOutput.write(buffer, 0, bufferLength);
					}
					fileOutput.flush();
					fileOutput.close();
					inputStream.close();
					PellerenUtils.writelog("Downloaded latest version: "
							+ outFileName + " | Size: " + total);
				} catch (Exception e) {
					// A partial file is deleted only if its output stream was opened; the location
					// matches the one chosen above.
					if (fileOutput != null) {
						if (downloadToSDCard) {
							new File(Environment.getExternalStorageDirectory()
									+ "/Pelleren/" + outFileName).delete();
						} else {
							context.deleteFile(outFileName);
						}
					}
					return false;
				} finally {
					// Releases the streams and connection on every path, including after the
					// normal close on success.
					try {
						if (fileOutput != null) {
							fileOutput.close();
						}
					} catch (IOException e) {
					}
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
					}
					if (c != null) {
						c.disconnect();
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (result) {
					if (!InstallFile(activity, downloadToSDCard, outFileName)) {
						showToastMessage(activity,
								"Failed to download, launching browser");
						PellerenUtils.launchUrl(activity, targeturl);
					}
				} else {
					showToastMessage(activity,
							"Failed to auto download latest version, Launching in browser");
					PellerenUtils.launchUrl(activity, targeturl);
				}

				if (forceupdate && activity != null) {
					activity.finish();
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog = new ProgressDialog(activity);
				mProgressDialog.setMessage("Downloading new version...");
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.show();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (mProgressDialog != null) {
					mProgressDialog.setProgress(values[0]);
				}
			}
		};
		downloadTask.execute();
	}

	/**
	 * The activity may be null for the public overloads, in which case no toasts are shown. An
	 * empty message returns false without any network call, and onPostExecute then reports invalid
	 * feedback instead of a network error.
	 */
	private void submitFeedback(final Activity activity,
			final PellerenListener actionListener, final String email,
			final String message, final PellerenFeedbackCategory category,
			final boolean addinfo) {
		if (context != null) {
			AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {

				private PellerenError error = null;

				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = false;
					try {
						if (TextUtils.isEmpty(message)) {
							return result;
						}
						JSONObject parameters = getParameters();
						JSONObject postData = getDevicePostData("feedback");
						JSONObject feedback_details = new JSONObject();
						feedback_details.put("text", message);
						// The server always receives an email field, "unknown" when none was
						// given.
						if (TextUtils.isEmpty(email)) {
							feedback_details.put("email", "unknown");
						} else {
							feedback_details.put("email", email);
						}
						feedback_details.put("uuid", PellerenUtils
								.readPreference(context, PELLEREN_DEVICE_ID));
						feedback_details.put("tag",
								getOriginalCategory(category));
						// Device and network state is attached only when the user opted in.
						if (addinfo) {
							feedback_details.put("device_state",
									getDeviceState());
						}
						if (!TextUtils.isEmpty(meta_data)) {
							feedback_details.put("devuuid", meta_data);
						}
						postData.put("feedback", feedback_details);
						JSONObject success = PellerenNetworkUtils
								.submitFeedback(parameters.toString(),
										postData.toString());
						parseResult(activity, success);
						result = true;
					} catch (JSONException e) {
						error = new PellerenError(
								"feedback-JSONException");
						result = false;
					} catch (PellerenError e) {
						error = e;
						result = false;
					}
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						PellerenUtils.writelog("Feedback submitted successfully");
						showToastMessage(activity,
								"Feedback submitted successfully");
						reportSuccessBack(actionListener);
					} else {
						if (TextUtils.isEmpty(message)) {
							showToastMessage(activity,
									"Please enter valid feedback");
							reportErrorBack(actionListener, new PellerenError(
									"Please enter valid feedback"));
						} else {
							showToastMessage(activity, NETWORK_ERROR);
							// A PellerenError from the network layer is passed on as-is; other
							// failures get a generic network-error instance.
							reportErrorBack(actionListener, error != null ? error
									: new PellerenError(NETWORK_ERROR));
						}
					}
					super.onPostExecute(result);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
			};
			at.execute();
		} else {
			PellerenUtils.writelog("feedback:SDK not configured properly");
		}
	}

	/**
	 * Affects only handler installs that happen later, during the init or offline task.
	 */
	public void enableCrashReporting(boolean enableCrash) {
		this.enableCrash = enableCrash;
	}

	/**
	 * The dialog opens only once a key has been set, which happens in initConfig; before that the
	 * call is logged and ignored.
	 */
	public void openFeedbackDialog(final Activity activity) {
		if (activity == null || TextUtils.isEmpty(pellerenSecretKey)) {
			PellerenUtils
					.writelog("feedback:failed to open feedback dialog , sdk not configured properly");
			return;
		}
		openDefaultDialog(activity, null);
	}

	public void openFeedbackDialog(final Activity activity,
			final PellerenListener actionListener) {
		// This overload also refuses a null listener, unlike the single-argument version.
		if (activity == null || TextUtils.isEmpty(pellerenSecretKey)
				|| actionListener == null) {
			PellerenUtils
					.writelog("feedback:failed to open feedback dialog , sdk not configured properly");
			return;
		}
		openDefaultDialog(activity, actionListener);
	}

	/**
	 * Shows and logs result.body.message when present; any other shape, or malformed JSON, is
	 * silently ignored.
	 */
	protected void parseResult(Activity activity, JSONObject result) {
		if (result != null && result.has("body")) {
			try {
				JSONObject data = result.getJSONObject("body");
				if (data != null && data.has("message")) {
					String message = data.getString("message");
					showToastMessage(activity, message);
					PellerenUtils.writelog(message);
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Posts a "config" request in the background. A response with show_update true and an
	 * update_msg with a non-empty title, message and target_url shows an alert. force_market_open
	 * makes the alert non-cancelable with only the update button. update_from_server downloads the
	 * APK instead of opening the URL.
	 */
	public void registerUpdateReceiver(final Activity activity) {
		receiverActivity = activity;
		if (receiverActivity == null || TextUtils.isEmpty(pellerenSecretKey)) {
			return;
		}
		if (updateTask != null && updateTask.getStatus() != Status.FINISHED) {
			updateTask.cancel(true);
			updateTask = null;
		}
		updateTask = new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject success = null;
				try {
					PellerenUtils.writelog("checking updates");
					JSONObject postData = getDevicePostData("config");
					success = PellerenNetworkUtils.config(postData.toString());
				} catch (PellerenError e) {
					PellerenUtils.writelog(e.getMessage());
				} catch (JSONException e) {
					PellerenUtils.writelog("JSONException");
				}
				return success;
			}

			@Override
			protected void onCancelled() {
				PellerenUtils.writelog("canceling updates");
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (receiverActivity != null
							&& result != null
							&& result.optBoolean("show_update",
									false)) {
						// getJSONObject throws when update_msg is missing, and the catch below
						// turns that into no dialog.
						JSONObject update_msg = result
								.getJSONObject("update_msg");
						if (update_msg != null) {
							PellerenUtils.writelog("New update available");
							final String title = update_msg.optString(
									"message_title", "");
							final String description = update_msg.optString(
									"message", "");
							final String targeturl = update_msg.optString(
									"target_url", "");
							final boolean update_from_market = update_msg
									.optBoolean("force_market_open", false);
							final boolean update_from_server = update_msg
									.optBoolean("update_from_server", false);
							final String button1_title = update_msg.optString(
									"button1_title", "Update");
							final String button2_title = update_msg.optString(
									"button2_title", "Dismiss");

							// Once any update alert has been shown, optional updates are never
							// shown again, while forced ones are shown on every check.
							if (PellerenUtils.readPreference(context,
									"is_update_shown", false)
									&& !update_from_market) {
								return;
							}

							if (!TextUtils.isEmpty(title)
									&& !TextUtils.isEmpty(description)
									&& !TextUtils.isEmpty(targeturl)) {
								receiverActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dialog = new AlertDialog.Builder(
												activity).create();
										dialog.setIcon(android.R.drawable.ic_dialog_alert);
										dialog.setTitle(title);
										dialog.setMessage(description);
										dialog.setButton(
												DialogInterface.BUTTON_POSITIVE,
												button1_title,
												new DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog,
															int which) {
														// The forced flag is passed as forceupdate, so a
														// forced update finishes the activity after the
														// download completes.
														if (update_from_server) {
															startdDownload(
																	activity,
																	update_from_market,
																	targeturl);
														} else {
															PellerenUtils.launchUrl(activity, targeturl);
															if (update_from_market
																	&& activity != null) {
																activity.finish();
															}
														}
													}
												});

										// Only optional updates get a dismiss button, which just
										// closes the alert.
										if (!update_from_market) {
											dialog.setButton(
													DialogInterface.BUTTON_NEGATIVE,
													button2_title,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															if (update_from_market
																	&& activity != null) {
																activity.finish();
															}
														}
													});
										}
										dialog.setCancelable(update_from_market ? false
												: true);
										dialog.show();
										// Recorded right after showing, so the suppression above
										// applies from the next check onward.
										PellerenUtils.writePreference(
												context,
												"is_update_shown",
												true);
									}
								});
							}
						}
					} else {
						PellerenUtils.writelog("no update available");
					}
				} catch (JSONException e) {
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
		};
		updateTask.execute();

	}

	/**
	 * Does nothing without a listener or an error.
	 */
	protected void reportErrorBack(PellerenListener actionListener,
			PellerenError exception) {
		if (actionListener != null && exception != null) {
			actionListener.onPellerenError(exception);
		}
	}

	/**
	 * Called from the crash handler callback. It takes the class, file, method and line from the
	 * top stack frame, defaulting to "unknown" and 0. When a key is set it posts the JSON report;
	 * when not, or when posting fails, it saves the text to the trace file. Afterwards the crash
	 * is handled according to defaultReportingMode.
	 */
	void reportLogs(final UncaughtExceptionHandler ehandler, final Thread t,
			final Throwable e) {
		synchronized (this) {
			AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {

					String className = "unknown";
					String fileName = "unknown";
					String methodName = "unknown";
					int lineNumber = 0;

					if (e != null) {
						StackTraceElement[] elements = e.getStackTrace();
						if (elements != null && elements.length > 0) {
							StackTraceElement element = elements[0];
							if (element != null) {
								className = element.getClassName();
								fileName = element.getFileName();
								lineNumber = element.getLineNumber();
								methodName = element.getMethodName();
							}
						}
					}

					String full_exception;

					Writer writer = new StringWriter();
					PrintWriter pw = new PrintWriter(writer);
					e.printStackTrace(pw);
					full_exception = writer.toString();
					final String originalException = full_exception;
					pw.close();
					try {
						PellerenUtils.writelog("crashreport:found new problem");
						if (!TextUtils.isEmpty(pellerenSecretKey)) {
							JSONObject parameters = getParameters();
							String postData = getCrashReportJSON(
									full_exception, fileName, className,
									methodName, lineNumber);
							// Replaced before the network call, so a failed upload saves the JSON
							// payload, which submitCrashes can later post unchanged; without a key
							// the raw stack trace text is saved instead.
							full_exception = postData;
							JSONObject success = PellerenNetworkUtils
									.submitLogs(parameters.toString(),
											postData);
							parseResult(null, success);
							PellerenUtils
									.writelog("crashreport:crash report submitted successfully");
						} else {// not configured yet, keep it in the offline trace file
							writeToOfflineCrash(full_exception);
						}
					} catch (PellerenError error) {
						writeToOfflineCrash(full_exception);
						PellerenUtils.writelog("crashreport:"
								+ error.getMessage());
					} catch (JSONException e) {
						writeToOfflineCrash(full_exception);
						PellerenUtils.writelog("crashreport:"
								+ e.getMessage());
					}

					// DEFAULT hands the crash to the previous handler so the usual crash behaviour
					// follows; SILENT ends the process itself.
					if (defaultReportingMode == CrashReportingMode.DEFAULT) {
						ehandler.uncaughtException(t, e);
					} else {
						PellerenUtils
								.writelog("Error occured : " + originalException);
						android.os.Process.killProcess(android.os.Process
								.myPid());
						System.exit(10);
					}

					return true;
				}

			};
			at.execute();
		}
	}

	protected void reportSuccessBack(PellerenListener actionListener) {
		if (actionListener != null) {
			actionListener.onPellerenActionCompleted();
		}
	}

	/**
	 * A null mode is ignored and the current mode is kept.
	 */
	public void setCrashReportingMode(CrashReportingMode crashReportMode) {
		if (crashReportMode != null) {
			defaultReportingMode = crashReportMode;
		}
	}

	/**
	 * Posts the stored trace text as the request body unchanged, and deletes it only on a non-null
	 * response. Errors are logged and the file is kept. It always returns "", which serves as the
	 * AsyncTask result.
	 */
	protected String submitCrashes() {
		// post local crash if needed
		try {
			String oldCrash = checkOfflineCrash(context);
			if (!TextUtils.isEmpty(oldCrash)) {
				JSONObject parameters = getParameters();
				JSONObject success = PellerenNetworkUtils.submitLogs(
						parameters.toString(), oldCrash);
				clearCrashReports(success);
				PellerenUtils
						.writelog("crashreport:offline crash report submitted successfully");
			}
		} catch (PellerenError e) {
			PellerenUtils.writelog("crashreport:" + e.getMessage());
		} catch (JSONException e) {
			PellerenUtils.writelog("crashreport:JSONException");
		}
		return "";
	}

	/**
	 * Without an activity no toasts are shown; the outcome reaches only the listener.
	 */
	public void submitFeedback(final PellerenListener actionListener,
			final String email, final String message,
			final PellerenFeedbackCategory category, final boolean addinfo) {
		submitFeedback(null, actionListener, email, message, category, addinfo);
	}

	public void submitFeedback(final String email, final String message,
			final PellerenFeedbackCategory category, final boolean addinfo) {
		// No activity and no listener, so the outcome is only written to the log.
		submitFeedback(null, null, email, message, category, addinfo);
	}

	/**
	 * Only acts once configured. It dismisses the alert, cancels a running check and clears the
	 * receiver, so a check finishing later shows nothing.
	 */
	public void unRegisterUpdateReceiver() {
		if (TextUtils.isEmpty(pellerenSecretKey)) {
			return;
		}
		PellerenUtils.writelog("unregistred update receiver");
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (updateTask != null && updateTask.getStatus() != Status.FINISHED) {
			updateTask.cancel(true);
			updateTask = null;
		}
		receiverActivity = null;
	}

	protected boolean validateEmail(String email) {
		boolean mCheck = false;
		String eMailPattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(eMailPattern);
		Matcher matcher = pattern.matcher(email);
		mCheck = matcher.matches();
		return mCheck;
	}

	/**
	 * Synchronized so concurrent crash saves do not interleave writes to the trace file. Content
	 * equal to the stored text (case-insensitive) is skipped. Otherwise the new crash and a
	 * separator are appended to the old text, e.g. old "A\n" and new "B" gives "A\nB\n", and the
	 * file is rewritten in private mode.
	 */
	void writeToOfflineCrash(String crash) {
		synchronized (this) {
			if (context == null || TextUtils.isEmpty(crash)) {
				PellerenUtils.writelog("crashreport:failed to analyse new problem");
				return;
			}
			try {
				StringBuilder crashFinal = new StringBuilder();
				String old_crash = checkOfflineCrash(context);
				PellerenUtils.writelog("crashreport:analysing new problem");
				if (!TextUtils.isEmpty(old_crash)
						&& old_crash.equalsIgnoreCase(crash)) {
					PellerenUtils.writelog("crashreport:analysed as old problem");
				} else {
					if (!TextUtils.isEmpty(old_crash)
							&& !old_crash.equalsIgnoreCase(crash)) {
						String seperator = System
								.getProperty("line.separator");
						crashFinal.append(old_crash);
						crashFinal.append(crash);
						crashFinal.append(seperator);
						crash = crashFinal.toString();
						PellerenUtils
								.writelog("crashreport:analysed as new problem");
					}
					FileOutputStream edtTrace = context.openFileOutput(
							"pelleren.trace",
							Context.MODE_PRIVATE);
					edtTrace.write(crash.getBytes());
					edtTrace.close();
				}
			} catch (IOException err) {
				PellerenUtils.writelog("crashreport:failed to save new problem");
			}
		}
	}
}
