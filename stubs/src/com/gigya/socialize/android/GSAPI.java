/* Stand-in for the Gigya SDK (a sign-in service that can't be had here): written from this
 * app's calls only. See README.md. */
package com.gigya.socialize.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.event.GSAccountsEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the accounts of this device in memory. A provider signs in one account of its own, made
 * on first use from the provider's name (with an email, except Twitter). A new account is pending
 * until the app sends its details and finalizes it, except a Facebook one, which the app signs up
 * through Facebook's own path. Signing out also signs Facebook out. Listeners are called on the
 * main thread.
 */
public class GSAPI {
    public static final int PENDING_REGISTRATION = 206001;
    private static final int UNAUTHORIZED = 403005;
    private static final int INVALID_PARAMETER = 400006;

    private static GSAPI instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private GSAccountsEventListener accountsListener;
    private GSSession session;

    private static class Account {
        final String uid;
        final List<String> providers = new ArrayList<>();
        JSONObject profile = new JSONObject();
        JSONObject data = new JSONObject();
        boolean registered;

        Account(String uid) {
            this.uid = uid;
        }

        String regToken() {
            return "reg_" + uid;
        }

        GSObject toGSObject() {
            return new GSObject(toJson());
        }

        JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("UID", uid);
                json.put("loginProvider", providers.isEmpty() ? "site" : providers.get(0));
                json.put("providers", android.text.TextUtils.join(",", providers));
                json.put("profile", profile);
                json.put("data", data);
                for (String key : new String[]{"email", "firstName", "lastName", "nickname"}) {
                    if (profile.has(key)) json.put(key, profile.get(key));
                }
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized GSAPI getInstance() {
        if (instance == null) instance = new GSAPI();
        return instance;
    }

    public void setAccountsEventListener(GSAccountsEventListener listener) {
        accountsListener = listener;
    }

    public GSSession getSession() {
        return session;
    }

    public void setSession(GSSession session) {
        this.session = session;
    }

    public boolean handleAndroidPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    public void logout() {
        session = null;
        AccessToken.setCurrentAccessToken(null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (accountsListener != null) accountsListener.onLogout(null);
            }
        });
    }

    /**
     * Unlike the Gigya SDK, which runs the provider's sign-in and asks Gigya's servers, this stub
     * shows no screen and makes no network call, ignoring the activity and the silent flag: it
     * finds or makes the in-memory account whose UID is "_gid_" plus the provider name, so
     * provider "google" always signs in as "_gid_google".
     */
    public void login(Activity activity, GSObject params, GSResponseListener listener, boolean silent, Object context) {
        String provider = params.getString("provider", "");
        String uid = "_gid_" + provider;
        Account account = accounts.get(uid);
        if (account == null) {
            account = newProviderAccount(uid, provider);
        }
        if (provider.equals("facebook")) signInToFacebook(account);
        if (account.registered) {
            signIn(account);
            respond("login", listener, new GSResponse(0, "OK", account.toGSObject()), context);
            fireLogin(account);
        } else {
            respond("login", listener, pending(account), context);
        }
    }

    /**
     * As in login, no provider sign-in is shown here; the provider name is just added once to the
     * session's account.
     */
    public void addConnection(Activity activity, GSObject params, GSResponseListener listener, Object context) {
        Account account = sessionAccount();
        if (account == null) {
            respond("addConnection", listener, new GSResponse(UNAUTHORIZED, "Unauthorized user", null), context);
            return;
        }
        String provider = params.getString("provider", "");
        if (!account.providers.contains(provider)) account.providers.add(provider);
        if (provider.equals("facebook")) signInToFacebook(account);
        respond("addConnection", listener, new GSResponse(0, "OK", account.toGSObject()), context);
    }

    /**
     * Unlike the Gigya SDK, which sends any method to Gigya's REST servers, this stub answers only
     * the methods below from memory and gives 400006 for any other; linkAccounts and
     * resendVerificationCode change nothing and answer OK.
     */
    public void sendRequest(String method, GSObject params, GSResponseListener listener, Object context) {
        GSResponse response;
        Account account = byRegToken(params.getString("regToken", ""));
        try {
            if (method.equals("socialize.getUserInfo")) {
                Account user = accounts.get(params.getString("UID", ""));
                response = user != null ? new GSResponse(0, "OK", user.toGSObject())
                        : new GSResponse(UNAUTHORIZED, "Unauthorized user", null);
            } else if (method.equals("socialize.getFriendsInfo")) {
                response = friendsOf(sessionAccount());
            } else if (method.equals("accounts.getAccountInfo")) {
                Account user = sessionAccount();
                response = user != null ? new GSResponse(0, "OK", user.toGSObject())
                        : new GSResponse(UNAUTHORIZED, "Unauthorized user", null);
            } else if (method.equals("accounts.setAccountInfo")) {
                if (account == null) {
                    response = new GSResponse(INVALID_PARAMETER, "Invalid regToken", null);
                } else {
                    merge(account.data, params.getString("data", null));
                    merge(account.profile, params.getString("profile", null));
                    response = new GSResponse(0, "OK", null);
                }
            } else if (method.equals("accounts.finalizeRegistration")) {
                if (account == null) {
                    response = new GSResponse(INVALID_PARAMETER, "Invalid regToken", null);
                } else if (!account.profile.has("email")) {
                    response = pending(account);
                } else {
                    account.registered = true;
                    signIn(account);
                    fireLogin(account);
                    response = new GSResponse(0, "OK", account.toGSObject());
                }
            } else if (method.equals("accounts.linkAccounts") || method.equals("accounts.resendVerificationCode")) {
                response = new GSResponse(0, "OK", null);
            } else {
                response = new GSResponse(INVALID_PARAMETER, "Unknown method " + method, null);
            }
        } catch (JSONException e) {
            response = new GSResponse(INVALID_PARAMETER, e.getMessage(), null);
        }
        respond(method, listener, response, context);
    }

    private Account newProviderAccount(String uid, String provider) {
        Account account = new Account(uid);
        account.providers.add(provider);
        account.registered = provider.equals("facebook");
        String name = provider.isEmpty() ? "Site" : Character.toUpperCase(provider.charAt(0)) + provider.substring(1);
        try {
            account.profile.put("firstName", name);
            account.profile.put("lastName", "User");
            if (!provider.equals("twitter")) account.profile.put("email", provider + ".user@example.com");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        accounts.put(uid, account);
        return account;
    }

    /**
     * The account behind the session: one this stand-in signed in, or, for a session that the game
     * server handed out, an account made for that session.
     */
    private Account sessionAccount() {
        // In this stub the session token is used as the UID itself, so any valid session has an
        // account, made registered on first lookup, rather than one checked with a server.
        if (session == null || !session.isValid()) return null;
        String uid = session.getToken();
        Account account = accounts.get(uid);
        if (account == null) {
            account = new Account(uid);
            account.registered = true;
            accounts.put(uid, account);
        }
        return account;
    }

    private Account byRegToken(String regToken) {
        for (Account account : accounts.values()) {
            if (account.regToken().equals(regToken)) return account;
        }
        return null;
    }

    private GSResponse friendsOf(Account me) throws JSONException {
        if (me == null) return new GSResponse(UNAUTHORIZED, "Unauthorized user", null);
        org.json.JSONArray friends = new org.json.JSONArray();
        // Friends come through the social providers connected to the account.
        if (me.providers.isEmpty()) return new GSResponse(0, "OK", new GSObject(new JSONObject().put("friends", friends)));
        for (Account account : accounts.values()) {
            if (account != me && account.registered && !account.providers.isEmpty()) {
                friends.put(account.toJson().put("isSiteUser", true));
            }
        }
        return new GSResponse(0, "OK", new GSObject(new JSONObject().put("friends", friends)));
    }

    private GSResponse pending(Account account) {
        try {
            JSONObject data = account.toJson().put("regToken", account.regToken());
            return new GSResponse(PENDING_REGISTRATION, "Account Pending Registration", new GSObject(data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void merge(JSONObject target, String jsonText) throws JSONException {
        if (jsonText == null) return;
        JSONObject source = new JSONObject(jsonText);
        for (java.util.Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    private void signIn(Account account) {
        session = new GSSession(account.uid, "secret_" + account.uid);
    }

    private void signInToFacebook(Account account) {
        try {
            JSONObject profile = new JSONObject();
            profile.put("id", account.uid);
            profile.put("first_name", account.profile.optString("firstName"));
            profile.put("last_name", account.profile.optString("lastName"));
            profile.put("email", account.profile.optString("email"));
            profile.put("age_range", new JSONObject().put("min", 21));
            AccessToken.setCurrentAccessToken(new AccessToken(account.uid, profile));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fireLogin(final Account account) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (accountsListener != null) accountsListener.onLogin(account.toGSObject(), null);
            }
        });
    }

    private void respond(final String method, final GSResponseListener listener, final GSResponse response, final Object context) {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGSResponse(method, response, context);
            }
        });
    }
}
