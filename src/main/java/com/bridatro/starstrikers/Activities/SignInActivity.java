/*
 * Runs the email and password sign-in screen. loginPressed checks the input locally, saves the
 * remember choice and passes the credentials to RegistrationManager.nativeLogin.
 * handleLoginRequest turns a login response into either a completed session or an alert. The
 * remember toggle's selected state is shared: rememberLoginPressed flips it, and loginPressed and
 * the success path read it. The forgot-password dialog posts addPasswordReminder on its own, and
 * the message it shows comes from the response.
 */
package com.bridatro.starstrikers.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Data.RequestManager;
import com.bridatro.starstrikers.Gigya.RegistrationManager;
import com.bridatro.starstrikers.LoadingView.LoadingView;
import com.bridatro.starstrikers.Notifications.NotificationUtils;
import com.bridatro.starstrikers.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity {

    private EditText emailFld;
    private EditText passwordFld;
    /**
     * Uses the selected state, not a checked state, to record whether the email should be kept for
     * the next visit.
     */
    private Button   rememberBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // connect the fields
        emailFld    = (EditText)findViewById(R.id.emailFld);
        passwordFld = (EditText)findViewById(R.id.passwordFld);
        rememberBtn = (Button)findViewById(R.id.rememberLoginBtn);

        // Remember-login starts switched on, so a successful login stores the email unless the
        // user turns it off first.
        rememberBtn.setSelected(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so a stored address refills the field; a
        // zero-length value leaves the field as it is.
        String email = Utils.getStringKey("emailaddress");
        if (email.length() > 0) {
            emailFld.setText(email);
        }
    }

    /**
     * Checks the email first and stops at the first failing rule, so only one alert appears; for
     * example, a valid email with a 5-character password shows the minimum-length alert and
     * returns false.
     */
    private boolean validateUserInput() {
        boolean result = false;

        if (!Utils.validEmailAddress(emailFld.getText().toString())) {
            Utils.showSimpleAlert(getString(R.string.popup_err_invalid_email));
        }
        else if(passwordFld.getText().toString().length()<6) {
            Utils.showSimpleAlert(getString(R.string.popup_err_pass_mins));
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * A code of 0 with data means success. A missing code reads as -1 and takes the failure path.
     * A null dataObj means no response arrived.
     */
    private void handleLoginRequest(JSONObject dataObj) {
        // Expects a JSON object with code, msg and optionally data and localised_msg, and leaves
        // the screen open on every non-success path.
        if (dataObj != null) {
            // a response came back from the server
            int     result = dataObj.optInt("code", -1);
            JSONObject data = dataObj.optJSONObject("data");
            String msg = dataObj.optString("msg", "");
            // A code of 0 without a data object is still treated as a failure and shows the server
            // message.
            if (result==0 && data != null) {
                if (rememberBtn.isSelected()) {
                    // The email is written only after a successful login, so a failed attempt
                    // never replaces a previously remembered address.
                    Utils.setStringKey("emailaddress", emailFld.getText().toString());
                }

                // store the sessionID and userID
                Utils.setSession(data.optString("sessionid", ""), data.optInt("userid", 0));

                // now try to register for remote notifications
                NotificationUtils.registerForRemoteNotifications();

                // update the homeRequest
                DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, true);

                // Finishing here happens only after the session is stored, notifications are
                // registered and the home data is refreshed.
                this.finish();
            }
            else {
                // getIdentifier returns 0 when localised_msg names no string resource or is empty;
                // the code then falls back to the raw msg, which may itself be empty.
                int l_msg_resource = getResources().getIdentifier(dataObj.optString("localised_msg", ""), "string", getApplicationContext().getPackageName());
                if(l_msg_resource !=0){
                    Utils.showSimpleAlert(getString(l_msg_resource));
                }else{
                    Utils.showSimpleAlert(msg);
                }
            }
        }
        else {
            // nothing came back!
            Utils.showSimpleAlert(getString(R.string.vc_signin_txt_signinfailed));
        }
    }

    /**
     * loginPressed and handleLoginRequest read this state from rememberBtn, so the two stay in
     * step when this handler is bound to that button.
     */
    public void rememberLoginPressed(View v) {
        v.setSelected(!v.isSelected());
    }

    public void forgotPasswordPressed(View v) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.popup_password_title));

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);

        alertDialog.setPositiveButton(R.string.popup_button_ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                String emailAddress = input.getText().toString();
                // If the typed address is invalid or there is no connection, the dialog simply
                // closes and no request is posted.
                if(Utils.validEmailAddress(emailAddress) && Utils.hasDataConnection(true)){
                    // The loading view is shown before the post and dismissed in both onSuccess
                    // and onFailure.
                    LoadingView.show(false);
                    RequestParams rParams = new RequestParams();
                    rParams.put("appid", Utils.getAppId());
                    rParams.put("email", emailAddress);

                    RequestManager.post("addPasswordReminder", rParams, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            LoadingView.dismiss();
                            try {
                                // If the body does not parse as JSON, only a stack trace is
                                // printed, and the loading view has already been dismissed.
                                JSONObject l_JsonData = new JSONObject(new String(response));
                                int l_msg_resource = getResources().getIdentifier(l_JsonData.optString("localised_msg", ""), "string", getApplicationContext().getPackageName());
                                if(l_msg_resource !=0){
                                    Utils.showSimpleAlert(getString(l_msg_resource));
                                }else{
                                    Utils.showSimpleAlert(l_JsonData.optString("msg",""));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            LoadingView.dismiss();
                            Utils.showSimpleAlert(e.getLocalizedMessage());
                        }
                    });
                }
            }
        });

        alertDialog.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    public void loginPressed(View v) {
        if (validateUserInput()) {
            // check the data connection
            if (Utils.hasDataConnection(true)) {
                // register to perform the login operations
                Utils.setStringKey("rememberlogin", String.valueOf(rememberBtn.isSelected()));
                RegistrationManager.getInstance().nativeLogin(emailFld.getText().toString(), passwordFld.getText().toString());
            }
        }
    }
}
