package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.LoginActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.MoreActivity;
import com.garmeren.view.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/** Sign in, sign up, continue as guest, log out; the login form's checks. */
public class AccountTest extends AccountSteps {

    @Test
    public void signUpStoresProfileAndOpensHome() {
        MainActivity main = signUp(EMAIL, "Ann", "Lee");
        assertProfile("Ann", "Lee", EMAIL);
        assertFalse(CommonDao.getInstance().isGuest());
        // no longer a guest: the home button opens the recent list instead of the login screen
        click(main, R.id.mainBtn);
        next(EventListActivity.class);
    }

    @Test
    public void logOutClearsAccountAndMakesDeviceGuest() {
        MainActivity main = signUp(EMAIL, "Ann", "Lee");
        TextView keyword = (TextView) main.findViewById(R.id.keywordView);
        keyword.setText("cats");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final Dialog progress = dialog();
        waitFor("the channel search", new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertEquals("[cats]", SettingDao.getRecentChannels(app).toString());
        waitFor("the account's responses stored", new Callable<Boolean>() {
            public Boolean call() {
                return rows("garmeren_history") > 0;
            }
        });
        // log out needs the network: without it no question is asked
        offline(true);
        ShadowAlertDialog.reset();
        MoreActivity more = moreRow(main, 6);
        toast(app.getString(R.string.MESSAGE_NO_INTERNET));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        offline(false);
        tapRow(more, 6);
        press(AlertDialog.BUTTON_POSITIVE);
        main = backHome();
        // settings and stored responses of the account are gone at once
        assertEquals("", SettingDao.getProfile(app).get("email"));
        assertEquals("", SettingDao.getProfile(app).get("firstName"));
        assertTrue(SettingDao.getRecentChannels(app).isEmpty());
        assertEquals(0, rows("garmeren_history"));
        // the server made the device its guest again, and the refresh says so
        waitForGuest();
        assertProfile("Guest", "", CommonDao.getInstance().getDevice_id() + "@service.example");
        // a guest's menu has no account and log-out rows
        click(main, R.id.moreBtn);
        View rows = next(MoreActivity.class).findViewById(R.id.container);
        assertNull(rows.findViewWithTag(3));
        assertNull(rows.findViewWithTag(6));
    }

    @Test
    public void signInWithPasswordStoresProfileAndOpensHome() {
        MainActivity main = logOut(signUp(EMAIL, "Ann", "Lee"));
        waitForGuest();
        click(main, R.id.mainBtn);
        LoginActivity login = next(LoginActivity.class);
        signInForm(login, EMAIL, "secret");
        backHome();
        assertProfile("Ann", "Lee", EMAIL);
        assertEquals(EMAIL, CommonDao.getInstance().getDevice_email());
        assertTrue(login.isFinishing());
    }

    /** From Settings' switch account, a signed-in user goes back to being this device's guest. */
    @Test
    public void continueAsGuestSignsInWithDeviceAddress() {
        MainActivity main = signUp(EMAIL, "Ann", "Lee");
        moreRow(main, 2);
        click(next(SettingActivity.class), R.id.switchBtn);
        LoginActivity login = next(LoginActivity.class);
        EditText guest = (EditText) login.findViewById(R.id.guestView);
        assertEquals(View.VISIBLE, guest.getVisibility());
        // nothing is sent without a name
        guest.onEditorAction(EditorInfo.IME_ACTION_GO);
        settle(300);
        assertNull(shadowOf(app).peekNextStartedActivity());
        guest.setText("Bob");
        guest.onEditorAction(EditorInfo.IME_ACTION_GO);
        main = backHome();
        assertProfile("Bob", "", CommonDao.getInstance().getDevice_id() + "@service.example");
        assertTrue(CommonDao.getInstance().isGuest());
        // a guest's login screen offers no guest field, only a way back
        click(main, R.id.mainBtn);
        login = next(LoginActivity.class);
        assertEquals(View.GONE, login.findViewById(R.id.guestView).getVisibility());
        click(login, R.id.guestText);
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInChecksNetworkFieldsAndShowsServerError() {
        MainActivity main = start();
        click(main, R.id.mainBtn);
        LoginActivity login = next(LoginActivity.class);
        offline(true);
        signInForm(login, EMAIL, "secret");
        toast(app.getString(R.string.MESSAGE_NO_INTERNET));
        offline(false);
        signInForm(login, "", "secret");
        toast(app.getString(R.string.TIP_ENTER_EMAIL));
        signInForm(login, "ann", "secret");
        toast(app.getString(R.string.TIP_NOT_EMAIL));
        signInForm(login, EMAIL, "");
        toast(app.getString(R.string.TIP_ENTER_PASSWORD));
        signInForm(login, EMAIL, "secret");
        toast("No account with this e-mail.");
        assertFalse(login.isFinishing());
        assertTrue(CommonDao.getInstance().isGuest());
    }

    @Test
    public void signUpChecksNetworkFieldsAndShowsServerError() {
        MainActivity main = start();
        click(main, R.id.mainBtn);
        LoginActivity login = next(LoginActivity.class);
        click(login, R.id.signUpBtn);
        offline(true);
        signUpForm(login, EMAIL, "secret", "Ann", "Lee");
        toast(app.getString(R.string.MESSAGE_NO_INTERNET));
        offline(false);
        signUpForm(login, "", "secret", "Ann", "Lee");
        toast(app.getString(R.string.TIP_ENTER_EMAIL));
        signUpForm(login, "ann@", "secret", "Ann", "Lee");
        toast(app.getString(R.string.TIP_NOT_EMAIL));
        signUpForm(login, EMAIL, "", "Ann", "Lee");
        toast(app.getString(R.string.TIP_ENTER_PASSWORD));
        signUpForm(login, EMAIL, "secret", "", "Lee");
        toast(app.getString(R.string.TIP_ENTER_FIRST_NAME));
        signUpForm(login, EMAIL, "secret", "Ann", "");
        toast(app.getString(R.string.TIP_ENTER_LAST_NAME));
        // the device's own guest address is taken
        signUpForm(login, CommonDao.getInstance().getDevice_id() + "@service.example", "secret", "Ann", "Lee");
        toast("This e-mail is already registered.");
        assertFalse(login.isFinishing());
    }

    private void signUpForm(LoginActivity login, String email, String password, String first, String last) {
        type(login, R.id.nameUpView, email);
        type(login, R.id.pwdUpView, password);
        type(login, R.id.firstView, first);
        type(login, R.id.lastView, last);
        click(login, R.id.regBtn);
    }

    private void waitForGuest() {
        waitFor("the device to be a guest again", new Callable<Boolean>() {
            public Boolean call() {
                return CommonDao.getInstance().isGuest()
                        && !"".equals(SettingDao.getProfile(app).get("email"));
            }
        });
    }

    private int rows(String table) {
        Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private void assertProfile(String first, String last, String email) {
        Map<String, String> profile = SettingDao.getProfile(app);
        assertEquals(email, profile.get("email"));
        assertEquals(first, profile.get("firstName"));
        assertEquals(last, profile.get("lastName"));
    }

    /** Logs out through More's last row and its confirm dialog; back home as this device's guest. */
    private MainActivity logOut(MainActivity main) {
        moreRow(main, 6);
        press(AlertDialog.BUTTON_POSITIVE);
        return backHome();
    }

    /** Waits for a toast with this text. */
    private void toast(final String text) {
        waitFor("the toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ShadowToast.reset();
    }

    /** Takes the device off the network (true) or puts it back on Wi-Fi (false). */
    private void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(off ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
