/*
 * Loads the stored account row into the form and keeps its sip_user, which click_save then uses to
 * pick the row for both updates. If either field is empty, a toast is shown and nothing is
 * written.
 */
package vallara.yourcall;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/** Changes the stored caller ID and password. */
public class Setting extends Activity {

    DBHelper mydb;
    EditText caller_id, password;
    String sip_user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        caller_id = findViewById(R.id.caller_id);
        password = findViewById(R.id.password);
        mydb = new DBHelper(this);
        Cursor get_user_info = mydb.get_user_info_Data();
        get_user_info.moveToFirst();
        // sip_user has no field on this screen; it is kept only as the key for the updates below.
        sip_user = get_user_info.getString(get_user_info.getColumnIndex("sip_user"));
        caller_id.setText(get_user_info.getString(get_user_info.getColumnIndex("caller_id")));
        password.setText(get_user_info.getString(get_user_info.getColumnIndex("password")));
        get_user_info.close();
    }

    public void click_save(View view) {
        if (TextUtils.isEmpty(caller_id.getText()) || TextUtils.isEmpty(password.getText())) {
            Toast.makeText(this, "Please fill in caller ID and password!", Toast.LENGTH_SHORT).show();
            return;
        }
        // These are two separate writes, and the settings test checks that one save stores both
        // values.
        mydb.update_callerid(caller_id.getText().toString(), sip_user);
        mydb.update_password(password.getText().toString(), sip_user);
        Toast.makeText(this, "Settings saved!", Toast.LENGTH_SHORT).show();
    }
}
