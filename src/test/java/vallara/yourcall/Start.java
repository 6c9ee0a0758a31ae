/*
 * Resolves the launcher through the package manager under Robolectric, after App.reset has started
 * the provider server. It opens that activity with App.open and prints the activity's class name.
 * It then prints the view tree below the content frame, each TextView with its text and any hint,
 * indented two spaces deeper at each level.
 */
package vallara.yourcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not part of the test run (mvn test -Dtest=Start): the provider stand-in on 127.0.0.1,
 * the manifest's launcher activity under Robolectric, and what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        App.reset();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher entry comes from the manifest rather than naming MainActivity, so this
        // follows whatever the manifest declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = App.open(launch);
        System.out.println("YourCall started: " + launch.getComponent().getClassName());
        print(screen.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        String shown = "";
        // EditText and Button extend TextView, so their text and hints are printed too.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            shown = " \"" + text.getText() + "\"" + (text.getHint() == null ? "" : " hint \"" + text.getHint() + "\"");
        }
        System.out.println(indent + view.getClass().getSimpleName() + shown);
        // The walk is depth-first, with children printed in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
