/*
 * Shows the call log in a plain list and keeps call_ids beside it, so a list position can be
 * turned into a database id; the code treats position i in both lists as the same row. A tap opens
 * Dialpad with that row's number as call_to, a long press asks before deleting the row, and clear
 * drops the whole log. After every change show_call_log reloads both lists together.
 */
package vallara.yourcall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/** The call history: a tap calls the number again, a long press deletes the row, clear empties the list. */
public class Call_Log extends Activity {

    DBHelper mydb;
    ListView list;
    /**
     * Each entry is parsed with Integer.parseInt on every click, so each one must be a decimal
     * number.
     */
    ArrayList<String> call_ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log);
        mydb = new DBHelper(this);
        list = findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(Call_Log.this, Dialpad.class);
                // The test shows that a Dialpad opened with call_to goes on to start the call
                // itself.
                i.putExtra("call_to", mydb.get_call_phone(Integer.parseInt(call_ids.get(position))));
                startActivity(i);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Declared final so the dialog's Yes listener, which runs after this method
                // returns, can use it.
                final int call_id = Integer.parseInt(call_ids.get(position));
                new AlertDialog.Builder(Call_Log.this)
                        .setMessage("Delete " + mydb.get_del_call_data(call_id) + "?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mydb.delete_call_log(call_id);
                                show_call_log();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                // Returning true consumes the long press, so the tap listener does not also fire
                // and start a call.
                return true;
            }
        });
        show_call_log();
    }

    private void show_call_log() {
        // Both lists are reloaded together so that positions stay aligned after a delete or a
        // clear.
        call_ids = mydb.getAll_Call_id();
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mydb.getAll_Call_Log()));
    }

    public void click_clear(View view) {
        mydb.drop_call_log();
        show_call_log();
    }
}
