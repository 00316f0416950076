/*
 * Provides static entry points for checking a saved session and for signing in against the
 * backend. Every request is a Backend builder whose results come back through listener callbacks.
 * checkAccount reads the session UID and token that ApiCore saved and asks the server to confirm
 * them. Both sign-in paths, device-based AutoLogin and credential-based CustomerLogin, yield a
 * session UID on success, and getAuthTokenInternal then exchanges it for a token. Both values are
 * saved and onLoginSuccess fires only after that second call succeeds, and each request runs
 * through restartLoader on the caller's Activity or Fragment.
 */
package com.melmedor.android.account;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.melmedor.android.api.ApiCore;
import com.melmedor.android.api.Backend;
import com.melmedor.android.api.BaseBackendAnswer;

import java.util.HashMap;
import java.util.Map;

public class AccountManager {
    private static final String TAG = "AccountManager";

    /**
     * Reports exactly one of three outcomes. With no saved session UID or no saved token it
     * answers not valid at once and makes no network call. Otherwise only the session UID is sent.
     * Any server status other than STATUS_OK, including an error status, counts as not valid
     * rather than as a backend failure.
     */
    public static void checkAccount(final Activity context, final CheckAccountListener checkAccountListener) {
        if (ApiCore.getSessionUID() != null && ApiCore.getAuthToken() != null) {
            Backend
                    .get(ApiCore.getAPIAddress("ConfirmCredentials"))
                    .parameter("sessionUid", ApiCore.getSessionUID())
                    .onComplete(new Backend.BackendMethod.OnCompleteListener<BaseBackendAnswer<JsonElement>>() {
                        public void onComplete(BaseBackendAnswer<JsonElement> result) {
                            if (result.d.status == BaseBackendAnswer.BackendAnswerStatus.STATUS_OK)
                                checkAccountListener.onAccountExistsAndValid();
                            else
                                checkAccountListener.onAccountNotExistsOrNotValid();
                        }
                    }).onError(new Backend.BackendMethod.OnErrorListener() {
                @Override
                public void onError(Exception e) {
                    // Only an exception from the request itself reaches onBackendFail, always with
                    // STATUS_ERROR.
                    checkAccountListener.onBackendFail(BaseBackendAnswer.BackendAnswerStatus.STATUS_ERROR);
                }
            }).restartLoader(context);
        } else
            checkAccountListener.onAccountNotExistsOrNotValid();
    }

    public static void autoLogin(final Activity context, final LoginListener loginListener) {
        autoLoginInternal(context, loginListener);
    }

    public static void autoLogin(final Fragment context, final LoginListener loginListener) {
        autoLoginInternal(context, loginListener);
    }

    /**
     * The context is typed Object so one body serves both public overloads, and it is captured for
     * the follow-up token request, which runs on the same host. A STATUS_OK answer carries the
     * session UID in data, which goes straight to getAuthTokenInternal. Any other status is passed
     * to onLoginFail unchanged.
     */
    private static void autoLoginInternal(final Object context, final LoginListener loginListener) {
        Backend.BackendMethod backendMethod = Backend
                .get(ApiCore.getAPIAddress("AutoLogin"))
                .parameter("deviceUid", ApiCore.getDeviceUID())
                .onComplete(new Backend.BackendMethod.OnCompleteListener<BaseBackendAnswer<String>>() {
                    public void onComplete(final BaseBackendAnswer<String> customerLoginResult) {
                        if (customerLoginResult.d.status == BaseBackendAnswer.BackendAnswerStatus.STATUS_OK)
                            getAuthTokenInternal(context, customerLoginResult.d.data, loginListener);
                        else
                            loginListener.onLoginFail(customerLoginResult.d.status);
                    }
                }).onError(new Backend.BackendMethod.OnErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        loginListener.onLoginFail(BaseBackendAnswer.BackendAnswerStatus.STATUS_ERROR);
                    }
                });

        // Anything that is not an Activity is cast to Fragment, so only the types of the two
        // public overloads may arrive here.
        if (context instanceof Activity)
            backendMethod.restartLoader((Activity) context);
        else
            backendMethod.restartLoader((Fragment) context);
    }

    public static void login(final FragmentActivity context, final String login, final String password, final LoginListener loginListener) {
        loginInternal(context, login, password, loginListener);
    }

    public static void login(final Fragment context, final String login, final String password, final LoginListener loginListener) {
        loginInternal(context, login, password, loginListener);
    }

    /**
     * Follows the same two-step flow as autoLoginInternal, but authenticates with login and
     * password instead of the device UID alone.
     */
    private static void loginInternal(final Object context, final String login, final String password, final LoginListener loginListener) {
        // Sent in a POST body so that the password stays out of the URL and its logs.
        Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("login", login);
        credentials.put("password", password);
        credentials.put("deviceUid", ApiCore.getDeviceUID());
        Backend.BackendMethod backendMethod = Backend
                .post(ApiCore.getAPIAddress("CustomerLogin"))
                .body(credentials)
                .onComplete(new Backend.BackendMethod.OnCompleteListener<BaseBackendAnswer<String>>() {
                    public void onComplete(final BaseBackendAnswer<String> customerLoginResult) {
                        if (customerLoginResult.d.status == BaseBackendAnswer.BackendAnswerStatus.STATUS_OK)
                            getAuthTokenInternal(context, customerLoginResult.d.data, loginListener);
                        else
                            loginListener.onLoginFail(customerLoginResult.d.status);
                    }
                }).onError(new Backend.BackendMethod.OnErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        loginListener.onLoginFail(BaseBackendAnswer.BackendAnswerStatus.STATUS_ERROR);
                    }
                });

        // The test is on FragmentActivity to match the public overload; the else branch serves the
        // Fragment overload.
        if (context instanceof FragmentActivity)
            backendMethod.restartLoader((Activity) context);
        else
            backendMethod.restartLoader((Fragment) context);
    }

    private static void getAuthToken(final Activity context, final String sessionUid, final LoginListener loginListener) {
        getAuthTokenInternal(context, sessionUid, loginListener);
    }

    private static void getAuthToken(final Fragment context, final String sessionUid, final LoginListener loginListener) {
         getAuthTokenInternal(context, sessionUid, loginListener);
    }

    /**
     * This is the second step of every sign-in: it exchanges sessionUid for a token, sending the
     * package name as the token type. The session UID comes from the caller, not from storage,
     * because nothing is saved until this call succeeds. A failure here leaves any previously
     * stored pair untouched.
     */
    private static void getAuthTokenInternal(final Object context, final String sessionUid, final LoginListener loginListener) {
        Backend.BackendMethod backendMethod = Backend
                .get(ApiCore.getAPIAddress("GetAuthToken"))
                .parameter("sessionUid", sessionUid)
                .parameter("authTokenType", ApiCore.getPackageName())
                .onComplete(new Backend.BackendMethod.OnCompleteListener<BaseBackendAnswer<String>>() {
                    public void onComplete(final BaseBackendAnswer<String> getAuthTokenResult) {
                        if (getAuthTokenResult.d.status == BaseBackendAnswer.BackendAnswerStatus.STATUS_OK) {
                            // Because saveTokensData commits synchronously before onLoginSuccess
                            // fires, a listener that calls checkAccount right away finds the new
                            // pair.
                            ApiCore.saveTokensData(sessionUid, getAuthTokenResult.d.data);

                            loginListener.onLoginSuccess();
                        } else
                            loginListener.onLoginFail(getAuthTokenResult.d.status);
                    }
                }).onError(new Backend.BackendMethod.OnErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        loginListener.onLoginFail(BaseBackendAnswer.BackendAnswerStatus.STATUS_ERROR);
                    }
                });

        if (context instanceof Activity)
            backendMethod.restartLoader((Activity) context);
        else
            backendMethod.restartLoader((Fragment) context);
    }

    /**
     * Callbacks for checkAccount; exactly one of them fires per call.
     */
    public interface CheckAccountListener {
        public void onAccountExistsAndValid();

        public void onAccountNotExistsOrNotValid();

        public void onBackendFail(BaseBackendAnswer.BackendAnswerStatus status);
    }

    /**
     * Shared by autoLogin and login. onLoginFail receives either the server status from whichever
     * step failed or STATUS_ERROR for a request exception.
     */
    public interface LoginListener {
        public void onLoginSuccess();

        public void onLoginFail(BaseBackendAnswer.BackendAnswerStatus backendAnswerStatus);
    }
}
