/*
 * Drives AccountManager's login, auto-login and account check against BackendStub, a local HTTP
 * server that knows one user, ann, with password secret. Every test starts with a fresh stub, an
 * activity, ApiCore set up for device-1 and no saved session or token, and the HTTP client is
 * routed through the stub as a proxy. Each test starts an asynchronous call and then waits in
 * Outcome.await, which runs the main looper until a listener fires.
 */
package com.melmedor.android.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melmedor.android.api.ApiCore;
import com.melmedor.android.api.BaseBackendAnswer.BackendAnswerStatus;
import com.melmedor.android.api.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    private BackendStub stub;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reads it back for the proxy
        // setting.
        stub = new BackendStub(0, Collections.singletonMap("ann", "secret"));
        stub.start();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        useDevice("device-1");
        // Clears any session and token left by an earlier test, so checkAccount and the login
        // assertions start from nothing.
        ApiCore.saveTokensData(null, null);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Initialises ApiCore again for the given device, then makes the stub the client's default
     * proxy, so every request goes to the stub whatever host its URL names. Switching the device
     * this way is how a test presents itself to AutoLogin as another device.
     */
    private void useDevice(String deviceUid) {
        ApiCore.init(activity.getApplicationContext(), deviceUid);
        ApiCore.getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", stub.getPort()));
    }

    /** Records the first thing a listener hears. */
    static class Outcome implements AccountManager.LoginListener, AccountManager.CheckAccountListener {
        /**
         * Volatile because the test thread polls it while the listener may be called on another
         * thread.
         */
        volatile String heard;

        public void onLoginSuccess() { heard = "success"; }
        public void onLoginFail(BackendAnswerStatus status) { heard = "fail " + status; }
        public void onAccountExistsAndValid() { heard = "valid"; }
        public void onAccountNotExistsOrNotValid() { heard = "not valid"; }
        public void onBackendFail(BackendAnswerStatus status) { heard = "backend " + status; }

        /**
         * Polls up to 500 times, idling the main looper so that posted callbacks run and then
         * sleeping 10 ms. That is about five seconds at most, after which it returns null and the
         * caller's assertEquals fails.
         */
        String await() {
            for (int i = 0; i < 500 && heard == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return heard;
        }
    }

    private String login(String password) {
        Outcome outcome = new Outcome();
        AccountManager.login(activity, "ann", password, outcome);
        return outcome.await();
    }

    @Test
    public void loginSavesIssuedSessionAndToken() {
        List<String> requestLines = Collections.synchronizedList(new ArrayList<String>());
        // Records every request line (method, URI and protocol), but not the bodies, for the
        // password check at the end.
        ApiCore.getHttpClient().addRequestInterceptor((request, context) -> requestLines.add(request.getRequestLine().toString()));
        // The stub answers status 500 for a wrong password, which reaches the listener as
        // STATUS_ERROR_LOGIN_FAILED, and no session or token is saved.
        assertEquals("fail STATUS_ERROR_LOGIN_FAILED", login("wrong"));
        assertNull(ApiCore.getSessionUID());
        assertNull(ApiCore.getAuthToken());

        assertEquals("success", login("secret"));
        assertNotNull(ApiCore.getSessionUID());
        assertNotNull(ApiCore.getAuthToken());
        // Three requests in all: the failed CustomerLogin, the good CustomerLogin, and the
        // GetAuthToken that follows it. So a failed login never asks for a token.
        assertEquals(3, stub.getRequestCount());
        // The password must not appear in any request line, so it is never put into a URL as plain
        // text.
        assertFalse(requestLines.toString(), requestLines.toString().contains("secret"));
    }

    @Test
    public void autoLoginFromFragmentKnowsOnlyRememberedDevice() {
        assertEquals("success", login("secret"));
        Fragment fragment = new Fragment();
        // The fragment is added without a view and the transaction is run at once, so it is
        // attached to the activity before autoLogin receives it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        Outcome known = new Outcome();
        AccountManager.autoLogin(fragment, known);
        // Succeeds because the earlier CustomerLogin sent device-1 and the stub remembered that
        // device for ann.
        assertEquals("success", known.await());

        // device-2 never logged in, so the stub's AutoLogin answers 500, which is heard as a login
        // failure.
        useDevice("device-2");
        Outcome unknown = new Outcome();
        AccountManager.autoLogin(fragment, unknown);
        assertEquals("fail STATUS_ERROR_LOGIN_FAILED", unknown.await());
    }

    @Test
    public void checkAccountAsksBackendOnlyWithSavedTokens() {
        Outcome nothingSaved = new Outcome();
        AccountManager.checkAccount(activity, nothingSaved);
        // Read directly without await: with no saved tokens the listener is called before
        // checkAccount returns, and the zero request count shows that no backend call was made.
        assertEquals("not valid", nothingSaved.heard);
        assertEquals(0, stub.getRequestCount());

        assertEquals("success", login("secret"));
        Outcome saved = new Outcome();
        AccountManager.checkAccount(activity, saved);
        // With tokens saved, ConfirmCredentials succeeds because the stub's session for them holds
        // a non-empty token from GetAuthToken.
        assertEquals("valid", saved.await());

        // With the stub stopped the connection fails, and that reaches onBackendFail as
        // STATUS_ERROR rather than as a not-valid answer.
        stub.stop();
        Outcome down = new Outcome();
        AccountManager.checkAccount(activity, down);
        assertEquals("backend STATUS_ERROR", down.await());
    }

    @Test
    public void addressesAreBuiltOnConstants() {
        // The address joins the base and the method with exactly one slash, whether or not the
        // method name already starts with one.
        assertEquals(Constants.API_ADDRESS + "/Login", ApiCore.getAPIAddress("Login"));
        assertEquals(Constants.API_ADDRESS + "/Login", ApiCore.getAPIAddress("/Login"));
        assertEquals(Constants.ALACARTE_ADDRESS + "/List", ApiCore.getAlacarteAddress("List"));
        assertEquals(Constants.ALACARTE_ADDRESS + "/List", ApiCore.getAlacarteAddress("/List"));
    }
}
