/*
 * Robolectric tests of the screens around the dialpad, each run after App.reset: login checks and
 * storage, logout, the call screen's toggles and its call-log row, the call log's tap, delete and
 * clear, and settings. They check what was written by reading the database through the activities'
 * mydb and through App.stored.
 */
package vallara.yourcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    @Test
    public void logInStoresTheAccountAndOpensTheDialpad() throws Exception {
        // Only the name is filled in, so the login is refused with a toast and no account row is
        // written.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.username)).setText("alice");
        main.findViewById(R.id.login).performClick();
        assertEquals("Please enter user name and password!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.mydb.getUserCount());

        App.login("alice", "secret");
        assertEquals("alice", App.stored("sip_user"));
        assertEquals("secret", App.stored("password"));
        // Once an account is stored, a fresh launcher goes straight on to Dialpad.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Dialpad.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutClearsTheAccountAndShowsTheLoginForm() throws Exception {
        Dialpad dialpad = App.login("alice", "secret");
        // Logout leaves the dialpad's views in place, empties the account table and starts the
        // launcher, which then shows the login form.
        dialpad.findViewById(R.id.logout).performClick();
        assertNotNull(dialpad.findViewById(R.id.make_call));
        assertEquals(0, dialpad.mydb.getUserCount());
        MainActivity main = App.open(shadowOf(dialpad).getNextStartedActivity());
        assertNotNull(main.findViewById(R.id.login));
    }

    @Test
    public void callsAreHungUpAndRecordedOnceANumber() throws Exception {
        Dialpad dialpad = App.login("alice", "secret");
        AudioManager audio = (AudioManager) dialpad.getSystemService(Context.AUDIO_SERVICE);
        // Two calls to the same number. The audio toggles flip back on the second pass because the
        // AudioManager state persists, and the log keeps one row whose count goes from 1 to 2.
        for (int n = 1; n <= 2; n++) {
            dialpad.phone_number.setText("442079460000");
            dialpad.findViewById(R.id.make_call).performClick();
            CallScreen call = App.open(shadowOf(dialpad).getNextStartedActivity());
            assertEquals("442079460000", ((TextView) call.findViewById(R.id.number)).getText().toString());
            call.findViewById(R.id.mute_b).performClick();
            call.findViewById(R.id.lound_b).performClick();
            assertEquals(n == 1, audio.isMicrophoneMute());
            assertEquals(n == 1, audio.isSpeakerphoneOn());
            assertEquals(n == 1 ? "Mute: on" : "Mute: off", ((Button) call.findViewById(R.id.mute_b)).getText().toString());
            call.findViewById(R.id.hang_up).performClick();
            assertTrue(call.isFinishing());
            List<String> log = dialpad.mydb.getAll_Call_Log();
            assertEquals(1, log.size());
            // The number is listed with a leading + even though it was dialled without one.
            assertTrue(log.get(0), log.get(0).startsWith("Unknown (+442079460000) (" + n + ")\nTime: "));
        }
    }

    @Test
    public void callLogCallsAgainDeletesAndClears() throws Exception {
        Dialpad dialpad = App.login("alice", "secret");
        // Rows inserted directly, the second with a count of 2, so the list does not depend on
        // placing calls.
        dialpad.mydb.insert_Call_log("Unknown", "442079460000", "00:05", "10:00", 1);
        dialpad.mydb.insert_Call_log("Unknown", "33140000000", "01:00", "11:00", 2);
        dialpad.findViewById(R.id.history).performClick();
        assertNotNull(dialpad.findViewById(R.id.make_call));
        Call_Log history = App.open(shadowOf(dialpad).getNextStartedActivity());
        ListView list = history.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        // Each row reads name, (+number), (count), then a new line with the start time and the
        // duration.
        assertEquals("Unknown (+442079460000) (1)\nTime: 10:00 Dur: 00:05", list.getItemAtPosition(0));

        // The listener is called directly with a null view, which is safe to do because it only
        // uses the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete Unknown (+442079460000)?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the Yes click run, so the row is deleted and the list reloaded before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());

        // Only the second number is left, now at position 0; the Dialpad the tap opens starts the
        // call to it on its own.
        shadowOf(list).performItemClick(0);
        Dialpad again = App.open(shadowOf(history).getNextStartedActivity());
        assertEquals("33140000000", shadowOf(again).getNextStartedActivity().getStringExtra("CALLING_NUM"));

        // Clear empties the log, and the list reloads to zero rows.
        history.findViewById(R.id.clear).performClick();
        assertEquals(0, list.getCount());
    }

    @Test
    public void settingsSaveCallerIdAndPassword() throws Exception {
        Dialpad dialpad = App.login("alice", "secret");
        dialpad.findViewById(R.id.settings).performClick();
        assertNotNull(dialpad.findViewById(R.id.make_call));
        Setting setting = App.open(shadowOf(dialpad).getNextStartedActivity());
        EditText callerId = setting.findViewById(R.id.caller_id);
        EditText password = setting.findViewById(R.id.password);
        // Only the password is changed, and the save is still refused, so the caller ID loaded
        // from the login row is empty; nothing is written and the stored password stays secret.
        assertEquals("secret", password.getText().toString());
        password.setText("changed");
        setting.findViewById(R.id.save).performClick();
        assertEquals("Please fill in caller ID and password!", ShadowToast.getTextOfLatestToast());
        assertEquals("secret", App.stored("password"));

        // With both fields filled, both updates are written.
        callerId.setText("442079460000");
        setting.findViewById(R.id.save).performClick();
        assertEquals("442079460000", App.stored("caller_id"));
        assertEquals("changed", App.stored("password"));
    }
}
