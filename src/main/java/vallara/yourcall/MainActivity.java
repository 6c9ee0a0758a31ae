/*
 * Opens Dialpad and finishes straight away when the database already holds an account, skipping
 * setContentView so no form is built. Otherwise it shows the login form. click_login stores the
 * typed user name twice, with empty strings for the last two fields, and then moves on the same
 * way.
 */
package vallara.yourcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/** The launcher: the login form, or the dialpad at once when an account is stored. */
public class MainActivity extends Activity {

    DBHelper mydb;
    EditText username, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mydb = new DBHelper(this);
        if (mydb.getUserCount() > 0) {
            open_dialpad();
            return;
        }
        setContentView(R.layout.activity_main);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
    }

    public void click_login(View view) {
        String user = username.getText().toString().trim();
        String pass = password.getText().toString();
        // The name is trimmed first, so a name of only spaces counts as empty; the password is
        // checked exactly as typed.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
            Toast.makeText(this, "Please enter user name and password!", Toast.LENGTH_SHORT).show();
            return;
        }
        mydb.insert_user_info(user, pass, user, "", "");
        open_dialpad();
    }

    private void open_dialpad() {
        startActivity(new Intent(this, Dialpad.class));
        // finish takes the launcher off the back stack, so pressing back on the dialpad does not
        // return to the form.
        finish();
    }
}
