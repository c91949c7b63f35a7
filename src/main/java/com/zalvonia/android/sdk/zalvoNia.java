package com.zalvonia.android.sdk;

import android.app.Activity;

import java.util.Map;

/**
 * zalvoNia provides access to the zalvoNia SDK. It allows for initialization of the SDK
 * using the {@link #initializeSdk(Activity, String)} method and for setting the messages
 * shown by the SDK.
 */
public final class zalvoNia {

    /**
     * The controller is created once by initializeSdk and never replaced. While it is null the SDK
     * is not initialized, and every public method checks this before using it.
     */
    private static zalvoNiaController g_zalvoNiaController;

    /**
     * These message fields keep values set before initialization so that initializeSdk can hand
     * them to the controller. They stay null until a setter is called.
     */
    private static String g_networkConnectivityRequiredMessage;

    private static String g_inAppSupportServiceUnavailableMessage;

    private static String g_incomingSupportCallMessage;

    private static String g_confirmDisconnectFromSupportMessage;

    private static String g_endedSupportCallMessage;

    private static String g_welcomeMessage;

    /**
     * This is the only message with a default. It goes to the controller constructor, not to a
     * setter, so changing it after initialization has no effect on the existing controller.
     */
    private static String g_reconnectToHelpSessionMessage = "Would you like to reconnect to help session in progress?";

    private static String g_applicationUpdateRequiredMessage;

    /**
     * Initializes the zalvoNia SDK. Only the first call has an effect.
     *
     * @param context an {@link Activity} context
     * @param appKey a developer key issued by zalvoNia
     */
    public static synchronized void initializeSdk(Activity context, String appKey) {
        // The check and creation happen under the class lock, so concurrent calls build only one
        // controller. Later calls ignore their context and appKey.
        if (g_zalvoNiaController == null) {
            g_zalvoNiaController = new zalvoNiaController(context, appKey, g_reconnectToHelpSessionMessage);

            // This applies every message that was set before initialization. A message that was
            // never set is passed as null.
            g_zalvoNiaController.setNetworkConnectivityRequiredMessage(g_networkConnectivityRequiredMessage);
            g_zalvoNiaController.setInAppSupportServiceUnavailableMessage(g_inAppSupportServiceUnavailableMessage);
            g_zalvoNiaController.setIncomingSupportCallMessage(g_incomingSupportCallMessage);
            g_zalvoNiaController.setConfirmDisconnectFromSupportMessage(g_confirmDisconnectFromSupportMessage);
            g_zalvoNiaController.setEndedSupportCallMessage(g_endedSupportCallMessage);
            g_zalvoNiaController.setWelcomeMessage(g_welcomeMessage);
            g_zalvoNiaController.setApplicationUpdateRequiredMessage(g_applicationUpdateRequiredMessage);
        }
    }

    /**
     * Begins a help session. Does nothing if the SDK has not been initialized.
     *
     * @param context an {@link Activity} context
     * @param userName the user name
     * @param userData custom data passed along with the session
     */
    public static synchronized void beginHelpSession(Activity context, String userName,
                                                     Map<String, Object> userData) {
        // Before initialization this call is silently ignored.
        if (g_zalvoNiaController != null) {
            g_zalvoNiaController.beginHelpSession(context, userName, userData);
        }
    }

    // Public setter functions

    /**
     * A setter function for network connectivity required message
     *
     * The value is stored and applied when the SDK is initialized,
     * or applied immediately if it already is.
     */
    public static void setNetworkConnectivityRequiredMessage(String networkConnectivityRequiredMessage) {
        // The value is stored even after initialization, so a controller created later would get
        // the latest value. Null is passed through unchanged.
        g_networkConnectivityRequiredMessage = networkConnectivityRequiredMessage;

        if (g_zalvoNiaController != null) {
            g_zalvoNiaController.setNetworkConnectivityRequiredMessage(
                    networkConnectivityRequiredMessage);
        }
    }

    /**
     * A setter function for service not available message
     *
     * The value is stored and applied when the SDK is initialized,
     * or applied immediately if it already is.
     */
    public static void setInAppSupportServiceUnavailableMessage(String inAppSupportServiceUnavailableMessage) {
        g_inAppSupportServiceUnavailableMessage = inAppSupportServiceUnavailableMessage;

        if (g_zalvoNiaController != null) {
            g_zalvoNiaController.setInAppSupportServiceUnavailableMessage(
                    inAppSupportServiceUnavailableMessage);
        }
    }

    /**
     * A setter function for incoming call message
     *
     * The value is stored and applied when the SDK is initialized,
     * or applied immediately if it already is.
     */
    public static void setIncomingSupportCallMessage(String incomingSupportCallMessage) {
        g_incomingSupportCallMessage = incomingSupportCallMessage;

        if (g_zalvoNiaController != null) {
            g_zalvoNiaController.setIncomingSupportCallMessage(
                    incomingSupportCallMessage);
        }
    }

    /**
     * A setter function for disconnect from support message
     *
     * The value is stored and applied when the SDK is initialized,
     * or applied immediately if it already is.
     */
    public static void setConfirmDisconnectFromSupportMessage(String confirmDisconnectFromSupportMessage) {
        g_confirmDisconnectFromSupportMessage = confirmDisconnectFromSupportMessage;

        if (g_zalvoNiaController != null) {
            g_zalvoNiaController.setConfirmDisconnectFromSupportMessage(
                    confirmDisconnectFromSupportMessage);
        }
    }

    /**
     * A setter function for ended support call message
     *
     * The value is stored and applied when the SDK is initialized,
     * or applied immediately if it already is.
     */
    public static void setEndedSupportCallMessage(String endedSupportCallMessage) {
        g_endedSupportCallMessage = endedSupportCallMessage;

        if (g_zalvoNiaController != null) {
            g_zalvoNiaController.setEndedSupportCallMessage(endedSupportCallMessage);
        }
    }

    /**
     * A setter function for the app welcome message
     *
     * The value is stored and applied when the SDK is initialized,
     * or applied immediately if it already is.
     */
    public static void setWelcomeMessage(String welcomeMessage) {
        g_welcomeMessage = welcomeMessage;

        if (g_zalvoNiaController != null) {
            g_zalvoNiaController.setWelcomeMessage(welcomeMessage);
        }
    }

    /**
     * A setter function for the reconnect to help session message
     *
     * The value is only used by a later {@link #initializeSdk(Activity, String)} call.
     * If null or empty, the default message is used.
     */
    public static void setReconnectToHelpSessionMessage(String reconnectToHelpSessionMessage) {

        // Null or empty falls back to the same default as the field initializer. The value is
        // never forwarded to an existing controller.
        g_reconnectToHelpSessionMessage = reconnectToHelpSessionMessage == null ||
                reconnectToHelpSessionMessage.length() <= 0?
                "Would you like to reconnect to help session in progress?":
                reconnectToHelpSessionMessage;
    }

    /**
     * A setter function for the update required message
     *
     * The value is stored and applied when the SDK is initialized,
     * or applied immediately if it already is.
     */
    public static void setApplicationUpdateRequiredMessage(String applicationUpdateRequiredMessage) {
        g_applicationUpdateRequiredMessage = applicationUpdateRequiredMessage;

        if (g_zalvoNiaController != null) {
            g_zalvoNiaController.setApplicationUpdateRequiredMessage(applicationUpdateRequiredMessage);
        }
    }
}
