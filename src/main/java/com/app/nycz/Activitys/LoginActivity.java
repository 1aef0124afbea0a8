/*
 * Logs a user in by phone number and a code sent by text message. The send button posts the phone
 * number tagged 0x123; a successful answer starts a 60-second countdown driven by runnable. The
 * login button checks the inputs and posts phone and code tagged 0x223; on success the token goes
 * into Comment.token and the "TOKEN" preferences and the screen finishes with RESULT_OK, which
 * HomeActivity takes as a cue to reload. Requests run on worker threads and their answers come
 * back to h on the main thread.
 */
package com.app.nycz.Activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.app.nycz.Comment.Comment;
import com.app.nycz.R;
import com.app.nycz.Util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    private EditText userName_text;
    private EditText password_text;
    private Button sendMsg_btn;
    private ImageButton agree_btn;
    private Button login_btn;
    private ImageButton backBtn;
    private Button look_XY_btn;
    private Handler h = null;


    /**
     * Seconds left before another code can be asked for; runnable lowers it by one each second and
     * sets it back to 60 on reaching 0.
     */
    private int count=60;
    /**
     * Terms acceptance, toggled by agree_btn and true at start; login is refused while it is
     * false.
     */
    private boolean agree = true;

    Handler handler =new Handler();
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            // Each run lowers count and reschedules itself one second later until count hits 0.
            // After a successful send the label shows 60s, then 59s a second later, and so on; at
            // 0 the label and clickability are restored and count is 60 again.
            try {
                count--;
                if(count==0){
                    count=60;
                    sendMsg_btn.setText("获取验证码");
                    sendMsg_btn.setClickable(true);
                    handler.removeCallbacks(runnable);
                }else{
                    sendMsg_btn.setClickable(false);
                    //每隔一秒，自己调用自己
                    handler.postDelayed(runnable, 1000);
                    sendMsg_btn.setText("（"+count+"s）重发");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userName_text = (EditText) findViewById(R.id.username_text);
        password_text = (EditText) findViewById(R.id.password_text);
        sendMsg_btn = (Button) findViewById(R.id.send_msg_btn);
        agree_btn = (ImageButton) findViewById(R.id.agree_btn);
        look_XY_btn = (Button) findViewById(R.id.xy_btn);
        login_btn = (Button) findViewById(R.id.login_btn);
        backBtn = (ImageButton) findViewById(R.id.back_btn);

        // Built on the main thread, so answers from the worker threads are handled there and may
        // update views.
        h = new Handler(){
            public void handleMessage(Message msg) {
                String JSONString = msg.obj.toString();
                // the login response carries the token, so it is not logged
                if (msg.what != 0x223) {
                    Log.e("My", msg.obj.toString());
                }
                if (msg.what == 0x123){
                    try {
                        JSONObject response = new JSONObject(JSONString);
                        String status = response.getString("status");
                        if (status.equals("success")){
                            Toast.makeText(LoginActivity.this, R.string.phone_msg_success, Toast.LENGTH_SHORT).show();
                            sendMsg_btn.setText("（"+count+"s）重发");
                            // a second answer, from a quick second tap, must not start a second countdown
                            handler.removeCallbacks(runnable);
                            handler.postDelayed(runnable, 1000);
                        }else{
                            Toast.makeText(LoginActivity.this, R.string.phone_msg_fail, Toast.LENGTH_SHORT).show();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }else if (msg.what == 0x223){
                    try {
                        JSONObject loginObj = new JSONObject(JSONString);
                        String status = loginObj.getString("status");
                        // The token is read before status is checked, so an answer without a token
                        // field goes to the catch and shows the generic error even when it reports
                        // failure.
                        String token = loginObj.getString("token");
                        if (status.equals("success")) {
                            Comment.token = token;
                            // The token is kept in private preferences under "TOKEN"; commit
                            // writes it before the screen closes.
                            SharedPreferences preferences = getSharedPreferences("TOKEN", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("TOKEN", token);
                            editor.commit();
                            Intent intent = getIntent();
                            // Returns the caller's own intent with RESULT_OK.
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(LoginActivity.this, R.string.error_faile, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        sendMsg_btn.setOnClickListener(new sendMsgLister());

        login_btn.setOnClickListener(new loginLister());

        agree_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agree = !agree;
                if (agree){
                    agree_btn.setImageResource(R.mipmap.ic_select_yes);
                }else{
                    agree_btn.setImageResource(R.mipmap.ic_select_no);
                }
            }
        });

        look_XY_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(LoginActivity.this,AgreeActivity.class);
                startActivity(mainIntent);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns RESULT_CANCELED, so HomeActivity does not reload.
                Intent intent = getIntent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }
    /**
     * Sends only the trimmed phone number; sendMsgLister checks it with isMobileNO first.
     */
    public void sendMsg(){
        String phone = userName_text.getText().toString().trim();
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        new Thread(new AccessNetwork(Comment.send_msg_URL,params, h, 0x123)).start();
    }
    /**
     * The value sent as pwd is the trimmed second field, which loginLister requires to be exactly
     * 6 characters.
     */
    public void login(){
        String phone = userName_text.getText().toString().trim();
        String password = password_text.getText().toString().trim();
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("pwd", password);
        params.put("userOrigin", "2");
        new Thread(new AccessNetwork(Comment.login_URL, params, h, 0x223)).start();
    }

    /**
     * Checks run in order and only the first failing one shows a toast: empty phone, phone not
     * matching isMobileNO, code not 6 characters, terms not accepted.
     */
    class loginLister implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            closeKeyboard();
            if (userName_text.getText().toString().trim().length() == 0){
                Toast.makeText(LoginActivity.this, R.string.error_phone_msg, Toast.LENGTH_SHORT).show();
            }else if (!isMobileNO(userName_text.getText().toString().trim())){
                Toast.makeText(LoginActivity.this, R.string.error_phone_msg, Toast.LENGTH_SHORT).show();
            }else if(password_text.getText().toString().trim().length() != 6){
                Toast.makeText(LoginActivity.this, R.string.code_msg_fail, Toast.LENGTH_SHORT).show();
            }else if(agree == false){
                Toast.makeText(LoginActivity.this, R.string.warn_login_agree, Toast.LENGTH_SHORT).show();
            }else{
                login();
            }
        }
    }

    /**
     * Same phone checks as login, then asks for a code; the countdown starts only when the answer
     * reports success.
     */
    class sendMsgLister implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            closeKeyboard();
            if (userName_text.getText().toString().trim().length() == 0){
                Toast.makeText(LoginActivity.this,R.string.error_phone_msg,Toast.LENGTH_SHORT).show();
            }else if (!isMobileNO(userName_text.getText().toString().trim())) {
                Toast.makeText(LoginActivity.this,R.string.error_phone_msg,Toast.LENGTH_SHORT).show();
            }else{
                sendMsg();
            }
        }
    }
    /**
     * Focus is cleared first; the keyboard is then hidden through whichever view still holds
     * focus, and left alone when none does.
     */
    private void closeKeyboard(){
        //去掉焦点   输入法还会粘再用户上 再次点击这个输入框的时候才能过来
        userName_text.clearFocus();
        password_text.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        //关闭  去掉输入法和光标不会消失的情况
        View focused = LoginActivity.this.getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }
    /**
     * Needs the whole string to be 1, then 3, 5 or 8, then nine more digits, 11 digits in all: a
     * number starting 12 fails, and so does one with a twelfth digit, as matches checks the whole
     * string. Null or empty gives false.
     */
    public static boolean isMobileNO(String mobiles) {
        String telRegex = "[1][358]\\d{9}";
        if (TextUtils.isEmpty(mobiles)) return false;
        else return mobiles.matches(telRegex);
    }

    /**
     * Unlike the runner in HomeActivity this always sends POST, tagging the answer with mywhat for
     * h.
     */
    class AccessNetwork implements Runnable {
        private String url = null;
        private Map<String, String> params;
        private Handler h = null;
        private int mywhat = 0;
        public AccessNetwork(String url,
                             Map<String, String> params,Handler h,
                             int mywhat){
            this.url = url;
            this.params = params;
            this.h = h;
            this.mywhat = mywhat;
        }

        @Override
        public void run() {
            Message m = new Message();
            m.what = this.mywhat;
            m.obj = HttpUtils.sendPost(this.url, this.params);
            h.sendMessage(m);
        }
    }
}
