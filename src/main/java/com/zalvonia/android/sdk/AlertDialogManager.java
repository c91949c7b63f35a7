package com.zalvonia.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;

import java.lang.reflect.Field;

/*

Keeps an alert dialog alive across activity changes: the dialog is dismissed when an
activity pauses and created again from its builder when an activity resumes.

*/
class AlertDialogManager implements Application.ActivityLifecycleCallbacks, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    private Application mApplication;
    private AlertDialog mAlertDialog;
    private AlertDialog.Builder mBuilder;

    public AlertDialogManager(Application application) {
        mApplication = application;
        mAlertDialog = null;
    }

    // Call registerForActivityLifecycleCallbacks() when you show the AlertDialog; a dialog shown
    // again on resume keeps the one registration.
    private void registerForActivityLifecycleCallbacks() {
        mApplication.unregisterActivityLifecycleCallbacks(this);
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    // Call unregisterForActivityLifecycleCallbacks() when you hide the AlertDialog
    private void unregisterForActivityLifecycleCallbacks() {
        mApplication.unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Keeps the builder so that a fresh dialog can be created from it each time an activity
     * resumes.
     */
    public void setBuilderAndShowAlertDialog(AlertDialog.Builder builder) {
        mBuilder = builder;
        showAlertDialog();
    }

    private void showAlertDialog() {
        // Every show builds a new dialog and replaces its dismiss and show listeners with this
        // manager's own, so the builder's dismiss listener is reached only through onDismiss.
        mAlertDialog = mBuilder.create();
        mAlertDialog.setOnDismissListener(this);
        mAlertDialog.setOnShowListener(this);
        mAlertDialog.show();
    }

    // Reads the dismiss listener that was set on the builder, since the dialog's own
    // dismiss listener is replaced by this manager. Returns null if it can't be read.
    private static DialogInterface.OnDismissListener getOnDismissListenerFromBuilder(AlertDialog.Builder builder) {
        DialogInterface.OnDismissListener dismissListener = null;

        try {
            Field fParams = AlertDialog.Builder.class.getDeclaredField("P");
            fParams.setAccessible(true);
            Object P = fParams.get(builder);

            Field fListener = P.getClass().getDeclaredField("mOnDismissListener");
            fListener.setAccessible(true);

            dismissListener = (DialogInterface.OnDismissListener)fListener.get(P);
        } catch (Exception e) {
            dismissListener = null;
        }

        return dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the dialog currently held forwards to the builder's listener, clears the builder
        // and unregisters; a dialog this manager already let go of, such as one dismissed on
        // pause, does none of these.
        if (mAlertDialog == dialog) {
            // Forward to the listener set on the builder
            DialogInterface.OnDismissListener dismissListener = getOnDismissListenerFromBuilder(mBuilder);
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
            mAlertDialog = null;
            mBuilder = null;
            unregisterForActivityLifecycleCallbacks();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Callbacks are registered only once a dialog is actually showing.
        registerForActivityLifecycleCallbacks();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Needs mBuilder to still be set, since the dialog is rebuilt from it.
        if (mAlertDialog == null) {
            showAlertDialog();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mAlertDialog != null) {
            // Dismiss the alert while the activity is paused;
            // it is shown again on resume.
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
