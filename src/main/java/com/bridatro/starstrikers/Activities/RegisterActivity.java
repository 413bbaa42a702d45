/*
 * Runs a registration form that builds a country list from the platform's locales, marks required
 * hints and pre-fills the country from the last known address. On confirm it validates the fields
 * in a fixed order, then hands a parameter map and an optional JPEG file to RegistrationManager. A
 * profile photo comes from the camera or the gallery, and each path checks a runtime permission
 * first; when one is requested, onRequestPermissionsResult resumes the same step by its request
 * code. The chosen URI waits in profilePicUri until processSelectedImg writes mImageFile, and
 * handleRegistrationRequest turns a JSON reply into a session or an alert.
 */
package com.bridatro.starstrikers.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Const;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Gigya.RegistrationManager;
import com.bridatro.starstrikers.LocationManager.LocationMgr;
import com.bridatro.starstrikers.Notifications.NotificationUtils;
import com.bridatro.starstrikers.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The activity is its own click and date listener, so onClick tells the date and country fields
 * apart by comparing view identity.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class RegisterActivity  extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private final String                TAG                             = RegisterActivity.class.getCanonicalName();

    /**
     * Activity request codes that onActivityResult uses to tell a camera result from a gallery
     * pick.
     */
    private final int                   TAKE_PHOTO                      = 0;
    private final int                   SELECT_PHOTO                    = 1;

    /**
     * Permission request codes. They share values with the activity codes above, but they arrive
     * in a different callback, onRequestPermissionsResult, so they never meet.
     */
    private final int                   MY_PERMISSIONS_REQUEST_CAMERA                   = 0;
    private final int                   MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE         = 1;
    /**
     * Means a photo has already come back and only read access is missing to process it. Code 1
     * instead means read access is needed before the picker opens.
     */
    private final int                   MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PIC_TAKEN         = 2;

    /**
     * Written in onActivityResult and read by processSelectedImg, possibly on a later callback
     * after a permission prompt.
     */
    public Uri                          profilePicUri;
    /**
     * Set by startCamera before the camera launches and read back when the TAKE_PHOTO result
     * arrives.
     */
    private Uri                         cameraPicUri;
    public Bitmap                       profileImg      = null;

    /**
     * Taken from the launching intent. On success it picks SelectionsActivity when true and the
     * landing screen when false.
     */
    private boolean                     submitting;

    private Context                     mContext;
    /**
     * Stays null until a picture is written successfully. It is passed as is to
     * nativeRegistration, so null means registering without a photo.
     */
    private File                        mImageFile  = null;

    //Registration Fields
    private EditText                    firstnameFld;
    private EditText                    lastnameFld;
    private EditText                    dobFld;
    private EditText                    countryFld;
    private EditText                    emailAddressFld;
    private EditText                    confirmEmailAddressFld;
    private EditText                    passwordFld;
    private EditText                    confirmPasswordFld;
    private EditText                    teamSupportedFld;
    private EditText                    mobileNumberFld;

    /**
     * Starts at the current date, so the first picker opens on today. validateFlds checks dobFld's
     * text, not this value, to decide whether a date was chosen.
     */
    private Calendar                    dob;

    private ImageView                   profilePic;

    private Button                      newsBtn;
    private Button                      emailsBtn;

    /**
     * Holds the English country name sent as "country", while countryFld shows the localised name.
     */
    public String                       selectedCountry = "";

    /**
     * Parallel arrays: index i of displayCountries and of serverCountries describe the same
     * country.
     */
    private CharSequence[]              displayCountries;
    private CharSequence[]              serverCountries;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled or failed result, or any other request code, is ignored.
        if ((requestCode == SELECT_PHOTO || requestCode == TAKE_PHOTO) && resultCode == RESULT_OK) {
            if (imageReturnedIntent != null || requestCode == TAKE_PHOTO)
            {
                // Kept in a field because processSelectedImg may run later from
                // onRequestPermissionsResult and reads the URI from here. The camera's photo is
                // in the file it was given, whether or not it returns an intent.
                profilePicUri = requestCode == TAKE_PHOTO ? cameraPicUri : imageReturnedIntent.getData();

                // Reading the image needs READ_EXTERNAL_STORAGE. Without it the request uses code
                // 2, and processSelectedImg then runs from onRequestPermissionsResult if access is
                // granted.
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PIC_TAKEN);
                }
                else
                {
                    processSelectedImg();
                }
            }
            else {
                // Only a gallery result can reach here, because a camera result passes the check
                // above even with a null intent.
                Log.v(TAG, "No image data returned");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mContext = this;

        submitting = getIntent().getBooleanExtra("submitting", false);

        hidesMenu = true;

        dob = Calendar.getInstance();

        // Must run before the locationNotification call at the end of onCreate, which matches the
        // address against displayCountries.
        populateCountries();

        firstnameFld = (EditText) findViewById(R.id.firstNameFld);
        // Only required fields get their hint passed through Utils.mandatoryString. Team supported
        // and mobile are left alone, in line with validateFlds, which does not check them.
        firstnameFld.setHint(Utils.mandatoryString(firstnameFld.getHint().toString()));
        lastnameFld = (EditText) findViewById(R.id.lastNameFld);
        lastnameFld.setHint(Utils.mandatoryString(lastnameFld.getHint().toString()));
        dobFld = (EditText) findViewById(R.id.dobFld);
        // Date of birth and country are filled through dialogs opened by onClick.
        dobFld.setOnClickListener(this);
        dobFld.setHint(Utils.mandatoryString(dobFld.getHint().toString()));

        countryFld = (EditText) findViewById(R.id.countryFld);
        countryFld.setOnClickListener(this);
        countryFld.setHint(Utils.mandatoryString(countryFld.getHint().toString()));

        emailAddressFld = (EditText) findViewById(R.id.emailFld);
        emailAddressFld.setHint(Utils.mandatoryString(emailAddressFld.getHint().toString()));
        confirmEmailAddressFld = (EditText) findViewById(R.id.confirmEmailFld);
        confirmEmailAddressFld.setHint(Utils.mandatoryString(confirmEmailAddressFld.getHint().toString()));
        passwordFld = (EditText) findViewById(R.id.passwordFld);
        passwordFld.setHint(Utils.mandatoryString(passwordFld.getHint().toString()));
        confirmPasswordFld = (EditText) findViewById(R.id.confirmPasswordFld);
        confirmPasswordFld.setHint(Utils.mandatoryString(confirmPasswordFld.getHint().toString()));
        teamSupportedFld = (EditText) findViewById(R.id.teamSupportedFld);
        mobileNumberFld = (EditText) findViewById(R.id.mobileNumberFld);

        profilePic = (ImageView) findViewById(R.id.profilePic);

        newsBtn = (Button) findViewById(R.id.newsBtn);
        emailsBtn = (Button) findViewById(R.id.emailsBtn);

        // Pressing Next on the last name hides the keyboard, then opens the date picker 100 ms
        // later. Returning true consumes the action, so focus does not move on by itself.
        lastnameFld.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   onClick(dobFld);
                               }
                           }, 100);
                    return true;
                }

                return false;
            }
        });

        Button tcsBtn = (Button) findViewById(R.id.tcsBtn);

        // The terms button text is four coloured spans appended in turn, alternating the
        // quaternary and secondary colours. The first three get a trailing space from the format
        // string.
        Spannable word = new SpannableString(String.format(Locale.getDefault(), "%s ", getString(R.string.register_promo_terms_1)));
        word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getContext(), R.color.kQuaternaryColour)), 0, word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tcsBtn.append(word);
        Spannable wordTwo = new SpannableString(String.format(Locale.getDefault(),"%s ",getString(R.string.headers_euro_nav_tnc)));
        wordTwo.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getContext(), R.color.kSecondaryColour)), 0, wordTwo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tcsBtn.append(wordTwo);

        Spannable wordThree = new SpannableString(String.format(Locale.getDefault(),"%s ",getString(R.string.register_promo_terms_2)));
        wordThree.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getContext(), R.color.kQuaternaryColour)), 0, wordThree.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tcsBtn.append(wordThree);

        Spannable wordFour = new SpannableString(getString(R.string.privacy_policy));
        wordFour.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getContext(), R.color.kSecondaryColour)), 0, wordFour.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tcsBtn.append(wordFour);

        // locationNotification is declared to throw, so a failure is only printed and the country
        // field is left for the user to fill.
        try {
            locationNotification(LocationMgr.getInstance().getLastAddress());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == dobFld) {
            // The picker opens on the current dob, so reopening it shows the last chosen date.
            DatePickerDialog dialog = new DatePickerDialog(this, this, dob
                    .get(Calendar.YEAR), dob.get(Calendar.MONTH),
                    dob.get(Calendar.DAY_OF_MONTH));
            // Capping the date one second before now keeps future dates out of the picker.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
            dialog.show();
        }
        else if(v == countryFld) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.country));

            builder.setTitle(R.string.country).setItems(displayCountries, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    selectedCountry = (String) serverCountries[which];
                    countryFld.setText(displayCountries[which]);
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void locationNotification(Address lastlocation) throws Exception {
        super.locationNotification(lastlocation);
        // Compares the address's country name case-insensitively with each localised display name,
        // and the first match fills both values. With no address, no list or no match, the field
        // is left unchanged.
        if (lastlocation != null) {
            String countryName = lastlocation.getCountryName();

            if (displayCountries != null) {
                for (int x = 0; x < displayCountries.length; x++) {
                    String country = displayCountries[x].toString();
                    if (country.equalsIgnoreCase(countryName)) {
                        countryFld.setText(country);
                        selectedCountry = serverCountries[x].toString();
                        return;
                    }
                }
            }
        }
    }

    public void toggleSwitch(View v)
    {
        // Flips the view's selected state. confirmYourDetailsPressed reads that state from newsBtn
        // and emailsBtn as "1" or "0".
        v.setSelected(!v.isSelected());
    }

    public void confirmYourDetailsPressed(View v)
    {
        // Nothing is sent unless every check in validateFlds passes and Utils.hasDataConnection
        // reports true.
        if(validateFlds()) {
            if (Utils.hasDataConnection(true)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("firstname", firstnameFld.getText().toString());
                params.put("lastname", lastnameFld.getText().toString());
                params.put("email", emailAddressFld.getText().toString());
                params.put("password", passwordFld.getText().toString());
                params.put("appid", Utils.getAppId());

                // Uses a fixed server format with the default locale, separate from the short
                // localised text in dobFld. For example, 5 March 1990 becomes "05/03/1990".
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                Date date = dob.getTime();
                String dateString = sdf.format(date);

                params.put("dob", dateString);
                params.put("supports", teamSupportedFld.getText().toString());
                params.put("mobile", mobileNumberFld.getText().toString());
                params.put("contact", newsBtn.isSelected() ? "1" : "0");
                params.put("thirdcontact", emailsBtn.isSelected() ? "1" : "0");
                // terms and sendpush are sent as "1" on every submission.
                params.put("terms", "1");
                params.put("sendpush", "1");

                if (selectedCountry != null) {
                    params.put("country", selectedCountry);
                }

                // mImageFile may be null when no photo was processed or writing it failed.
                RegistrationManager.getInstance().nativeRegistration(params, mImageFile);
            }
        }
    }

    public void tcsPressed(View v) {

        // A single listener serves all three buttons. A fresh intent is built on each click but is
        // started only for terms (neutral) or privacy (positive).
        DialogInterface.OnClickListener tcsListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(mContext, WebActivity.class);

                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        i.putExtra("url", Const.kTCS());
                        startActivity(i);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        i.putExtra("url", Const.kPrivacy());
                        startActivity(i);
                        break;
                }
            }
        };

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.selectDocument));
        alertBuilder.setMessage(getString(R.string.whichDocument));
        alertBuilder.setCancelable(true);
        alertBuilder.setNeutralButton(getString(R.string.terms_and_conditions), tcsListener);
        alertBuilder.setPositiveButton(getString(R.string.privacy_policy), tcsListener);
        alertBuilder.setNegativeButton(App.getContext().getString(R.string.cancel), tcsListener);
        alertBuilder.create();
        alertBuilder.show();
    }

    public void uploadProfilePicPressed(View v) {

            // Positive goes to the camera, neutral to the gallery, and negative only dismisses.
            DialogInterface.OnClickListener uploadProfilePicListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            takePhoto();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            chooseExisting();
                            break;
                    }
                }
            };

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(getString(R.string.profilePicture));
            alertBuilder.setMessage(getString(R.string.howToUploadPic));
            alertBuilder.setCancelable(true);
            alertBuilder.setPositiveButton(getString(R.string.takePhoto), uploadProfilePicListener);
            alertBuilder.setNeutralButton(getString(R.string.fromLibrary), uploadProfilePicListener);
            alertBuilder.setNegativeButton(App.getContext().getString(R.string.cancel), uploadProfilePicListener);
            alertBuilder.create();
            alertBuilder.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {

        // Focus moves to the email field once a date is chosen, continuing the form after the
        // last-name Next jump.
        emailAddressFld.requestFocus();
        dob.set(Calendar.YEAR, year);
        // DatePicker months are zero-based, as Calendar.MONTH expects, so the value is stored
        // unchanged.
        dob.set(Calendar.MONTH, monthOfYear);
        dob.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        updateDobFld();
    }

    private void populateCountries() {
        Locale [] locale = Locale.getAvailableLocales();
        ArrayList<HashMap<String, String>> temp = new ArrayList<>();

        for( Locale loc : locale){
            // Each locale gives its country name twice, localised for display and in English for
            // the server.
            String displayName = loc.getDisplayCountry( Locale.getDefault() );
            String serverName = loc.getDisplayCountry( Locale.ENGLISH );

            // Locales that name only a language have an empty country and are skipped.
            if(displayName.length() > 0 && serverName.length() > 0) {
                HashMap<String, String> countryDict = new HashMap<>();
                countryDict.put("displayName", displayName);
                countryDict.put("serverName", serverName);

                // Many locales share a country, for example two languages spoken in the same
                // country. Map equality on both names keeps one entry each, using a linear search
                // per locale.
                if (!temp.contains(countryDict)) {
                    temp.add(countryDict);
                }
            }
        }

        // Sorted case-insensitively by the name the user sees. Both arrays are built from the
        // sorted list, so their indexes stay aligned.
        Collections.sort(temp, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("displayName").compareToIgnoreCase(rhs.get("displayName"));
            }
        });

        ArrayList<String> tempDisplay = new ArrayList<>();
        ArrayList<String> tempServer = new ArrayList<>();

        for (HashMap<String, String> map : temp) {
            tempDisplay.add(map.get("displayName"));
            tempServer.add(map.get("serverName"));
        }

        displayCountries = tempDisplay.toArray(new CharSequence[tempDisplay.size()]);
        serverCountries = tempServer.toArray(new CharSequence[tempServer.size()]);
    }

    /**
     * Code 0 with data means success. A missing code reads as -1 and counts as failure. On failure
     * a local string resource named by "localised_msg" is preferred. getIdentifier returns 0 when
     * there is none, and the server's "msg" is shown instead. A null response shows a generic
     * alert.
     */
    private void handleRegistrationRequest(JSONObject response) {
        if (response != null) {
            int responseCode = response.optInt("code", -1);
            JSONObject data = response.optJSONObject("data");
            String msg = response.optString("msg");

            if (responseCode == 0 && data != null) {
                // Missing fields fall back to an empty session id and user id 0.
                Utils.setSession(data.optString("sessionid", ""), data.optInt("userid", 0));

                NotificationUtils.registerForRemoteNotifications();

                // The home data is requested before navigation, so the next screen can use it.
                DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, true);
                if (submitting) {
                    // CLEAR_TOP with SINGLE_TOP reuses a SelectionsActivity already in the back
                    // stack and drops the activities above it.
                    App.getContext().startActivity(new Intent(App.getContext(), SelectionsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } else {
                    Utils.showLanding();
                }
            } else {
                int stringId = getResources().getIdentifier(response.optString("localised_msg", ""), "string", getApplicationContext().getPackageName());
                if (stringId != 0) {
                    Utils.showSimpleAlert(getString(stringId));
                }
                else
                {
                    Utils.showSimpleAlert(msg);
                }
            }
        }
        else {
            Utils.showSimpleAlert(getString(R.string.regfailed));
        }
    }

    private boolean validateFlds ()
    {
        // Checks run in order, and the first failure shows its alert and returns false. Team
        // supported and mobile are never checked.
        if(firstnameFld.getText().toString().length() == 0)
        {
            Utils.showSimpleAlert(getString(R.string.firstnameMissing));
        }
        else if(lastnameFld.getText().toString().length() == 0)
        {
            Utils.showSimpleAlert(getString(R.string.lastnameMissing));
        }
        else if(dobFld.getText().toString().length() == 0)
        {
            Utils.showSimpleAlert(getString(R.string.dobMissing));
        }
        else if(countryFld.getText().toString().length() == 0)
        {
            Utils.showSimpleAlert(getString(R.string.countryMissing));
        }
        else if(!Utils.validEmailAddress(emailAddressFld.getText().toString()))
        {
            Utils.showSimpleAlert(getString(R.string.popup_err_invalid_email));
        }
        else if(!emailAddressFld.getText().toString().equalsIgnoreCase(confirmEmailAddressFld.getText().toString()))
        {
            Utils.showSimpleAlert(getString(R.string.emailNoMatch));
        }
        else if(passwordFld.getText().toString().length() < 6)
        {
            Utils.showSimpleAlert(getString(R.string.popup_err_pass_mins));
        }
        else if(!passwordFld.getText().toString().equals(confirmPasswordFld.getText().toString()))
        {
            Utils.showSimpleAlert(getString(R.string.passwordNoMatch));
        }
        else
        {
            return true;
        }

        return false;
    }

    private void updateDobFld() {
        Date date = dob.getTime();
        // Uses the device's short date style for display only. The value sent to the server is
        // formatted separately.
        String myString = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        dobFld.setText(myString);
    }

    private void takePhoto() {
        // Devices without a camera get an alert instead of a permission request.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // The reply arrives in onRequestPermissionsResult with code 0, which then calls
                // startCamera.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
            else
            {
                startCamera();
            }
        }
        else {
            Utils.showSimpleAlert(getString(R.string.noCameraMsg));
        }
    }

    private void chooseExisting() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The reply arrives in onRequestPermissionsResult with code 1, which then opens the
        // picker.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
        }
        else
        {
            startPhotoPicker();
        }
    }

    private void startPhotoPicker()
    {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        // ACTION_PICK limited to image types returns the chosen image's URI in the result intent's
        // data.
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    private void startCamera()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full photo to this file; without it only a thumbnail comes back.
        cameraPicUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "camera.jpeg"));
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPicUri);
        // The camera launches only if some app handles the capture intent. Otherwise nothing is
        // shown, but cameraPicUri has already been set.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, TAKE_PHOTO);
        }
    }

    private void processSelectedImg() {
        if (profilePicUri != null) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            try {
                // An IOException here skips to the outer catch, leaving mImageFile as it was.
                Bitmap b = Utils.getCorrectlyOrientedImage(profilePicUri);
                // A fixed name in DCIM, so each new picture overwrites the previous upload file.
                mImageFile = new File(dir, "image.jpeg");
                try {
                    FileOutputStream fOut = new FileOutputStream(mImageFile);
                    // Compressed at JPEG quality 90 into the upload file.
                    b.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    profileImg = b;
                    fOut.flush();
                    fOut.close();
                    b.recycle();
                } catch (Exception e) {
                    Log.v(TAG, e.getLocalizedMessage());
                    e.printStackTrace();
                    // No file to upload, rather than an earlier or partly written one.
                    mImageFile = null;
                }
            } catch (IOException e1) {
                Log.v(TAG, e1.getLocalizedMessage());
                e1.printStackTrace();
            }

            // Sets the side of the square preview, which is resized and then centre-cropped.
            int size = Utils.convertToDisplayMetrics(90);

            // The preview loads from the source URI rather than the written file, so it still
            // shows when writing failed.
            if (profilePicUri != null) {
                Picasso
                        .with(this)
                        .load(profilePicUri)
                        .resize(size, size)
                        .centerCrop()
                        .into(profilePic);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case reads only the first grant result. An empty array, as when the request is
        // interrupted, counts as a denial and shows the settings alert.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                }
                else
                {
                    Utils.showSimpleAlert(getString(R.string.pleaseEnableCameraInSettings));
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPhotoPicker();
                }
                else
                {
                    Utils.showSimpleAlert(getString(R.string.pleaseEnableStorageInSettings));
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PIC_TAKEN: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    processSelectedImg();
                }
                else
                {
                    Utils.showSimpleAlert(getString(R.string.pleaseEnableStorageInSettings));
                }
                return;
            }
        }
    }
}
