/*
 * Robolectric tests of the dialpad, each run after a login through App against the provider
 * server. They cover key entry, a number passed in by intent, the no-connection alerts, the shown
 * and stored balance, registration colours and receiver cleanup, and the checks made before a
 * call, along with the session and the INVITE it sends. setUp calls App.reset first, so engine
 * state and the balance task count do not carry over from one test to the next.
 */
package vallara.yourcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    @Test
    public void digitsBackspaceAndClear() throws Exception {
        Dialpad dialpad = App.login("alice", "secret");
        // Ten digits followed by bs and bh, which the assertion shows type * and #.
        for (int id : new int[]{R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9, R.id.bs, R.id.bh}) {
            dialpad.findViewById(id).performClick();
        }
        assertEquals("0123456789*#", dialpad.phone_number.getText().toString());
        // A click removes one character from the end; a long click clears the whole number.
        dialpad.findViewById(R.id.btnclearsearch).performClick();
        assertEquals("0123456789*", dialpad.phone_number.getText().toString());
        dialpad.findViewById(R.id.btnclearsearch).performLongClick();
        assertEquals("", dialpad.phone_number.getText().toString());
    }

    @Test
    public void openWithNumberFillsItInAndPlacesNoCall() throws Exception {
        App.login("alice", "secret");
        // con carries a number in: the dialpad must show it but must not start a call screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dialpad.class).putExtra("con", "442079460000");
        Dialpad dialpad = App.open(intent);
        assertEquals("442079460000", dialpad.phone_number.getText().toString());
        assertNull(shadowOf(dialpad).getNextStartedActivity());
    }

    @Test
    public void noInternetAlertsOnOpeningAndCalling() throws Exception {
        App.login("alice", "secret");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next Dialpad see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Dialpad dialpad = App.open(new Intent(RuntimeEnvironment.getApplication(), Dialpad.class));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No Internet Connection", shadowOf(alert).getTitle());
        // The positive button does more than dismiss: after idling, a different alert is showing.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again != alert && again.isShowing());

        dialpad.findViewById(R.id.make_call).performClick();
        AlertDialog onCall = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A new dialog, so the call button runs its own connection check rather than reusing the
        // alert shown on opening.
        assertTrue(onCall != again);
        assertEquals("No Internet Connection", shadowOf(onCall).getTitle());
        assertNull(shadowOf(dialpad).getNextStartedActivity());

    }

    @Test
    public void balanceIsShownStoredAndKeptOnAnEmptyAnswer() throws Exception {
        Dialpad dialpad = App.login("alice", "secret");
        assertEquals("$4.20", dialpad.balance.getText().toString());
        assertEquals("$4.20", App.stored("balance"));
        // With a wrong stored password the next balance check gets an empty answer, and the shown
        // and stored $4.20 must both survive it.
        dialpad.mydb.update_password("wrong", "alice");
        Dialpad again = App.open(new Intent(dialpad, Dialpad.class));
        // Two completed tasks: the check made at login and the one made by this second screen.
        App.waitFor(() -> App.balanceTasks.getCompletedTaskCount() == 2);
        assertEquals("$4.20", again.balance.getText().toString());
        assertEquals("$4.20", App.stored("balance"));
    }

    @Test
    public void registrationColoursTheNumber() throws Exception {
        // Logging in with a wrong password leaves the number red once registration fails.
        Dialpad dialpad = App.login("alice", "wrong");
        assertEquals(Color.RED, dialpad.phone_number.getCurrentTextColor());
        dialpad.mydb.update_password("secret", "alice");
        Dialpad again = App.open(new Intent(dialpad, Dialpad.class));
        App.waitFor(() -> again.phone_number.getCurrentTextColor() == App.GREEN);
        // Each open Dialpad registers one receiver, and destroying one must unregister exactly
        // that one.
        ActivityController<Dialpad> closed = Robolectric.buildActivity(Dialpad.class).setup();
        int listening = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        closed.destroy();
        assertEquals(listening - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void callChecksAndPlacingACall() throws Exception {
        Dialpad dialpad = App.login("alice", "secret");
        // Each row gives number, balance text and the expected toast: an empty number, a
        // non-digit, one too short, a national number with a leading 0, a zero balance, a balance
        // not yet loaded, and $0.03, which the test treats as still too little to call.
        String[][] cases = {
                {"", "$4.20", "Please enter number to call!"},
                {"44207946x", "$4.20", "Check phone number!"},
                {"4420794", "$4.20", "Phone number not correct!"},
                {"02079460000", "$4.20", "Phone number not correct! Use international formate."},
                {"442079460000", "$0.00", "Sorry you don't have enought balance to make a call!"},
                {"442079460000", "", "Please wait to load your balance!"},
                {"442079460000", "$0.03", "Sorry you don't have enought balance to make a call!"}};
        for (String[] c : cases) {
            dialpad.phone_number.setText(c[0]);
            dialpad.balance.setText(c[1]);
            dialpad.findViewById(R.id.make_call).performClick();
            // The assertion message names the number and balance, so a failure shows which case it
            // was.
            assertEquals(c[0] + " " + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused cases may start a call screen.
        assertNull(shadowOf(dialpad).getNextStartedActivity());
        dialpad.balance.setText("$4.20");
        dialpad.findViewById(R.id.make_call).performClick();
        Intent call = shadowOf(dialpad).getNextStartedActivity();
        assertEquals("442079460000", call.getStringExtra("CALLING_NUM"));
        // The id passed in the intent must still resolve to a live session.
        assertNotNull(NgnAVSession.getSession(call.getLongExtra(Dialpad.EXTRAT_SIP_SESSION_ID, -1)));

        // A server on a test port counts the INVITEs of one call.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            AtomicInteger invites = new AtomicInteger();
            // The loop ends when try-with-resources closes the socket and receive throws.
            new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
                        server.receive(in);
                        invites.incrementAndGet();
                        byte[] ok = "SIP/2.0 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8);
                        server.send(new DatagramPacket(ok, ok.length, in.getSocketAddress()));
                    }
                } catch (IOException closed) {
                }
            }).start();
            // Points the SIP P-CSCF port at this socket, so the next call's requests arrive here.
            NgnEngine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, server.getLocalPort());
            dialpad.findViewById(R.id.make_call).performClick();
            // Read straight after the click with no wait, so this holds only if the INVITE is sent
            // and answered within the click.
            assertEquals(1, invites.get());
        }
    }
}
