/*
 * Runs the account settings screen: it loads the stored user profile into form fields, lets the
 * user edit them, pick a country, replace the profile picture and toggle the alert switches, then
 * sends only what changed to the server. Confirming runs validateFlds, then updateNeeded, which
 * compares each field with the SettingsModel snapshot in data, then posts "updateUser";
 * handleUpdateRequest refreshes the user data and leaves the screen on success. A picture change
 * goes from the choice dialog through a runtime permission request, the camera or gallery
 * activity, onActivityResult and often a second storage permission request, ending in
 * processSelectedImg, which writes the JPEG that updateNeeded uploads. The Facebook button label
 * follows local broadcasts that are received only between onResume and onPause.
 */
package com.bridatro.starstrikers.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.ProfilePictureView;
import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Data.RequestManager;
import com.bridatro.starstrikers.Facebook.FacebookController;
import com.bridatro.starstrikers.Gigya.RegistrationManager;
import com.bridatro.starstrikers.LoadingView.LoadingView;
import com.bridatro.starstrikers.Models.ResponseModel;
import com.bridatro.starstrikers.Models.SettingsModel;
import com.bridatro.starstrikers.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks only so that the country field can open its picker; every other control is
 * wired to the public xxxPressed and toggleSwitch methods by the layout.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The two password fields are never filled from the model; updateNeeded sends them only when
     * both hold text.
     */
    private EditText firstnameFld, lastnameFld, countryFld, emailAddressFld, oldPasswordFld, newPasswordFld, teamSupportedFld, mobileNumberFld;
    private ImageView profilePic;
    private Button emailAlertsBtn, pushNotificationsBtn, facebookBtn;

    private CallbackManager callbackManager;

    /**
     * Set to this in onCreate and used as the context for the country dialog.
     */
    private Context mContext;
    /**
     * Snapshot of the user data taken in updateForNewModelData; updateNeeded compares every field
     * against it, so it must be set before confirm is pressed.
     */
    private SettingsModel data;
    /**
     * Parallel arrays built by populateCountries: the same index holds a country's name in the
     * device language and its English name.
     */
    private CharSequence [] displayCountries;
    private CharSequence [] serverCountries;
    /**
     * Set by processSelectedImg and never cleared here; once true, updateFlds only redraws the
     * picture and updateNeeded always sends an update.
     */
    private boolean picchanged;
    /**
     * Set only when the user picks from the country dialog; a country matched by setCountry at
     * load time is not sent back.
     */
    private boolean countrychanged;

    /**
     * JPEG written by processSelectedImg for upload; null when nothing has been written or the
     * write failed.
     */
    private File mImageFile = null;
    /**
     * The picture to show and process: the gallery's content URI, or cameraPicUri for a camera
     * shot.
     */
    public Uri profilePicUri;
    private Uri cameraPicUri;

    public Bitmap profileImg = null;
    public String selectedCountry = "";  // this has the country name in english

    /**
     * Request codes for startActivityForResult; results with any other code go to the Facebook
     * callbackManager.
     */
    private final int TAKE_PHOTO = 0;
    private final int SELECT_PHOTO = 1;

    /**
     * Request codes for the permission system. These share values with the photo codes, which is
     * harmless because permission results and activity results arrive through separate callbacks.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA =0;
    private final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE =1;
    private final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PIC_TAKEN =2;

    /**
     * Handles results from the gallery and camera, and forwards every other result so the Facebook
     * login started by the SDK can finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == SELECT_PHOTO) || (requestCode == TAKE_PHOTO))
        {
            if (resultCode == RESULT_OK)
            {
                // The gallery returns its URI inside the intent. The camera, given EXTRA_OUTPUT,
                // may return no intent at all, so a camera result is accepted without one.
                if (data != null || requestCode == TAKE_PHOTO) {
                    // The URI is stored before the permission check so that, if permission is
                    // granted later under request code 2, processSelectedImg can still read it
                    // from the field. The camera's photo is in the file it was given.
                    profilePicUri = requestCode == TAKE_PHOTO ? cameraPicUri : data.getData();
                    // Reading the picked or captured file needs storage access; if it is not
                    // granted yet, processing resumes in onRequestPermissionsResult under code 2.
                    int permissionCheck = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE);

                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PIC_TAKEN);

                    } else {
                        processSelectedImg();
                    }
                }
                else
                    Log.v (ProfilePictureView.TAG, "No image data returned");
            }
        }
        else
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * populateCountries must run before updateForNewModelData, because setCountry looks the stored
     * country up in serverCountries.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        mContext = this;

        populateCountries();

        firstnameFld = (EditText) findViewById(R.id.firstNameFld);
        // The hints of the four fields the form treats as required are passed through
        // Utils.mandatoryString; validateFlds checks first name, last name and email, not the
        // country.
        firstnameFld.setHint(Utils.mandatoryString(firstnameFld.getHint().toString()));
        lastnameFld = (EditText) findViewById(R.id.lastNameFld);
        lastnameFld.setHint(Utils.mandatoryString(lastnameFld.getHint().toString()));
        countryFld = (EditText) findViewById(R.id.countryFld);
        countryFld.setOnClickListener(this);
        countryFld.setHint(Utils.mandatoryString(countryFld.getHint().toString()));
        emailAddressFld = (EditText) findViewById(R.id.emailFld);
        emailAddressFld.setHint(Utils.mandatoryString(emailAddressFld.getHint().toString()));
        oldPasswordFld = (EditText) findViewById(R.id.oldPasswordFld);
        newPasswordFld = (EditText) findViewById(R.id.newPasswordFld);
        teamSupportedFld = (EditText) findViewById(R.id.teamSupportedFld);
        mobileNumberFld = (EditText) findViewById(R.id.mobileNumberFld);
        profilePic = (ImageView) findViewById(R.id.profilePic);
        emailAlertsBtn = (Button) findViewById(R.id.emailAlertsBtn);
        pushNotificationsBtn = (Button) findViewById(R.id.pushNotificationsBtn);
        facebookBtn = (Button) findViewById(R.id.facebookBtnSettings);

        // Must exist before onActivityResult can forward a Facebook result to it.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only fetches the profile; the button label is refreshed by mFacebookReceiver,
                // not here.
                FacebookController.getInstance().requestMe();
            }


            @Override
            public void onCancel() {
                Utils.showToast("Cancelled");
            }


            @Override
            public void onError(FacebookException error) {
                Utils.showToast(error.getLocalizedMessage());
            }
        });

        updateForNewModelData();
    }



    /**
     * The same receiver is registered for both login and logout; the single unregister in onPause
     * removes it for both filters.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mFacebookReceiver, new IntentFilter(FacebookController.kFacebookLogin));

        LocalBroadcastManager.getInstance(this).registerReceiver(mFacebookReceiver, new IntentFilter(FacebookController.kFacebookLogout));
    }



    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFacebookReceiver);
    }



    /**
     * The only view registered with this listener is countryFld.
     */
    @Override
    public void onClick(View v) {

        if (v == countryFld) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.country));

            // The dialog lists display names; the tapped index is then used in both parallel
            // arrays.
            builder.setTitle(R.string.country).setItems(displayCountries, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The English name is kept for the server while the localized name is shown.
                    selectedCountry = (String) serverCountries[which];

                    countryFld.setText(displayCountries[which]);

                    countrychanged = true;
                }
            });

            AlertDialog alert = builder.create();

            alert.show();
        }
    }



    @Override
    public void updateForNewModelData() {

        data = new SettingsModel((HashMap) DataModel.getInstance().getData(DataModel.Requests.eUserRequest, null, false));

        updateFlds();

        setFbState();
    }



    /**
     * Builds the country list from every installed locale. Many locales share a country (for
     * example several languages of the same region), so an entry is added only if an equal
     * display/English pair is not already present; HashMap equality compares the contents.
     * Language-only locales have no country and give empty names, so they are skipped.
     */
    private void populateCountries() {

        Locale[] locale = Locale.getAvailableLocales();
        ArrayList<HashMap<String, String>> temp = new ArrayList<HashMap<String,String>>();

        for (Locale loc : locale) {
            String displayName = loc.getDisplayCountry(Locale.getDefault());
            String serverName  = loc.getDisplayCountry(Locale.ENGLISH);

            if (displayName.length() > 0 && serverName.length() > 0) {
                HashMap <String, String> countryDict = new HashMap <String, String> ();
                countryDict.put("displayName", displayName);
                countryDict.put("serverName", serverName);
                if (!temp.contains(countryDict)) {
                    temp.add(countryDict);
                }
            }
        }

        // Sorted by the localized name, ignoring case, so the dialog is alphabetical in the user's
        // language.
        Collections.sort(temp, new Comparator<HashMap>() {
            public int compare(HashMap a, HashMap b) {
                String aName = (String)a.get("displayName");
                String bName = (String)b.get("displayName");
                return aName.compareToIgnoreCase(bName);
            }
        });

        // Splits the sorted pairs into the two arrays in the same order, which keeps their indexes
        // aligned.
        ArrayList<String> tempDisplay = new ArrayList<String>();
        ArrayList<String> tempServer = new ArrayList<String>();

        for (HashMap<String, String> map : temp) {
            tempDisplay.add((String) map.get("displayName"));
            tempServer.add((String) map.get("serverName"));
        }

        displayCountries = new CharSequence[tempDisplay.size()];
        tempDisplay.toArray(displayCountries);

        serverCountries = new CharSequence[tempServer.size()];
        tempServer.toArray(serverCountries);
    }



    /**
     * Does nothing until data is set. After a new picture has been chosen, a model refresh only
     * redraws that picture, so the user's typed values and switch states are not overwritten.
     */
    private void updateFlds() {

        if (data != null) {
            if (picchanged) {
                // Utils.convertToDisplayMetrics turns 90 into the size used for both width and
                // height; centerCrop fills that square without stretching.
                int size = Utils.convertToDisplayMetrics(90);

                if (profilePicUri != null)
                    Picasso.with(this).load(profilePicUri).resize(size, size).centerCrop().into(profilePic);
            }
            else {
                firstnameFld.setText(data.getFirstname());
                lastnameFld.setText(data.getLastname());
                emailAddressFld.setText(data.getEmail());
                teamSupportedFld.setText(data.getSupports());
                mobileNumberFld.setText(data.getMobile());
                emailAlertsBtn.setSelected(data.getEmailenabled() == 1);
                pushNotificationsBtn.setSelected(data.getPushenabled() == 1);

                // The server's picture is loaded only when no local picture has been chosen, so it
                // cannot replace the user's pick.
                if (profilePicUri == null) {
                    String image = data.getImage();

                    if (image != null && image.length() > 0)
                        Picasso.with(this).load(image).into(profilePic);
                }

                String serverCountry = data.getCountry();

                setCountry(serverCountry);
            }
        }
    }



    /**
     * Finds the stored English name in serverCountries by exact, case-sensitive match and shows
     * the localized name at the same index; for example, "Germany" shows as "Deutschland" on a
     * German device. A null, empty or unmatched name leaves the field and selectedCountry
     * unchanged.
     */
    private void setCountry(String serverCountry) {
        boolean matchServerCountry = serverCountry != null && serverCountry.length() > 0;

        if (matchServerCountry) {
            for (int x = 0; x < serverCountries.length; x++) {

                CharSequence country = serverCountries[x];

                if (country.equals(serverCountry)) {
                    selectedCountry = serverCountry;
                    countryFld.setText(displayCountries[x]);
                    break;
                }
            }
        }
    }


    /**
     * The label offers logout when a Facebook session exists and login otherwise; the receiver
     * calls this again after each change.
     */
    private void setFbState() {

        if (FacebookController.getInstance().isFacebookLoggedIn()) {
            facebookBtn.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.popup_fb), getString(R.string.settings_logout)));
        }
        else {
            facebookBtn.setText(getString(R.string.popup_button_fb_login));
        }
    }



    /**
     * The checks form an else-if chain, so only the first failing field is reported. A new
     * password may be empty, meaning no change, but one of 1 to 5 characters is rejected; "abc"
     * has length 3 and fails.
     */
    private boolean validateFlds() {

        boolean valid = true;

        if (firstnameFld.getText().toString().length() == 0) {
            valid = false;
            Utils.showSimpleAlert(getString(R.string.firstnameMissing));
        }
        else
        if (lastnameFld.getText().toString().length() == 0) {
            valid = false;
            Utils.showSimpleAlert(getString(R.string.lastnameMissing));
        }
        else
        if (!Utils.validEmailAddress(emailAddressFld.getText().toString())) {
            valid = false;
            Utils.showSimpleAlert(getString(R.string.popup_err_invalid_email));
        }
        else
        if (newPasswordFld.getText().toString().length() > 0 && newPasswordFld.getText().toString().length() < 6) {
            valid = false;
            Utils.showSimpleAlert(getString(R.string.popup_err_pass_mins));
        }

        return valid;
    }



    /**
     * Returns the parameters for "updateUser", or null when nothing changed or the written picture
     * file has gone. The session id is always added, so the needsUpdate flag, not the parameter
     * count, decides whether anything is sent.
     */
    private RequestParams updateNeeded() {
        RequestParams params = null;

        boolean needsUpdate = false;

        params = new RequestParams();

        // Every request carries the session from Utils.getSession.
        params.put("sessionid", Utils.getSession());

        // A changed picture still forces an update even when the file could not be written; in
        // that case the request carries no image. A written file that is gone stops the update.
        if (picchanged) {
            needsUpdate = true;
            if (mImageFile != null)
            {
                try {
                    params.put("image", mImageFile, "image/jpg");
                } catch (FileNotFoundException e) {
                    Log.v(ProfilePictureView.TAG, "File not found");
                    Utils.showSimpleAlert(getString(R.string.update_details_failed));
                    return null;
                }
            }
        }

        // Sends the English name taken from serverCountries, not the text shown in the field.
        if (countrychanged) {
            needsUpdate = true;
            params.put("country", selectedCountry);
        }

        // The comparisons keep case, so a change such as "smith" to "Smith" is sent.
        if (!firstnameFld.getText().toString().equals(data.getFirstname()))  {
            needsUpdate = true;
            params.put("firstname", firstnameFld.getText().toString());
        }

        if (!lastnameFld.getText().toString().equals(data.getLastname()))  {
            needsUpdate = true;
            params.put("lastname", lastnameFld.getText().toString());
        }

        if (!emailAddressFld.getText().toString().equals(data.getEmail()))  {
            needsUpdate = true;
            params.put("email", emailAddressFld.getText().toString());
        }

        // A password change needs both fields filled; if only one is filled, neither is sent and
        // no alert is shown.
        if (oldPasswordFld.getText().toString().length() > 0 && newPasswordFld.getText().toString().length() > 0) {
            needsUpdate = true;
            params.put("oldpassword", oldPasswordFld.getText().toString());
            params.put("newpassword", newPasswordFld.getText().toString());
        }

        if (!teamSupportedFld.getText().toString().equals(data.getSupports()))  {
            needsUpdate = true;
            params.put("supports", teamSupportedFld.getText().toString());
        }

        if (!mobileNumberFld.getText().toString().equals(data.getMobile()))  {
            needsUpdate = true;
            params.put("mobile", mobileNumberFld.getText().toString());
        }

        // The switches are compared as 0/1 with the stored flags; for example, stored emailenabled
        // 1 and an unselected button give 0, which differs, so "0" is sent.
        int emailSelected = (emailAlertsBtn.isSelected())?1:0;
        if (emailSelected != data.getEmailenabled())  {
            needsUpdate = true;
            params.put("emailenabled", String.format(Locale.US, "%d", emailAlertsBtn.isSelected()?1:0));
        }

        int pushSelected = (pushNotificationsBtn.isSelected())?1:0;
        if (pushSelected != data.getPushenabled())  {
            needsUpdate = true;
            params.put("pushenabled", String.format(Locale.US, "%d", pushNotificationsBtn.isSelected()?1:0));
        }

        if (!needsUpdate) {
            params = null;
        }

        return params;
    }



    /**
     * Treats code 0 as success and shows the server's message for any other code; a null response,
     * from an unparsable body, shows the generic failure text.
     */
    private void handleUpdateRequest(ResponseModel response) {

        if (response != null) {

            int code = response.getCode();
            String msg = response.getMsg();

            if (code == 0) {
                // refresh the user data from the server
                DataModel.getInstance().getData(DataModel.Requests.eUserRequest, null, true);
                Utils.showLanding();
            } else {
                Utils.showSimpleAlert(msg);
            }
        }
        else {
            Utils.showSimpleAlert(getString(R.string.update_details_failed));
        }
    }



    /**
     * We need to ask the user to allow us access to the camera.
     */
    private void takePhoto() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);

            } else {
                startCamera();
            }
        }
        else
            Utils.showSimpleAlert(getString(R.string.noCameraMsg));
    }



    /**
     * We need to ask the user to allow us access to the SD Card.
     */
    private void chooseExisting() {

            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);

            } else {
                startPhotoPicker();
            }
    }



    /**
     * We cannot start the photo picker until we have permission.
     */
    private void startPhotoPicker() {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }



    /**
     * We cannot start the camera until we have permission.
     */
    private void startCamera() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full photo to this file; without it only a thumbnail comes back.
        cameraPicUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "camera.jpeg"));
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPicUri);

        // If no app can take the picture, nothing happens and no message is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, TAKE_PHOTO);
        }
    }



    /**
     * Both broadcasts dismiss the loading view and refresh the button label; the two branches
     * differ only in their log text.
     */
    private BroadcastReceiver mFacebookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(FacebookController.kFacebookLogin)) {

                LoadingView.dismiss();
                Log.v("FACEBOOK", "Login Success");

                setFbState();
            }

            else

            if (intent.getAction().equals(FacebookController.kFacebookLogout)) {

                LoadingView.dismiss();
                Log.v("FACEBOOK", "Logout Success");

                setFbState();
            }
        }
    };



    /**
     * Marks the picture as changed, then reads and orients the image with
     * Utils.getCorrectlyOrientedImage and saves it as a JPEG at quality 90 for upload. The outer
     * catch covers reading the image; the inner one covers writing the file. The on-screen preview
     * is loaded from the original URI, not from the saved file.
     */
    private void processSelectedImg()
    {
        if (profilePicUri != null) {

            picchanged = true;

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            try {
                Bitmap bitmap = Utils.getCorrectlyOrientedImage(profilePicUri);

                    // Save as file for the upload
                    mImageFile = new File(dir, "image.jpeg");
                    FileOutputStream out;

                    try {
                        out = new FileOutputStream(mImageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                        profileImg = bitmap;

                        out.flush();
                        out.close();

                        bitmap.recycle();

                    } catch (Exception e) {
                        Log.v (ProfilePictureView.TAG, e.getLocalizedMessage());
                        e.printStackTrace();
                        // No file to upload, rather than an earlier or partly written one.
                        mImageFile = null;
                    }
            }
            catch (IOException e) {
                Log.v (ProfilePictureView.TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }

            // Then display this selected image
            int size = Utils.convertToDisplayMetrics(90);

            if (profilePicUri != null)
                Picasso.with(this).load(profilePicUri).resize(size, size).centerCrop().into(profilePic);
        }
    }




    /**
     * Called from the layout. Logs out when a Facebook session exists, otherwise starts login
     * through RegistrationManager; the label changes when the matching broadcast arrives.
     */
    public void facebookBtnPressed(View view) {

        if (FacebookController.getInstance().isFacebookLoggedIn())
            FacebookController.getInstance().facebookLogout();
        else
            RegistrationManager.getInstance().loginWithProvider("facebook");
    }



    /**
     * The selected state is the switch's value; updateNeeded reads it as 1 or 0.
     */
    public void toggleSwitch(View v) {
        v.setSelected(!v.isSelected()); // toggle the selected state of the view
    }



    /**
     * Offers three choices: the positive button takes a photo, the neutral one picks from the
     * library, and the negative one closes the dialog. Each choice runs its own permission check
     * before anything opens.
     */
    public void uploadProfilePicPressed(View v) {

        DialogInterface.OnClickListener uploadProfilePicListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //button take photo
                        takePhoto(); // check camera valid and get permissions from user
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //button cancel
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        //button choose existing
                        chooseExisting(); // check photo picker valid and get permissions from user
                        break;
                }
            }
        };

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.profilePicture));
        alertBuilder.setMessage(getString(R.string.howToUploadPic));
        alertBuilder.setCancelable(true);

        alertBuilder.setNeutralButton(getString(R.string.fromLibrary), uploadProfilePicListener);
        alertBuilder.setPositiveButton(getString(R.string.takePhoto), uploadProfilePicListener);
        alertBuilder.setNegativeButton(App.getContext().getString(R.string.cancel), uploadProfilePicListener);

        alertBuilder.create();
        alertBuilder.show();
    }



    /**
     * Validates, builds the changed parameters, checks connectivity through
     * Utils.hasDataConnection, then posts with the loading view shown until either callback
     * dismisses it.
     */
    public void confirmYourDetailsPressed(View v) {

        if (validateFlds()) {
            RequestParams params = updateNeeded();

            // Nothing is posted, and no message is shown, when there are no changes. A new
            // picture whose file is gone is not posted either; updateNeeded has said so.
            if (params != null && Utils.hasDataConnection(true)) {
                LoadingView.show(false);

                RequestManager.post("updateUser", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        LoadingView.dismiss();

                        JSONObject obj;

                        try {
                            // The body is decoded with the platform default charset and parsed as
                            // JSON; a parse failure is reported like a missing response.
                            obj = new JSONObject(new String(responseBody));
                            ResponseModel response = new ResponseModel(obj);

                            handleUpdateRequest(response);

                        } catch (JSONException e) {
                            e.printStackTrace();

                            handleUpdateRequest(null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        LoadingView.dismiss();

                        Utils.showSimpleAlert(error.getLocalizedMessage());
                    }
                });
            }
        }
    }



    /**
     * Use this callback to proceed after a user has made a decision to allow or deny permission.
     * @param requestCode The requestcode we passed in the original request to the permissions system
     * @param permissions Array of permissions we requested
     * @param grantResults The result of asking for permission - either granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startCamera();

                } else {
                    Utils.showSimpleAlert(getString(R.string.pleaseEnableCameraInSettings));
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startPhotoPicker();

                } else {
                    Utils.showSimpleAlert(getString(R.string.pleaseEnableStorageInSettings));
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PIC_TAKEN: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    processSelectedImg();

                } else {
                    Utils.showSimpleAlert(getString(R.string.pleaseEnableStorageInSettings));
                }
                break;
            }
        }
    }
}
