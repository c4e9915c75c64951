package com.garmeren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.garmeren.view.LoginActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.MoreActivity;

import java.util.concurrent.Callable;

/** Steps shared by the account, settings and link tests. */
public abstract class AccountSteps extends AppTestBase {
    protected static final String EMAIL = "ann@mail.example";

    /** Opens the More menu from home and taps the row with this index. */
    protected MoreActivity moreRow(MainActivity main, int index) {
        click(main, R.id.moreBtn);
        MoreActivity more = next(MoreActivity.class);
        tapRow(more, index);
        return more;
    }

    /** Taps the More row with this index. */
    protected void tapRow(MoreActivity more, int index) {
        View row = more.findViewById(R.id.container).findViewWithTag(index);
        assertNotNull("no More row " + index, row);
        assertTrue(row.performClick());
        idle();
    }

    /** Fills the sign-in panel of the login screen and taps its button. */
    protected void signInForm(LoginActivity login, String email, String password) {
        click(login, R.id.signInBtn);
        type(login, R.id.nameInView, email);
        type(login, R.id.pwdInView, password);
        click(login, R.id.loginBtn);
    }

    /** Waits until the app opens the home screen again and follows it there. */
    protected MainActivity backHome() {
        waitFor("the home screen", new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(app).peekNextStartedActivity();
                return i != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
            }
        });
        return next(MainActivity.class);
    }
}
