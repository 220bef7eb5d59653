// Stand-in for the maker's mobile SDK: the signed-in accounts, kept in the app's preferences.
package com.salesforce.androidsdk.accounts;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UserAccountManager {

    public static final String USER_SWITCH_INTENT_ACTION = "com.salesforce.USERSWITCHED";
    private static final String CURRENT = "current";
    private static final String ACCOUNT_PREFIX = "account:";

    private final Context context;
    private final SharedPreferences prefs;

    public UserAccountManager(Context context) {
        this.context = context;
        // The SDK keeps accounts in Android's AccountManager, not in shared preferences.
        this.prefs = context.getSharedPreferences("sf_accounts", Context.MODE_PRIVATE);
    }

    /** The signed-in user, or null when nobody is signed in. */
    public synchronized UserAccount getCurrentUser() {
        String key = prefs.getString(CURRENT, null);
        return key == null ? null : read(prefs.getString(key, null));
    }

    public Account getCurrentAccount() {
        UserAccount user = getCurrentUser();
        return user == null ? null : accountOf(user);
    }

    public synchronized List<UserAccount> getAuthenticatedUsers() {
        List<UserAccount> users = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(ACCOUNT_PREFIX)) {
                UserAccount user = read(prefs.getString(key, null));
                if (user != null) users.add(user);
            }
        }
        return users;
    }

    /** The stored version of this user, or null when it is not signed in. */
    public synchronized UserAccount find(UserAccount user) {
        return user == null ? null : read(prefs.getString(key(user), null));
    }

    public Account accountOf(UserAccount user) {
        String name = user.getUsername() != null ? user.getUsername() : user.getUserId();
        return new Account(name, context.getPackageName());
    }

    /**
     * Stores the account and makes it the current user; the app hears of a change of the current user,
     * a first sign-in included, through the user-switch broadcast.
     */
    public void switchToUser(UserAccount user) {
        UserAccount previous;
        synchronized (this) {
            previous = getCurrentUser();
            // Any account is stored and made current here. The SDK switches only to an already
            // stored account and otherwise starts a new sign-in.
            prefs.edit().putString(key(user), user.toJson().toString()).putString(CURRENT, key(user)).commit();
        }
        if (!user.equals(previous)) {
            context.sendBroadcast(new Intent(USER_SWITCH_INTENT_ACTION).setPackage(context.getPackageName()));
        }
    }

    /** Replaces the stored account (new tokens, identity), if it is still signed in. */
    public synchronized void updateAccount(UserAccount user) {
        if (prefs.contains(key(user))) prefs.edit().putString(key(user), user.toJson().toString()).commit();
    }

    public synchronized void removeAccount(UserAccount user) {
        SharedPreferences.Editor editor = prefs.edit().remove(key(user));
        if (key(user).equals(prefs.getString(CURRENT, null))) editor.remove(CURRENT);
        editor.commit();
    }

    private static String key(UserAccount user) {
        return ACCOUNT_PREFIX + user.getOrgId() + "/" + user.getUserId();
    }

    private static UserAccount read(String json) {
        if (json == null) return null;
        try {
            return UserAccount.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }
}
