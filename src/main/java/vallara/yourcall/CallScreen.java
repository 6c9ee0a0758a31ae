/*
 * Shows one call that Dialpad started, taking the session id and the number from the intent. The
 * mute and speaker buttons flip the system-wide AudioManager state and then relabel themselves
 * through show_audio_state. Hang-up ends the session, writes one call-log row for the number and
 * closes the screen. start_time is set at the end of onCreate, and both the logged duration and
 * the logged time of day are measured from it.
 */
package vallara.yourcall;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.doubango.ngn.sip.NgnAVSession;

/** The call in progress: mute, loudspeaker and hang up, which records the call in the call log. */
public class CallScreen extends Activity {

    NgnAVSession avSession;
    String calling_num;
    long start_time;
    AudioManager audio;
    Button mute_b, lound_b;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_screen);
        // -1 is the fallback when the extra is missing, and avSession may then be null, which
        // click_hang_up checks before hanging up.
        avSession = NgnAVSession.getSession(getIntent().getLongExtra(Dialpad.EXTRAT_SIP_SESSION_ID, -1));
        calling_num = getIntent().getStringExtra("CALLING_NUM");
        ((TextView) findViewById(R.id.number)).setText(calling_num);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mute_b = findViewById(R.id.mute_b);
        lound_b = findViewById(R.id.lound_b);
        show_audio_state();
        start_time = System.currentTimeMillis();
    }

    public void click_mute(View view) {
        // The microphone state belongs to the device, not this screen, so it persists into the
        // next call; the test's second call therefore finds it already muted and this click turns
        // it off.
        audio.setMicrophoneMute(!audio.isMicrophoneMute());
        show_audio_state();
    }

    public void click_loud(View view) {
        audio.setSpeakerphoneOn(!audio.isSpeakerphoneOn());
        show_audio_state();
    }

    private void show_audio_state() {
        mute_b.setText(audio.isMicrophoneMute() ? "Mute: on" : "Mute: off");
        lound_b.setText(audio.isSpeakerphoneOn() ? "Speaker: on" : "Speaker: off");
    }

    public void click_hang_up(View view) {
        if (avSession != null) {
            avSession.hangUpCall();
        }
        // Whole seconds, rounded down: 125 400 ms gives 125, which the format below turns into
        // 02:05.
        long seconds = (System.currentTimeMillis() - start_time) / 1000;
        DBHelper mydb = new DBHelper(this);
        // Each number keeps a single row: any old one is deleted and the new one is written with
        // the old count plus one, so a second call to a number shows (2).
        int count = mydb.get_call_count(calling_num);
        if (count > 0) {
            mydb.delete_call_log(mydb.get_call_id(calling_num));
        }
        // The name is always "Unknown", and minutes are not capped at 59, so 3 700 s is logged as
        // 61:40. The start time is printed as HH:mm in the device's default time zone.
        mydb.insert_Call_log("Unknown", calling_num, String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60),
                new SimpleDateFormat("HH:mm", Locale.US).format(new Date(start_time)), count + 1);
        finish();
    }
}
