/*
 * Runs an in-app support session: it posts app and device details as JSON to the support service
 * over HTTPS, then acts on the reply. On success it joins a WebRTC room and shows a floating chat
 * widget; otherwise it shows an alert explaining why support is unavailable. While a session runs
 * it listens for activity lifecycle and configuration changes so the widget follows the resumed
 * activity and the screen orientation, and it receives call, message and screen-sharing events as
 * the WebRTC observer. The user name, room id, custom data and a Base64-serialized chat transcript
 * go into private shared preferences, so a later controller can offer to restore the session when
 * it is built. terminateSupportSession unregisters the callbacks, disconnects, clears the stored
 * data and resets the session fields.
 */
package com.zalvonia.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.zalvonia.android.thirdparty.svprogresshud.SVProgressHUD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle and configuration callbacks use mFloatingWidget without a null check. They rely on
 * being registered only after joinRoomAndShowFloatingWidget has created the widget, and on being
 * unregistered in terminateSupportSession before the widget is disposed.
 */
class zalvoNiaController implements WebRTCController.Observer, Application.ActivityLifecycleCallbacks, ComponentCallbacks {

    /**
     * Base address used for the help-session request and also handed to WebRTCController for
     * joining the room.
     */
    private static final String ZALVONIA_HOST_AND_PORT = "https://support-service.example:443";

    /**
     * Keys of the JSON request body; MOBILE_USER_NAME, CUSTOM_DATA and CHAT_TRANSCRIPT are also
     * reused as shared-preference keys for the saved session.
     */
    private static final String APPLICATION_KEY                             = "applicationKey";
    private static final String APPLICATION_VERSION                         = "applicationVersion";
    private static final String BUNDLE_ID                                   = "bundleId";
    private static final String CUSTOM_DATA                                 = "customData";
    private static final String DEVICE_MODEL                                = "deviceModel";
    private static final String DEVICE_TYPE                                 = "deviceType";
    private static final String MOBILE_USER_NAME                            = "mobileUserName";
    private static final String SCREEN_WIDTH                                = "screenWidth";
    private static final String SCREEN_HEIGHT                               = "screenHeight";
    private static final String MESSAGING_PROTOCOL_VERSION                  = "messagingProtocolVersion";
    private static final String CHAT_TRANSCRIPT                             = "chatTranscript";

    /**
     * Error codes the server may return. processRoomCreationResponse branches only on
     * SUPPORT_TEAM_OFFLINE and DEPRECATED_MESSAGING_PROTOCOL; any other code, or none at all,
     * leads to the generic unavailable alert with that code logged.
     */
    private static final String RESULT_JSON_ERROR_CODE                      = "errorCode";
    private static final String RESULT_JSON_ERROR_CODE_INVALID_APPLICATION_KEY                   = "INVALID_APPLICATION_KEY";
    private static final String RESULT_JSON_ERROR_CODE_SERVICE_DOWN_FOR_MAINTENANCE             = "SERVICE_DOWN_FOR_MAINTENANCE";
    private static final String RESULT_JSON_ERROR_CODE_SUBSCRIPTION_NOT_CURRENT                 = "SUBSCRIPTION_NOT_CURRENT";
    private static final String RESULT_JSON_ERROR_CODE_SUPPORT_TEAM_OFFLINE                     = "SUPPORT_TEAM_OFFLINE";
    private static final String RESULT_JSON_ERROR_CODE_TRIAL_PERIOD_EXPIRED                     = "TRIAL_PERIOD_EXPIRED";
    private static final String RESULT_JSON_ERROR_CODE_DEPRECATED_MESSAGING_PROTOCOL            = "DEPRECATED_MESSAGING_PROTOCOL";

    /**
     * Keys read from the server reply. RESULT_JSON_DATA_ROOM_ID is also the shared-preference key
     * for the saved room id.
     */
    private static final String RESULT_JSON_STATUS                          = "status";
    private static final String RESULT_JSON_MESSAGE                         = "message";
    private static final String RESULT_JSON_DATA                            = "data";
    private static final String RESULT_JSON_DATA_ROOM_ID                    = "roomId";
    private static final String RESULT_JSON_DATA_SUPPORT_HOURS              = "supportHours";
    private static final String RESULT_JSON_SUPPORT_HOURS_ALL_DAY           = "allDay";
    private static final String RESULT_JSON_SUPPORT_HOURS_DOW               = "dow";
    private static final String RESULT_JSON_SUPPORT_HOURS_END               = "end";
    private static final String RESULT_JSON_SUPPORT_HOURS_EVENT_ID          = "eventId";
    private static final String RESULT_JSON_SUPPORT_HOURS_START             = "start";
    private static final String RESULT_JSON_SUPPORT_HOURS_TIME_ZONE         = "timeZone";

    /**
     * Sent as messagingProtocolVersion with every help request; if the server answers
     * DEPRECATED_MESSAGING_PROTOCOL, the update-required alert is shown instead of joining.
     */
    private static final int CURRENT_MESSAGING_PROTOCOL_VERSION = 2;

    /**
     * User-facing texts for the alerts and the welcome chat entry. Each setter replaces null or
     * empty input with a built-in default, and the constructor calls every setter with null, so
     * these fields start out non-empty.
     */
    private String mNetworkConnectivityRequiredMessage;
    private String mInAppSupportServiceUnavailableMessage;
    private String mIncomingSupportCallMessage;
    private String mConfirmDisconnectFromSupportMessage;
    private String mEndedSupportCallMessage;
    private String mWelcomeMessage;
    private String mApplicationUpdateRequiredMessage;
    private String mApplicationKey;
    private String mRoomId;
    private String mPersonName;
    private AudioManager mAudioManager;
    private FloatingWidget mFloatingWidget;
    private SVProgressHUD mSVProgressHUD;
    private WebRTCController mWebRTCController;
    private AlertDialogManager mAlertManager;
    private ChatTranscript mChatTranscript;
    private Activity mContext;
    private Application mApplication;
    /**
     * Passed to WebRTCController. Together with device capture support, it decides whether the
     * widget shows a camera button.
     */
    private boolean mCameraSharingAllowed = false;
    /**
     * True from the moment a session starts or is restored until it is terminated;
     * beginHelpSession refuses to start a second session while it is set.
     */
    private boolean mHelpSessionUiSetup;
    /**
     * Set during teardown so that onEndScreenSharing skips the widget update and the "call ended"
     * alert; each join clears it.
     */
    private boolean mTerminating;
    /**
     * Whether the session data is currently persisted. tag and untag flip it, so each writes or
     * clears the preferences only once per change. reset leaves it as it is.
     */
    private boolean mHelpSessionInProgress;
    /**
     * Expanded state carried from a disposed widget to the next one; reset sets it back to true.
     */
    private boolean mShowExpandedView;
    private JSONArray mCustomDataArray;
    /**
     * Last seen orientation; onConfigurationChanged forwards only real changes against this value.
     */
    private int mOrientation;

    /**
     * reset runs first and nulls every session field. After that the activity, application and
     * services are set, because the alert manager and the restore dialog need them.
     */
    public zalvoNiaController(Activity activity, String applicationKey, String reconnectToHelpSessionMessage) {
        reset();
        mContext = activity;
        mApplication = mContext.getApplication();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mApplicationKey = applicationKey;
        mAlertManager = new AlertDialogManager(mApplication);
        mTerminating = false;
        setNetworkConnectivityRequiredMessage(null);
        setInAppSupportServiceUnavailableMessage(null);
        setIncomingSupportCallMessage(null);
        setConfirmDisconnectFromSupportMessage(null);
        setEndedSupportCallMessage(null);
        setWelcomeMessage(null);
        setApplicationUpdateRequiredMessage(null);
        // Runs last, so the restore prompt can use the context and alert manager that were just
        // set.
        restoreHelpSession(reconnectToHelpSessionMessage);
    }

    /**
     * Offers to resume a session saved by an earlier controller. A prompt appears only when all
     * four values (name, custom data, room id, transcript) are stored.
     */
    private void restoreHelpSession(String reconnectToHelpSessionMessage) {
        SharedPreferences prefs = mContext.getSharedPreferences("zalvoNiaHelpSessionData", Context.MODE_PRIVATE);
        final String personName = prefs.getString(MOBILE_USER_NAME, null);
        final String customDataString = prefs.getString(CUSTOM_DATA, null);
        final String roomId = prefs.getString(RESULT_JSON_DATA_ROOM_ID, null);
        final String chatTranscript = prefs.getString(CHAT_TRANSCRIPT, null);
        // The stored data is cleared before prompting. If the user declines, or the app exits
        // before answering, there is no prompt again next time.
        prefs.edit().clear().apply();
        if (personName != null && customDataString != null && roomId != null && chatTranscript != null) {
            mAlertManager.setBuilderAndShowAlertDialog(new AlertDialog.Builder(mContext)
                    .setTitle("Restore support session?")
                    .setMessage(reconnectToHelpSessionMessage)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mHelpSessionUiSetup = true;
                            mRoomId = roomId;
                            mPersonName = personName;
                            // Empty defaults come first. A transcript that fails to deserialize
                            // leaves an empty ChatTranscript, and custom data that is not valid
                            // JSON leaves an empty array.
                            mCustomDataArray = new JSONArray();
                            mChatTranscript = new ChatTranscript();
                            loadChatTranscriptFromString(chatTranscript);
                            try { mCustomDataArray = new JSONArray(customDataString); } catch (JSONException e) {}
                            // Tagging and saving rewrite the preferences cleared above, so the
                            // resumed session can again be restored after a later restart.
                            tagHelpSessionInProgress();
                            saveChatTranscript();
                            joinRoomAndShowFloatingWidget();
                            // The widget exists here: roomId was checked as non-null above, and
                            // with a room id joinRoomAndShowFloatingWidget always creates it.
                            mFloatingWidget.setMessages(mChatTranscript.getMessages());
                        }})
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}}));
        }
    }

    /**
     * Builds the request on the calling thread and sends it on a background task; the reply is
     * handled on the main thread by processRoomCreationResponse.
     */
    public void beginHelpSession(Activity activity, String personName, Map<String,Object> customData) {
        if (mHelpSessionUiSetup) {
            System.out.println("[SUPPORT]: Help session is in progress!"); return;
        }
        mContext = activity;
        mApplication = mContext.getApplication();
        mHelpSessionUiSetup = true;
        mChatTranscript = new ChatTranscript();
        // Seeds the transcript with the welcome text from "Support Team", using a fixed id string
        // as its unique user id and the current time.
        mChatTranscript.append(mWelcomeMessage, "Support Team", "0xcafebabedeadbeefx0", new Date());
        // A null or empty name becomes "Anonymous", and that value is both sent and persisted.
        mPersonName = (personName != null && personName.length() != 0) ? personName : "Anonymous";
        mCustomDataArray = new JSONArray();
        // Each map entry becomes an object with "key" and "value". For example, {plan: gold}
        // becomes [{"key":"plan","value":"gold"}]. An entry whose put throws is skipped.
        if (customData != null) {
            final Set<Map.Entry<String,Object>> customDataEntries = customData.entrySet();
            for (Map.Entry<String,Object> data : customDataEntries) {
                try {
                    final JSONObject dataEntry = new JSONObject();
                    dataEntry.put("key", data.getKey());
                    dataEntry.put("value", data.getValue());
                    mCustomDataArray.put(dataEntry);
                } catch (JSONException e) {}
            }
        }
        final String deviceManufacturer = Build.MANUFACTURER;
        final String deviceModel = Build.MODEL;
        final String osVersion = Build.VERSION.RELEASE;
        final String bundleId = mContext.getPackageName();
        final String urlString = ZALVONIA_HOST_AND_PORT + "/api/v1/helpsession/help";
        final JSONObject jsonData = new JSONObject();
        // The reported screen size is the current pixel size of the activity's root view.
        final View view = mContext.findViewById(android.R.id.content);
        final View root = view.getRootView();
        String applicationVersion;
        // Falls back to version "0.0" if the app's own package info cannot be read.
        try {
            final PackageInfo pi = mContext.getPackageManager().getPackageInfo(bundleId, 0);
            applicationVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) { applicationVersion = "0.0"; }
        try {
            jsonData.put(APPLICATION_KEY, mApplicationKey);
            jsonData.put(APPLICATION_VERSION, applicationVersion);
            jsonData.put(BUNDLE_ID, bundleId);
            // customData is sent only when the map produced at least one entry.
            if (mCustomDataArray.length() != 0) { jsonData.put(CUSTOM_DATA, mCustomDataArray); }
            jsonData.put(DEVICE_TYPE, "Android");
            jsonData.put(DEVICE_MODEL, deviceManufacturer + " " + deviceModel + " (Android " + osVersion + ")");
            jsonData.put(MOBILE_USER_NAME, mPersonName);
            jsonData.put(SCREEN_WIDTH, root.getWidth());
            jsonData.put(SCREEN_HEIGHT, root.getHeight());
            jsonData.put(MESSAGING_PROTOCOL_VERSION, CURRENT_MESSAGING_PROTOCOL_VERSION);
        } catch (JSONException e) {}
        // Returns the parsed reply only for HTTP 200 with a body that parses as JSON. Failure
        // alerts are posted to the main looper because doInBackground runs off the UI thread.
        AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
            @Override protected Object doInBackground(Object... params) {
                HttpsURLConnection connection = null;
                try {
                    final String urlString = (String)params[0];
                    final JSONObject jsonData = (JSONObject)params[1];
                    // Passing null key and trust managers makes the TLS context use the platform
                    // defaults.
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new SecureRandom());
                    URL url = new URL(urlString);
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    // Connecting and reading each time out after 10 seconds; a timeout counts as
                    // an exception and leads to the "Connection failed" alert.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setInstanceFollowRedirects(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.connect();
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(jsonData.toString().getBytes("UTF-8"));
                    wr.flush();
                    wr.close();
                    JSONObject jsonObject = null;
                    final int responseCode = connection.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        StringBuilder responseStringBuilder = new StringBuilder();
                        String inputStr;
                        // readLine strips line breaks, which leaves the JSON text unchanged.
                        while ((inputStr = streamReader.readLine()) != null) { responseStringBuilder.append(inputStr); }
                        jsonObject = new JSONObject(responseStringBuilder.toString());
                    } else {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override public void run() { supportIsUnavailable("BAD_RESPONSE_FROM_SERVER(" + responseCode + ")"); }
                        });
                    }
                    return jsonObject;
                } catch (Exception exception) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override public void run() { supportIsUnreachable(); }
                    });
                    return null;
                } finally { if (connection != null) { connection.disconnect(); } }
            }
            // A null result is ignored because an alert has already been posted for that case.
            @Override protected void onPostExecute(Object result) {
                if (result instanceof JSONObject) {
                    processRoomCreationResponse((JSONObject)result);
                }
            }
        };
        task.execute(urlString, jsonData);
    }

    /**
     * Logs the reason and shows the service-unavailable text; pressing OK tears down everything
     * the session set up.
     */
    private void supportIsUnavailable(String errorString) {
        System.out.println("[SUPPORT]: Error occurred trying to contact support! Error = " + errorString);
        mAlertManager.setBuilderAndShowAlertDialog(new AlertDialog.Builder(mContext)
                .setTitle("In-app support unavailable")
                .setMessage(mInAppSupportServiceUnavailableMessage)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { terminateSupportSession(); }}));
    }

    /**
     * Shown when the server rejects CURRENT_MESSAGING_PROTOCOL_VERSION; pressing OK ends the
     * session.
     */
    private void deprecatedMessagingProtocol() {
        System.out.println("[SUPPORT]: This application uses deprecated messaging protocol! Please update this app.");
        mAlertManager.setBuilderAndShowAlertDialog(new AlertDialog.Builder(mContext)
                .setTitle("Application update required")
                .setMessage(mApplicationUpdateRequiredMessage)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { terminateSupportSession(); }}));
    }

    /**
     * Shown for exceptions during the request; pressing OK ends the session.
     */
    private void supportIsUnreachable() {
        System.out.println("[SUPPORT]: No network connection available!");
        mAlertManager.setBuilderAndShowAlertDialog(new AlertDialog.Builder(mContext)
                .setTitle("Connection failed")
                .setMessage(mNetworkConnectivityRequiredMessage)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { terminateSupportSession(); }}));
    }

    /**
     * Builds one line per day from the offline reply and shows it in an alert that ends the
     * session when dismissed. Entries that are not objects are dropped.
     */
    private void processSupportHours(JSONArray supportHours) {
        String supportHoursString = "Please try again during regular support hours:";
        final int length = supportHours.length();
        ArrayList<JSONObject> sortedSupportHours = new ArrayList<JSONObject>(length);
        for (int i = 0; i < supportHours.length(); i++) {
            try {
                final JSONObject hours = supportHours.getJSONObject(i);
                sortedSupportHours.add(hours);
            } catch (JSONException e) {}
        }
        // Sorts by eventId in ascending order. If either entry lacks an integer eventId, the two
        // compare as equal.
        Collections.sort(sortedSupportHours, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject lhs, JSONObject rhs) {
                try {
                    final int dayOfWeeksLhs = lhs.getInt(RESULT_JSON_SUPPORT_HOURS_EVENT_ID);
                    final int dayOfWeeksRhs = rhs.getInt(RESULT_JSON_SUPPORT_HOURS_EVENT_ID);
                    return (dayOfWeeksLhs < dayOfWeeksRhs) ? -1 : ((dayOfWeeksLhs == dayOfWeeksRhs) ? 0 : 1);
                } catch (JSONException e) { return 0; }
            }
        });
        for (JSONObject dailyHours : sortedSupportHours) {
            boolean allDayBool = dailyHours.optBoolean(RESULT_JSON_SUPPORT_HOURS_ALL_DAY, false);
            // eventId doubles as the day of week, 0 to 6 starting at Sunday; a missing value gives
            // 0 (Sunday).
            int dayOfWeek = dailyHours.optInt(RESULT_JSON_SUPPORT_HOURS_EVENT_ID, 0);
            String endString = dailyHours.optString(RESULT_JSON_SUPPORT_HOURS_END, "");
            String startString = dailyHours.optString(RESULT_JSON_SUPPORT_HOURS_START, "");
            String timeZoneString = dailyHours.optString(RESULT_JSON_SUPPORT_HOURS_TIME_ZONE, "");
            if (allDayBool) {
                supportHoursString += "\n" + dayOfWeekString(dayOfWeek) + ": " + "All day";
            } else {
                // Parse today's start/end in the support team's time zone, then format them in the local one
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneString));
                // Calendar.MONTH is zero-based, hence the +1 to match the MM field.
                int month = calendar.get(Calendar.MONTH)+1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int year = calendar.get(Calendar.YEAR);
                SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                formatter.setCalendar(calendar);
                Date startDate = null, endDate = null;
                try {
                    startDate = formatter.parse(month+"-"+day+"-"+year+" "+startString);
                    endDate = formatter.parse(month+"-"+day+"-"+year+" "+endString);
                } catch (ParseException e) { continue; }
                // The same Date instants are formatted again with a calendar in the device zone
                // and a 12-hour pattern. For example, with the team at UTC-5 and the device at
                // UTC, "09:00:00" shows as "02:00 PM".
                TimeZone localTimeZone = TimeZone.getDefault();
                formatter.setCalendar(Calendar.getInstance(localTimeZone));
                formatter.applyPattern("hh:mm a");
                String localStart = formatter.format(startDate);
                String localEnd = formatter.format(endDate);
                supportHoursString += "\n" + dayOfWeekString(dayOfWeek) + ": " + localStart + " - " + localEnd;
            }
        }
        mAlertManager.setBuilderAndShowAlertDialog(new AlertDialog.Builder(mContext)
                .setTitle("Support is currently unavailable")
                .setMessage(supportHoursString)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { terminateSupportSession(); }}));
    }

    /**
     * Maps 0 through 6 to Sunday through Saturday; any other value gives "Invalid".
     */
    private String dayOfWeekString(int dayOfWeek) {
        switch (dayOfWeek) {
            case 0:  { return "Sunday";    }
            case 1:  { return "Monday";    }
            case 2:  { return "Tuesday";   }
            case 3:  { return "Wednesday"; }
            case 4:  { return "Thursday";  }
            case 5:  { return "Friday";    }
            case 6:  { return "Saturday";  }
            default: { return "Invalid";   }
        }
    }

    /**
     * Each field is read on its own: a missing status counts as false, and a missing errorCode or
     * data stays null.
     */
    private void processRoomCreationResponse(JSONObject resultDict) {
        boolean status = false;
        try { status = resultDict.getBoolean(RESULT_JSON_STATUS); } catch (JSONException e) {}
        String errorCode = null;
        try { errorCode = resultDict.getString(RESULT_JSON_ERROR_CODE); } catch (JSONException e) {}
        JSONObject dataDict = null;
        try { dataDict = resultDict.getJSONObject(RESULT_JSON_DATA); } catch (JSONException e) {}
        if (status) {
            // If roomId is absent, mRoomId stays null and joinRoomAndShowFloatingWidget shows the
            // ROOM_ID_MISSING alert instead of joining.
            try { mRoomId = dataDict.getString(RESULT_JSON_DATA_ROOM_ID); } catch (JSONException e) {}
            joinRoomAndShowFloatingWidget();
            // The widget exists only if the join went ahead, so the transcript, including the
            // welcome entry, is pushed only then.
            if (mFloatingWidget != null) {
                mFloatingWidget.setMessages(mChatTranscript.getMessages());
            }
        } else if (RESULT_JSON_ERROR_CODE_SUPPORT_TEAM_OFFLINE.equals(errorCode)) {
            JSONArray supportHours = null;
            try { supportHours = dataDict.getJSONArray(RESULT_JSON_DATA_SUPPORT_HOURS); } catch (JSONException e) {}
            if (supportHours != null) {
                processSupportHours(supportHours);
            } else {
                supportIsUnavailable("BAD_RESPONSE_FROM_SERVER_SUPPORT_HOURS_MISSING");
            }
        } else if (RESULT_JSON_ERROR_CODE_DEPRECATED_MESSAGING_PROTOCOL.equals(errorCode)) {
            deprecatedMessagingProtocol();
        } else {
            // Covers every other code, and a null code when status is false with no errorCode.
            supportIsUnavailable(errorCode);
        }
    }

    /**
     * Starts the WebRTC connection and the widget, then registers the lifecycle and configuration
     * callbacks. The widget must exist before registration because the callbacks use it.
     */
    private void joinRoomAndShowFloatingWidget() {
        if (mRoomId != null) {
            // Cleared so that screen-sharing end events from the new connection update the widget
            // and show their alert again.
            mTerminating = false;
            mWebRTCController = new WebRTCController(mContext, ZALVONIA_HOST_AND_PORT, mCameraSharingAllowed, this);
            mWebRTCController.joinRoom(mRoomId);
            showFloatingWidget();
            // Records the orientation at join time, so later configuration changes are compared
            // against it.
            mOrientation = mContext.getResources().getConfiguration().orientation;
            mApplication.registerActivityLifecycleCallbacks(this);
            mApplication.registerComponentCallbacks(this);
        } else {
            supportIsUnavailable("BAD_RESPONSE_FROM_SERVER_ROOM_ID_MISSING");
        }
    }

    /**
     * Must run after mWebRTCController is set, because both the camera check and the observer
     * callbacks use it.
     */
    private void showFloatingWidget() {
        final boolean showCameraButton = mCameraSharingAllowed && mWebRTCController.isCameraCaptureSupported();
        mFloatingWidget = new FloatingWidget(mContext, mShowExpandedView, showCameraButton, mPersonName,
                new FloatingWidget.Observer() {
                    // Asks for confirmation only once the session is tagged, which happens after a
                    // sent message or a restore. Before that, closing ends the session at once.
                    @Override public void onExitWidget() {
                        if (mHelpSessionInProgress) {
                            mAlertManager.setBuilderAndShowAlertDialog(new AlertDialog.Builder(mContext)
                                    .setTitle("End support session")
                                    .setMessage(mConfirmDisconnectFromSupportMessage)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) { terminateSupportSession(); }})
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {}}));
                        } else { terminateSupportSession(); }
                    }
                    @Override public void onSendMessage(String message) {
                        // The first message sent persists the session, so from then on an app
                        // restart can offer to restore it.
                        tagHelpSessionInProgress();
                        mWebRTCController.sendMessageFromUser(message, mPersonName);
                    }
                    @Override public void onToggleMuteButton(boolean muted) {
                        mWebRTCController.setAudioMute(muted);
                    }
                    @Override public void onToggleCameraButton(boolean enabled) {
                        mWebRTCController.setCameraCaptureEnabled(enabled);
                    }});
    }

    /**
     * Serializes the whole transcript with Java serialization and stores it as Base64 in the
     * session preferences. Closing the stream first flushes the buffered object data into baos; on
     * an IOException the previously stored transcript stays.
     */
    private void saveChatTranscript() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(mChatTranscript);
            oos.close();
            baos.close();
            final String transcript = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            SharedPreferences prefs = mContext.getSharedPreferences("zalvoNiaHelpSessionData", Context.MODE_PRIVATE);
            prefs.edit().putString(CHAT_TRANSCRIPT, transcript).apply();
        } catch (IOException ioe) {}
    }

    /**
     * The reverse of saveChatTranscript. Any failure while decoding or deserializing keeps the
     * current mChatTranscript.
     */
    private void loadChatTranscriptFromString(String chatTranscript) {
        try {
            final byte[] decodedBytes = Base64.decode(chatTranscript, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            mChatTranscript = (ChatTranscript)ois.readObject();
            ois.close();
            bais.close();
        } catch (Exception e) {}
    }

    /**
     * Writes the name, room id and custom data once per session; the transcript is stored
     * separately by saveChatTranscript.
     */
    private void tagHelpSessionInProgress() {
        if (!mHelpSessionInProgress) {
            SharedPreferences prefs = mContext.getSharedPreferences("zalvoNiaHelpSessionData", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(MOBILE_USER_NAME, mPersonName);
            editor.putString(RESULT_JSON_DATA_ROOM_ID, mRoomId);
            editor.putString(CUSTOM_DATA, mCustomDataArray.toString());
            editor.apply();
            mHelpSessionInProgress = true;
        }
    }

    /**
     * Clears the whole preference file, transcript included, so nothing is left to restore.
     */
    private void untagHelpSessionInProgress() {
        if (mHelpSessionInProgress) {
            SharedPreferences prefs = mContext.getSharedPreferences("zalvoNiaHelpSessionData", Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
            mHelpSessionInProgress = false;
        }
    }

    /**
     * Saves the widget's expanded state before disposing it, so the next widget opens the same
     * way.
     */
    private void hideFloatingWidget() {
        if (mFloatingWidget != null) {
            mShowExpandedView = mFloatingWidget.getShowExpandedView();
            mFloatingWidget.dispose();
            mFloatingWidget = null;
        }
    }

    /**
     * mTerminating is set before disconnecting, so a screen-sharing end during teardown skips its
     * alert. Callbacks are unregistered before the widget is disposed because they use it, and
     * reset runs last since the earlier steps still need mApplication and mContext.
     */
    private void terminateSupportSession() {
        mHelpSessionUiSetup = false;
        mTerminating = true;
        mApplication.unregisterComponentCallbacks(this);
        mApplication.unregisterActivityLifecycleCallbacks(this);
        if (mWebRTCController != null) { mWebRTCController.disconnect(); mWebRTCController = null; }
        hideFloatingWidget();
        untagHelpSessionInProgress();
        reset();
    }

    /**
     * Clears only session state. The key, message texts, audio manager and alert manager remain,
     * so the same controller can begin another session once beginHelpSession supplies a new
     * activity.
     */
    private void reset() {
        mOrientation        = 0;
        mContext            = null;
        mApplication        = null;
        mShowExpandedView   = true;
        mSVProgressHUD      = null;
        mHelpSessionUiSetup = false;
        mWebRTCController   = null;
        mFloatingWidget     = null;
        mPersonName         = null;
        mRoomId             = null;
        mCustomDataArray    = null;
        mChatTranscript     = null;
    }

    /**
     * On Accept, a blocking progress overlay appears until onBeginScreenSharing dismisses it.
     * Either choice is reported back through answer.
     */
    @Override public void onReceiveCall(final WebRTCController.Observer.CallAnswer answer) {
        mAlertManager.setBuilderAndShowAlertDialog(new AlertDialog.Builder(mContext)
                .setTitle("Incoming support call")
                .setMessage(mIncomingSupportCallMessage)
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSVProgressHUD = new SVProgressHUD(mContext);
                        mSVProgressHUD.showWithStatus("Please Wait...", SVProgressHUD.SVProgressHUDMaskType.Black);
                        answer.answer(true);
                    }})
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { answer.answer(false); }}));
    }

    /**
     * Null messages are ignored. Each message is appended and the transcript is saved before the
     * widget shows it, so a restore includes it.
     */
    @Override public void onReceiveMessage(String message, String firstName, String uniqueUserId, Date time) {
        if (message != null) {
            final ChatTranscriptEntry entry = mChatTranscript.append(message, firstName, uniqueUserId, time);
            saveChatTranscript();
            mFloatingWidget.appendMessage(entry);
        }
    }

    @Override public void onBeginScreenSharing() {
        if (mSVProgressHUD != null) { mSVProgressHUD.dismiss(); mSVProgressHUD = null; }
        // Switches audio to in-call mode on the speakerphone for the voice part of screen sharing;
        // onEndScreenSharing undoes both settings.
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        mAudioManager.setSpeakerphoneOn(true);
        mFloatingWidget.showAdvancedControls();
    }

    /**
     * Audio is always restored. The widget update and the alert are skipped while terminating,
     * because the widget is about to be disposed.
     */
    @Override public void onEndScreenSharing() {
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        if (!mTerminating) {
            mFloatingWidget.hideAdvancedControls();
            mAlertManager.setBuilderAndShowAlertDialog(new AlertDialog.Builder(mContext)
                    .setTitle("Support call ended")
                    .setMessage(mEndedSupportCallMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}}));
        }
    }

    /**
     * Each of these setters can be called at any time; the new text is used the next time its
     * alert is shown.
     */
    public void setNetworkConnectivityRequiredMessage(String networkConnectivityRequiredMessage) {
        mNetworkConnectivityRequiredMessage = (networkConnectivityRequiredMessage != null && networkConnectivityRequiredMessage.length() > 0)
                ? networkConnectivityRequiredMessage : "Network connectivity is required to use this service";
    }

    public void setInAppSupportServiceUnavailableMessage(String inAppSupportServiceUnavailableMessage) {
        mInAppSupportServiceUnavailableMessage = (inAppSupportServiceUnavailableMessage != null && inAppSupportServiceUnavailableMessage.length() > 0)
                ? inAppSupportServiceUnavailableMessage : "In-app support service is currently unavailable";
    }

    public void setIncomingSupportCallMessage(String incomingSupportCallMessage) {
        mIncomingSupportCallMessage = (incomingSupportCallMessage != null && incomingSupportCallMessage.length() > 0)
                ? incomingSupportCallMessage : "Customer support representative would like to view your application screen and use voice for communication";
    }

    public void setConfirmDisconnectFromSupportMessage(String confirmDisconnectFromSupportMessage) {
        mConfirmDisconnectFromSupportMessage = (confirmDisconnectFromSupportMessage != null && confirmDisconnectFromSupportMessage.length() > 0)
                ? confirmDisconnectFromSupportMessage : "Are you sure you wish to disconnect from support?";
    }

    public void setEndedSupportCallMessage(String endedSupportCallMessage) {
        mEndedSupportCallMessage = (endedSupportCallMessage != null && endedSupportCallMessage.length() > 0)
                ? endedSupportCallMessage : "Customer support representative is no longer viewing your application screen nor using voice for communication; however, you can still continue to chat";
    }

    public void setWelcomeMessage(String welcomeMessage) {
        mWelcomeMessage = (welcomeMessage != null && welcomeMessage.length() > 0)
                ? welcomeMessage : "Hi. Please let us know how can we help you today by sending us a message with your request.";
    }

    public void setApplicationUpdateRequiredMessage(String applicationUpdateRequiredMessage) {
        mApplicationUpdateRequiredMessage = (applicationUpdateRequiredMessage != null && applicationUpdateRequiredMessage.length() > 0)
                ? applicationUpdateRequiredMessage : "Please download the latest version of this application to use in-app support functionality.";
    }

    /**
     * Forwards only actual orientation changes, because onConfigurationChanged also fires for
     * other configuration changes.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;
            mFloatingWidget.orientationChanged(newConfig.orientation);
        }
    }

    @Override public void onLowMemory() {}

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override public void onActivityStarted(Activity activity) {}

    /**
     * The resumed activity becomes the context for later alerts, and the widget is reattached to
     * it.
     */
    @Override public void onActivityResumed(Activity activity) {
        mContext = activity;
        mFloatingWidget.attach(mContext);
    }

    /**
     * Detaches the widget from the activity that is leaving; onActivityResumed reattaches it to
     * the next one.
     */
    @Override public void onActivityPaused(Activity activity) {
        mFloatingWidget.detach();
    }

    @Override public void onActivityStopped(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {}
}
