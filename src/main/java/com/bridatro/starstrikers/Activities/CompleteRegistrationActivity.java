/*
 * Collects the details that finish a registration: a mandatory date of birth, a country, an email
 * when the starting intent asks for one, a team, a mobile number and two contact opt-ins. onCreate
 * builds the country list from the device locales and then preselects a country from the last
 * known address. The same matching runs again on every location broadcast from the base class. The
 * date and country fields open pickers instead of taking typed input, storing the pick in dob and
 * selectedCountry. confirmYourDetailsPressed validates the fields and then hands a map of the
 * entered values to the registration manager.
 */
package com.bridatro.starstrikers.Activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Const;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Gigya.RegistrationManager;
import com.bridatro.starstrikers.LocationManager.LocationMgr;
import com.bridatro.starstrikers.R;
import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CompleteRegistrationActivity extends BaseActivity
                                          implements View.OnClickListener,
                                                     DatePickerDialog.OnDateSetListener{

    private EditText emailAddressFld;
    private EditText teamSupportedFld;
    private EditText mobileNumberFld;
    private EditText dobFld;
    private EditText countryFld;
    /**
     * Selected state is the opt-in, flipped by toggleSwitch and read as "1" or "0" at submit; the
     * same holds for emailsBtn.
     */
    private Button newsBtn;
    private Button emailsBtn;
    private Context mContext;

    /**
     * Starts at the current moment, so the picker first opens on today; validation checks the
     * field text, not this calendar, so an untouched date is never sent.
     */
    private Calendar dob;

    /**
     * The English name of the chosen country, sent as "country"; it stays empty until a pick or a
     * location match, and the submit check excludes only null, so an empty name is still sent.
     */
    public String selectedCountry = "";

    /**
     * Parallel to serverCountries: one index names the same country, here in the device language
     * for display and there in English for the server.
     */
    private CharSequence[] displayCountries;
    private CharSequence[] serverCountries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_registration);

        // Read by the base onResume, so this screen never wires the menu button.
        hidesMenu = true;
        mContext = this;

        // Must run before the location lookup below, which matches against displayCountries.
        populateCountries();

        dob = Calendar.getInstance();

        emailAddressFld = (EditText) findViewById(R.id.completeRegEmailFld);
        // The email field shows only when the starting intent sets emailRequired, and validateFlds
        // checks the email only while it is visible.
        emailAddressFld.setVisibility(getIntent().getBooleanExtra("emailRequired", false) ? View.VISIBLE : View.GONE);
        emailAddressFld.setHint(Utils.mandatoryString(emailAddressFld.getHint().toString()));

        dobFld = (EditText) findViewById(R.id.completeRegDobFld);
        dobFld.setOnClickListener(this);
        dobFld.setHint(Utils.mandatoryString(dobFld.getHint().toString()));

        countryFld = (EditText) findViewById(R.id.completeRegCountryFld);
        countryFld.setOnClickListener(this);
        countryFld.setHint(Utils.mandatoryString(countryFld.getHint().toString()));

        teamSupportedFld = (EditText) findViewById(R.id.completeRegTeamSupportedFld);
        mobileNumberFld = (EditText) findViewById(R.id.completeRegMobileNumberFld);

        newsBtn = (Button) findViewById(R.id.completeRegnewsBtn);
        emailsBtn = (Button) findViewById(R.id.completeRegemailsBtn);

        Button termsBtn = (Button)findViewById(R.id.completeRegtcsBtn);

        // The terms button text is built from four spans: linking words in the quaternary colour,
        // document names in the secondary colour, with a space after each of the first three.
        Spannable word = new SpannableString(String.format(Locale.getDefault(), "%s ", getString(R.string.register_promo_terms_1)));
        word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getContext(), R.color.kQuaternaryColour)), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsBtn.append(word);

        Spannable wordTwo = new SpannableString(String.format(Locale.getDefault(), "%s ", getString(R.string.headers_euro_nav_tnc)));
        wordTwo.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getContext(), R.color.kSecondaryColour)), 0, wordTwo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsBtn.append(wordTwo);

        Spannable wordThree = new SpannableString(String.format(Locale.getDefault(), "%s ", getString(R.string.register_promo_terms_2)));
        wordThree.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getContext(), R.color.kQuaternaryColour)), 0, wordThree.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsBtn.append(wordThree);

        Spannable wordFour = new SpannableString(getString(R.string.privacy_policy));
        wordFour.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getContext(), R.color.kSecondaryColour)), 0, wordFour.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsBtn.append(wordFour);

        // Any exception from the location manager is caught so the screen still opens; a null last
        // address leaves the country blank.
        try {

            LocationMgr locationMgr = LocationMgr.getInstance();
            Address lastAddress = locationMgr.getLastAddress();
            locationNotification(lastAddress);
        }
        catch (Exception e) {

            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {

        if (view == dobFld) {

            // Opens on dob's current values, so reopening shows the last pick; the
            // one-second-before-now maximum blocks future dates.
            DatePickerDialog dialog = new DatePickerDialog(this, this, dob.get(Calendar.YEAR), dob.get(Calendar.MONTH), dob.get(Calendar.DAY_OF_MONTH));
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
            dialog.show();
        }
        else if (view == countryFld) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.country));
            builder.setTitle(R.string.country)
                    .setItems(displayCountries, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // which indexes both parallel arrays, so the field shows the local
                            // name while the English name is stored.
                            selectedCountry = (String)serverCountries[which];
                            countryFld.setText(displayCountries[which]);
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

        // DatePicker months are zero-based like Calendar.MONTH, so they pass through unchanged.
        dob.set(Calendar.YEAR, year);
        dob.set(Calendar.MONTH, monthOfYear);
        dob.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        updateDobFld();
    }

    @Override
    public void locationNotification(Address lastLocation) throws Exception {

        super.locationNotification(lastLocation);
        // A null address is ignored; otherwise the address's country name is compared
        // case-insensitively with each display name, and the first match sets both the field and
        // selectedCountry, so "france" would match "France".
        if (lastLocation != null) {

            String countryName = lastLocation.getCountryName();
            if(displayCountries != null) {

                for(int x=0; x < displayCountries.length; x++) {

                    String country = displayCountries[x].toString();
                    if (country.equalsIgnoreCase(countryName)) {

                        countryFld.setText(country);
                        selectedCountry = serverCountries[x].toString();

                        break;
                    }
                }
            }
        }}

    /**
     * Opt-in buttons use their selected state as an on/off switch, read at submit.
     */
    public void toggleSwitch(View view) {

        view.setSelected(!view.isSelected());

    }

    public void confirmYourDetailsPressed(View view) {

        // Validation comes first, so with a bad field the connection check never runs; the request
        // goes ahead only if there is also a connection.
        if(validateFlds() && Utils.hasDataConnection(true)) {

            RequestParams params = new RequestParams();
            params.put("email", emailAddressFld.getText().toString());
            params.put("appid", Utils.getAppId());

            // Formats the picked date as dd/MM/yyyy, so 5 March 2001 becomes "05/03/2001",
            // whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date date = dob.getTime();
            String dateString = sdf.format(date);

            params.put("dob", dateString);
            params.put("supports", teamSupportedFld.getText().toString());
            params.put("mobile", mobileNumberFld.getText().toString());
            params.put("contact", newsBtn.isSelected() ? "1" : "0");
            params.put("thirdcontact", emailsBtn.isSelected() ? "1" : "0");
            params.put("terms", "1");
            params.put("sendpush", "1");

            // Text fields enter the map only when non-empty, while the opt-ins and the fixed terms
            // and push flags are always included.
            HashMap<String, String> userDetails = new HashMap<>();
            if (emailAddressFld.getText().toString().length() > 0) {

                userDetails.put("email", emailAddressFld.getText().toString());
            }

            if (teamSupportedFld.getText().toString().length() > 0) {

                userDetails.put("supports", teamSupportedFld.getText().toString());
            }

            if (mobileNumberFld.getText().toString().length() > 0) {

                userDetails.put("mobile", mobileNumberFld.getText().toString());
            }

            if (dobFld.getText().toString().length() > 0) {

                // Uses the fixed-format string rather than the field's locale-formatted display
                // text.
                userDetails.put("dob", dateString);
            }

            userDetails.put("sendemail", newsBtn.isSelected() ? "1" : "0");
            userDetails.put("betfredcontact", emailsBtn.isSelected() ? "1" : "0");
            userDetails.put("terms", "1");
            userDetails.put("sendpush", "1");

            if (selectedCountry != null) {

                userDetails.put("country", selectedCountry);
            }

            RegistrationManager.getInstance().additionalDetailsEntered(userDetails);
        }
    }

    public void tcsPressed(View view) {

        // One listener serves all three buttons, told apart by which: positive opens the privacy
        // policy, neutral opens the terms, and negative dismisses.
        DialogInterface.OnClickListener tcsListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent(App.getContext(), WebActivity.class);
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        i.putExtra("url", Const.kPrivacy());
                        startActivity(i);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        i.putExtra("url", Const.kTCS());
                        startActivity(i);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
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

        // The dialog this returns is not kept; show on the next line builds and shows its own.
        alertBuilder.create();
        alertBuilder.show();
    }

    private void populateCountries() {

        // Many locales share a country, and a locale with no country gives empty names and is
        // skipped. Equal name pairs compare equal as maps, so contains drops repeats: en_GB and
        // cy_GB give one "United Kingdom" entry.
        Locale[] locale = Locale.getAvailableLocales();
        ArrayList<HashMap<String, String>> temp = new ArrayList<>();

        for (Locale loc : locale) {

            String displayName = loc.getDisplayCountry(Locale.getDefault());
            String serverName = loc.getDisplayCountry(Locale.ENGLISH);
            if (displayName.length() > 0 && serverName.length() > 0) {

                HashMap<String, String> countryDict = new HashMap<>();
                countryDict.put("displayName", displayName);
                countryDict.put("serverName", serverName);
                if (!temp.contains(countryDict))
                    temp.add(countryDict);
            }
        }

        // The sort is by display name, ignoring case, so the picker reads alphabetically in the
        // device language.
        Collections.sort(temp, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
                return s1.get("displayName").compareToIgnoreCase(s2.get("displayName"));
            }
        });

        ArrayList<String> tempDisplay = new ArrayList<>();
        ArrayList<String> tempServer = new ArrayList<>();
        for (HashMap<String, String> map : temp) {

            tempDisplay.add(map.get("displayName"));
            tempServer.add(map.get("serverName"));
        }

        // Both arrays are filled from the same sorted list in one pass, which keeps their indexes
        // aligned.
        displayCountries = tempDisplay.toArray(new CharSequence[tempDisplay.size()]);
        serverCountries = tempServer.toArray(new CharSequence[tempServer.size()]);

    }

    private void updateDobFld() {

        Date date = dob.getTime();
        // The short date style follows the device locale, so the same date can read differently
        // across devices; only this display text depends on it.
        String myString = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        dobFld.setText(myString);
    }

    /**
     * Checks run in order and alert only the first failure: a missing date first, then an invalid
     * visible email; the team and mobile are never checked.
     */
    private boolean validateFlds() {

        boolean returnVal = false;
        if (dobFld.getText().toString().length() == 0) {
            Utils.showSimpleAlert(getString(R.string.dobMissing));
        }
        else if (emailAddressFld.getVisibility() == View.VISIBLE && !Utils.validEmailAddress(emailAddressFld.getText().toString())) {
            Utils.showSimpleAlert(getString(R.string.popup_err_invalid_email));
        }
        else {
            returnVal = true;
        }
        return returnVal;
    }

}
