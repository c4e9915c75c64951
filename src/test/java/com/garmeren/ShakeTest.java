package com.garmeren;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmeren.dao.DataCache;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.LikeDetailActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.component.HoldAndShakeButton;

import org.json.JSONArray;
import org.junit.Test;

import java.util.concurrent.Callable;

/** Shaking phones together (the other phone acts through plain calls, since one app runs here). */
public class ShakeTest extends ItemTestBase {
    @Test
    public void holdingToGetFollowsTheEventThePhoneBesideOffers() throws Exception {
        otherSignsUp(BOB, "bob@mail.example", "Bob");
        final String party = other(BOB, "action", "addEvent", "title", "Bob party", "startup", "3", "weekendflag", "11").getString("id");
        MainActivity main = signUp(ME, "Ann", "Lee");
        View home = main.findViewById(R.id.tileListView);
        waitShown(home, "My Collection");
        tap(home, "Incoming");
        EventListActivity list = next(EventListActivity.class);
        HoldAndShakeButton shake = (HoldAndShakeButton) list.findViewById(R.id.bottom_bar);
        assertEquals(View.VISIBLE, shake.getVisibility());
        View hold = shake.getChildAt(1);
        assertEquals("Hold to Get", ((TextView) hold).getText().toString());

        other(BOB, "action", "Shake", "type", "2", "eventid", party, "lat", "" + LAT, "log", "" + LOG, "timein", "30", "distance", "50");
        hold.performLongClick();
        waitFor("Bob's event among Ann's", new Callable<Boolean>() {
            public Boolean call() {
                return DataCache.eventCache.containsKey(Integer.parseInt(party));
            }
        });
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        close(list);
        resume(main);
        waitShown(home, "Bob party");
        JSONArray followers = other(BOB, "action", "getFollower", "id", party).getJSONArray("follow");
        assertEquals(ME, followers.getJSONObject(1).getString("EMail"));
        assertEquals(2, followers.getJSONObject(1).getInt("m_ConfirmFlag"));
    }

    @Test
    public void aLikeOfferedByShakeShowsItsPasscodeWhichBringsItToAFarPhone() throws Exception {
        LikeDetailActivity detail = openLike(likesByShake("Cats"), 0);
        click(detail, R.id.forwardBtn);
        menu(app.getString(R.string.SHAKE));
        String passcode = ((TextView) dialog().findViewById(R.id.passCodeView)).getText().toString();
        assertEquals("03" + DataCache.likeList.get(0).getID(), passcode);
        press(AlertDialog.BUTTON_POSITIVE);

        // Carol, in another town, receives by the code alone into her own event
        otherSignsUp("carol-phone", "carol@mail.example", "Carol");
        final String carols = other("carol-phone", "action", "addEvent", "title", "Carol likes", "startup", "3").getString("id");
        final String code = passcode;
        waitFor("the like at Carol's", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return other("carol-phone", "action", "Shake", "type", "7", "eventid", carols, "lat", "48.85", "log", "2.35",
                        "timein", "30", "distance", "50", "passcode", code, "passcodeonly", "1").getInt("total") == 1;
            }
        });
        assertEquals("Cats", other("carol-phone", "action", "getLikeList", "id", carols).getJSONArray("follow")
                .getJSONObject(0).getString("Title"));
    }
}
