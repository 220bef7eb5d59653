// Stand-in for the maker's mobile SDK: the Java face of the login options, read as a property and overridden as a method.
package com.salesforce.androidsdk.app;

import com.salesforce.androidsdk.rest.ClientManager;

public abstract class LoginOptionsProvider {

    /** The options of an interactive sign-in, with no JWT and no front-door URL. */
    public ClientManager.LoginOptions getLoginOptions() {
        return getLoginOptions(null, null);
    }

    public abstract ClientManager.LoginOptions getLoginOptions(String jwt, String url);
}
