package vallara.yourcall;

import android.app.Activity;

/** The screen that Dialpad builds on. */
public class Contact extends Activity {
}
