/*
 * Dialer screen for placing SIP voice calls through the shared NgnEngine, with a balance fetched
 * over HTTP. onCreate loads the stored SIP user, password and balance from DBHelper, checks
 * connectivity, starts a balance fetch and registers a receiver that colours the number field by
 * registration state. onResume starts the engine and calls sip_reg, which writes the identity and
 * proxy settings before registering. click_call_button validates the typed number and the
 * displayed balance, then makeVoiceCall opens an outgoing audio session and hands its id to
 * CallScreen.
 */
package vallara.yourcall;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnUriUtils;
import org.doubango.tinyWRAP.tdav_codec_id_t;

public class Dialpad extends Contact {

    /**
     * Both are filled by check_balance on every fetch: DomainUrl is the endpoint and ServerUrl is
     * that endpoint plus the encoded credentials.
     */
    public String DomainUrl, ServerUrl;
    private static final String DEBUG_TAG = "HttpExample";

    public EditText phone_number;
    public TextView balance, call_to, text;
    Button backc;
    public String sipAddress = null;
    public static final String EXTRAT_SIP_SESSION_ID= "SipSession";
    String username,password;
    DBHelper mydb;
    private boolean lastNumeric;
    /**
     * Set to 1 by the receiver once a REGISTRATION_OK event arrives; nothing in this class resets
     * it.
     */
    int check_sip_reg=0;
    /**
     * When true, the next keypad press replaces the field's text instead of appending to it, and
     * the flag is then cleared.
     */
    private boolean stateError;

    /**
     * Read from a system property so it can be overridden at startup; the same value serves as the
     * SIP domain in URIs, the proxy host and the realm.
     */
    private static final String SIP_DOMAIN = System.getProperty("yourcall.sip.domain", "203.0.113.10");
    private static final String SIP_SERVER_HOST = SIP_DOMAIN;
    private static final int SIP_SERVER_PORT = 6000;


    /**
     * View ids of the twelve keypad buttons; numpadOnClickListener gives each of them one shared
     * listener that appends the button's label.
     */
    private int[] numpad = {
            R.id.b0,R.id.b1,R.id.b2, R.id.b3, R.id.b4, R.id.b5,
            R.id.b6,R.id.b7,R.id.b8,
            R.id.b9, R.id.bs, R.id.bh
    };
    /**
     * Played on a button when it is pressed, as visual feedback for the tap.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(5F, 0.8F);
    private BroadcastReceiver mSipBroadCastRecv;
    /**
     * The engine and its services are taken once in the constructor, so every method here shares
     * the same singleton configuration and SIP stack.
     */
    private  final NgnEngine mEngine;
    private  final INgnConfigurationService mConfigurationService;
    private  final INgnSipService mSipService;

    public Dialpad(){
        super();
        mEngine = NgnEngine.getInstance();
        mConfigurationService = mEngine.getConfigurationService();
        mSipService = mEngine.getSipService();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialpad);
        phone_number=findViewById(R.id.number);
        numpadOnClickListener();
        mydb= new DBHelper(this);
        Cursor get_user_info = mydb.get_user_info_Data();
        // Assumes the user table holds at least one row; the first row supplies the credentials
        // used for registration and for the balance request.
        get_user_info.moveToFirst();
        balance=findViewById(R.id.balance);

        backc=findViewById(R.id.btnclearsearch);

        username=get_user_info.getString(get_user_info.getColumnIndex("sip_user"));
        password=get_user_info.getString(get_user_info.getColumnIndex("password"));
        balance.setText(get_user_info.getString(get_user_info.getColumnIndex("balance")));
        get_user_info.close();


        // Without a network the receiver, the long-press handler and the intent extras are all
        // skipped; the retry dialog restarts the activity once a connection exists.
        if (!isNetworkConnected()) {
            showRetryDialog(Dialpad.this,"No Internet Connection","You don't have internet connection.",false);

        }else{
            // check_balance only builds the URL and starts an AsyncTask, so the actual HTTP
            // request runs on that task's worker and the result returns to updateBalance.
            new Thread(new Runnable() { public void run() { check_balance(); } }).start();

            // A long press on the clear button empties the whole number, while a short press is
            // left to the layout's handler.
            backc.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    phone_number.setText("");
                    return true;
                }
            });

        mSipBroadCastRecv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Registration Event
                if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)){
                    NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if(args == null){
                        phone_number.setTextColor(Color.RED);
                        return;
                    }
                    // Each registration state maps to a text colour on the number field: red for
                    // failure or missing event data, blue while registering, green after success.
                    switch (args.getEventType()){
                        case REGISTRATION_NOK:
                            phone_number.setTextColor(Color.RED);
                            break;
                        case UNREGISTRATION_OK:
                            phone_number.setTextColor(Color.argb(225, 216, 193, 01));
                            break;
                        case REGISTRATION_OK:
                            check_sip_reg=1;
                            // Clears any digits already in the field when registration succeeds.
                            phone_number.setText("");
                            phone_number.setTextColor(Color.argb(225, 14, 125, 58));
                            break;
                        case REGISTRATION_INPROGRESS:
                            phone_number.setTextColor(Color.BLUE);
                            break;
                    }

                }
            }
        };

        // register SIP BroadCast Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);

        // Registered only on the connected branch, which is why onDestroy checks the field for
        // null before unregistering.
        registerReceiver(mSipBroadCastRecv, intentFilter);

            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {

                // A "con" extra only pre-fills the number; otherwise "call_to" is filled in and
                // the make_call button is clicked programmatically to dial at once.
                if (extras.getString("con") != null){
                    phone_number.setText(extras.getString("con"));
                    }else{
                    phone_number.setText(extras.getString("call_to"));
                    Button make_call=this.findViewById(R.id.make_call);
                    make_call.performClick();
                }
            }
        }

    }

    /**
     * Does nothing unless the engine is running and not yet registered, so repeated calls from
     * onResume and click_call_button do not re-register.
     */
    public void sip_reg() {

        if(mEngine.isStarted() && !mSipService.isRegistered()) {
            mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, username);
            mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, String.format("sip:%s@%s", username, SIP_DOMAIN));
            mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, password);

            mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, SIP_SERVER_HOST);
            mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, SIP_SERVER_PORT);
            mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM, SIP_DOMAIN);
            mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
            // Limits the media codec set to the single PCMA codec id.
            mConfigurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS, tdav_codec_id_t.tdav_codec_id_pcma.swigValue());
            // Committed before register so the SIP stack sees the new identity and proxy values.
            mConfigurationService.commit();
            mSipService.register(Dialpad.this);
        }
    }

    public void check_balance(){


        DomainUrl=System.getProperty("yourcall.balance.url", "http://voip.example/api/balance.php");
        // Credentials are URL-encoded so characters such as '&' or '=' in them cannot split the
        // query string.
        ServerUrl= DomainUrl +"?username="+ Uri.encode(username) +"&password="+Uri.encode(password);

        DownloadWebpageTask task = new DownloadWebpageTask();
        task.execute(ServerUrl);
    }



    /**
     * Returns at most 5000 characters of the response body; the response code is only logged, and
     * a connection or read failure surfaces as IOException.
     */
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        // Only read the first 5000 characters of the retrieved
        // web page content.
        int len = 5000;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A stalled read fails after 10 seconds and a connection attempt after 15, which the
            // task turns into an empty result.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            Log.d(DEBUG_TAG, "The response is: " + response);
            is = conn.getInputStream();
            // Convert the InputStream into a string
            String contentAsString = readIt(is, len);
            return contentAsString;
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Makes a single read call, so it returns whatever the first read delivers, up to len
     * characters, not necessarily the whole body; a read of -1 or 0 yields "".
     */
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        int count = reader.read(buffer);
        // Only keep the characters actually read
        return count > 0 ? new String(buffer, 0, count) : "";
    }

    /**
     * Runs the download off the UI thread and delivers its string to updateBalance on the UI
     * thread.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0]);
            } catch (IOException e) {
                // Any network error becomes an empty string, which updateBalance treats as no
                // update.
                return "";
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            updateBalance(result);
        }
    }


    /**
     * Stores the raw response text as the user's balance in the database and shows it; an empty
     * result leaves both the stored and the shown balance unchanged.
     */
    public void updateBalance(String result) {

        if(result.equals("")){
          return;
        }
        else {
            mydb.update_balance(result,username);
            balance.setText(result);
        }
    }

    private void numpadOnClickListener() {
        View.OnClickListener listener = new View.OnClickListener() {

            public void onClick(View v) {
                Button b = (Button) v;
                if (stateError) {
                    // If current state is Error, replace the error message
                    phone_number.setText(b.getText());
                    stateError = false;
                } else {
                        phone_number.append(b.getText());
                }
                // Records that the last press was a digit key.
                lastNumeric = true;
            }

        };

        for (int id : numpad) {
            findViewById(id).setOnClickListener(listener);
        }

    }

    /**
     * Sends a delete key press to the field, removing the character before the cursor just as the
     * soft keyboard would.
     */
    public void backspace(View v){
        phone_number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starting is attempted only when the engine is stopped; sip_reg then registers only if
        // the start succeeded.
        if(!mEngine.isStarted()) {
            if(mEngine.start()) {
            }
        }
      sip_reg();
    }

    @Override
    protected void onDestroy() {
        if (mSipBroadCastRecv != null) {
            unregisterReceiver(mSipBroadCastRecv);
        }
        super.onDestroy();
    }

    /**
     * Left empty, so the back key does nothing and this screen is not closed by it.
     */
    public void onBackPressed() {}

    // Checks whether the number starts with a known country code
  public int check_int_number(String num){

        int status = 0,int_number=0;

        String [] country;

        country = getResources().getStringArray(R.array.CountryCodes);

        for (int i = 0; i < country.length; i++) {
            String[] row = country[i].split(",");
            // Trimming lets entries written with spaces around the comma still match.
            if(num.startsWith(row[0].trim())){
                int_number = 1;
            }
        }

        if( int_number == 1 ){
            status=1;
        }else{status = 0; }
       return status;
    }


    public void click_dl_call_log(View view){
        view.startAnimation(buttonClick);
        // start history panel
        Intent i = new Intent(Dialpad.this, Call_Log.class);
        startActivity(i);
    }

    public void click_dl_setting(View view){
        view.startAnimation(buttonClick);
        // start setting panel
        Intent i = new Intent(Dialpad.this, Setting.class);
        startActivity(i);
    }

    public void click_dl_logout(View view){
        // Deleting the stored user row means the next screen that reads user info finds no
        // logged-in account.
        view.startAnimation(buttonClick);
        // logout
        mydb.drop_user_info();
        Intent i = new Intent(Dialpad.this, MainActivity.class);
        startActivity(i);

    }


    public void click_call_button(View view){

    if (!isNetworkConnected()) {
        showAlertDialog(Dialpad.this,"No Internet Connection","You don't have internet connection.",false);

    }else{
        // Registration is attempted first so a call placed right after reconnecting can use a
        // freshly registered stack.
        sip_reg();
        if (!username.equals("") && username != null && !password.equals("") && password != null) {
        // Checks run in order and stop at the first failure: non-empty, digits only, at least 11
        // digits, a known country prefix, a non-zero balance, a loaded balance, and at least 0.05
        // after the currency sign.
        if (TextUtils.isEmpty(phone_number.getText())) {
            Toast.makeText(this, "Please enter number to call!", Toast.LENGTH_SHORT).show();
          } else if (!TextUtils.isDigitsOnly(phone_number.getText())) {
            Toast.makeText(this, "Check phone number!", Toast.LENGTH_SHORT).show();
        } else if (phone_number.getText().length() < 11) {
            Toast.makeText(this, "Phone number not correct!", Toast.LENGTH_SHORT).show();
        } else if (check_int_number(phone_number.getText().toString())==0) {
            Toast.makeText(this, "Phone number not correct! Use international formate.", Toast.LENGTH_SHORT).show();
        } else if (balance.getText().toString().trim().equals("$0.00") || balance.getText().toString().trim().equals("€0.00")) {
            check_balance();
            Toast.makeText(this, "Sorry you don't have enought balance to make a call!", Toast.LENGTH_SHORT).show();
        }else if (balance.getText().toString().trim().equals("") || balance.getText().toString().trim().equals("")) {
            check_balance();
            Toast.makeText(this, "Please wait to load your balance!", Toast.LENGTH_SHORT).show();
        }else if (Double.parseDouble(balance.getText().toString().trim().substring(1)) < 0.05) {
            check_balance();
            Toast.makeText(this, "Sorry you don't have enought balance to make a call!", Toast.LENGTH_SHORT).show();
        }
        else {
            text = findViewById(R.id.calling_status);
            view.startAnimation(buttonClick);
            // Stored in the field because makeVoiceCall passes sipAddress, not its own parameter,
            // to CallScreen.
            sipAddress=phone_number.getText().toString();

            if (!mEngine.isStarted()) {
                if (mEngine.start()) {
                }
            }
            makeVoiceCall(sipAddress);
        }
    }else {
            showAlertDialog(Dialpad.this,"Error!","Sorry your account not connected with call server. Please contact with admin!",false);
        }

    }
    }

    public void makeVoiceCall(String phoneNumber)
    {
        // The number becomes the user part of a URI at SIP_DOMAIN; makeValidSipUri returns null
        // when the result is not usable, and the call is then refused.
        String uri = NgnUriUtils.makeValidSipUri(String.format("sip:%s@%s", phoneNumber, SIP_DOMAIN));

        if (uri == null) {
            Toast.makeText(Dialpad.this, "Sorry number error!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The session is created on the shared SIP stack with audio only; its id is how CallScreen
        // finds it again.
        final NgnAVSession avSession = NgnAVSession.createOutgoingSession(
                mSipService.getSipStack(),
                NgnMediaType.Audio
        );


        // Only a successful makeCall opens CallScreen; on failure the session is not handed on and
        // the user stays on the dialpad.
        if(!avSession.makeCall(uri)){
            Toast.makeText(Dialpad.this, "Sorry call failed! Please try again.", Toast.LENGTH_SHORT).show();
        }else {
            Intent startScreen = new Intent();
            startScreen.setClass(this, CallScreen.class);
            
            startScreen.putExtra(EXTRAT_SIP_SESSION_ID, avSession.getId());
            startScreen.putExtra("CALLING_NUM", sipAddress);
            startActivity(startScreen);
        }
    }


    /**
     * Any active network counts, whether or not it actually reaches the internet.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any active network counts as connected
        if (cm.getActiveNetworkInfo() != null){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Non-cancellable, so the user must press Ok; if the network is still down the dialog is shown
     * again, otherwise the activity restarts with its original intent so onCreate runs the
     * connected path.
     */
    public void showRetryDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!isNetworkConnected()) {
                    showRetryDialog(Dialpad.this,"No Internet Connection","You don't have internet connection.",false);

                }else{
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }}
        });

        // Setting alert dialog icon
        alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // Showing Alert Message
        alertDialog.show();


    }

    /**
     * Same non-cancellable layout as showRetryDialog, but its button only dismisses the dialog and
     * triggers no retry.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting alert dialog icon
        alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();


    }
}
