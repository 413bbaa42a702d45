package com.bridatro.starstrikers.LoadingView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.R;

/**
 * Loading view is responsible for showing a progress dialog while
 * background tasks are executed.
 */
public class LoadingView extends Activity {

    private static ProgressDialog loadingDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * Show the progress view
     * @param cancelable A boolean to determine if the view is cancelable
     */
    public static void show(boolean cancelable) {
        // Any earlier dialog is cleared first, so at most one is tracked at a time.
        LoadingView.dismiss();

        Context currentContext = App.getContext();
        // A dialog needs a live Activity window. For any other context, or one that is finishing,
        // nothing is shown and the field stays null.
        if(currentContext instanceof Activity && !((Activity) currentContext).isFinishing()) {
            loadingDialog = new ProgressDialog(currentContext);
            loadingDialog.setCancelable(cancelable);
            loadingDialog.setTitle(currentContext.getString(R.string.pleasewait));
            loadingDialog.setMessage(currentContext.getString(R.string.loading___));
            loadingDialog.show();
        }
    }

    /**
     * Dismiss any current progress views
     */
    public static void dismiss() {
        try {
            if(loadingDialog != null) {
                if(loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }
        catch(Exception ex) {
            //Failures while dismissing are ignored
        }
        finally {
            // The reference is cleared even when dismissing throws, so the next show starts fresh.
            loadingDialog = null;
        }
    }
}
