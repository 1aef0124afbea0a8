/*
 * Pays for the order whose id arrives as the "did" extra, through WeChat or Alipay. A button asks
 * the server for payment data on a background AccessNetwork thread. updateListHandler then either
 * builds a WeChat PayReq (tag 291) or starts Alipay's PayTask on another thread (tag 292), whose
 * result comes back as tag 293. The WeChat outcome arrives as a broadcast to MyReceiver,
 * registered in onCreate and unregistered in onDestroy. On success both paths return RESULT_OK
 * with the order id in the "uid" extra and finish.
 */
package com.app.nycz.Activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.app.nycz.Comment.Comment;
import com.app.nycz.R;
import com.app.nycz.Util.HttpUtils;
import com.app.nycz.Util.PayResult;
import com.app.nycz.Util.WXResultService;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SumbitOrderActivity extends Activity {

    private ImageButton backBtn;

    private ImageButton weichatBtn;

    private ImageButton alipayBtn;

    /**
     * Held so onDestroy can unregister the same instance, then set to null so it is unregistered
     * only once.
     */
    private MyReceiver receiver = null;

    /**
     * Order id sent as "did" with each payment request; 0 when the starting intent has no such
     * extra.
     */
    private int did = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sumbit);
        did = getIntent().getIntExtra("did",0);
        Log.e("My",String.valueOf(did));
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        receiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wehcat_payresult_action.BROADCAST");
        // From Android 13 the flag form is used; RECEIVER_NOT_EXPORTED lets only broadcasts from
        // this app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver,intentFilter);
        }

        weichatBtn = (ImageButton) findViewById(R.id.pay_weichat);
        weichatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatPay();
            }
        });

        alipayBtn = (ImageButton) findViewById(R.id.pay_alipay);
        alipayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aliPay();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }


    /******************
     *** 微信支付
     *******************/
    public void wechatPay(){

        // The token is added only when set; the server reply is routed to the 291 branch.
        Map<String,String> params = new HashMap<String,String>();
        if (Comment.token != null)
            params.put("token",Comment.token);
        params.put("did",String.valueOf(did));
        new Thread(new AccessNetwork(Comment.payWechat_URL,params,"post",updateListHandler,291)).start();
    }

    /******************
     *** 支付宝支付
     *******************/
    public void aliPay(){

        Map<String,String> params = new HashMap<String,String>();
        if (Comment.token != null)
            params.put("token",Comment.token);
        params.put("did",String.valueOf(did));
        new Thread(new AccessNetwork(Comment.alipay_URL,params,"post",updateListHandler,292)).start();
    }
    /**
     * Runs PayTask.pay off the main thread and hands its result string to the handler as tag 293,
     * where PayResult reads the status.
     */
    public void startAlipay(String orderInfo) {
        final String fOrderInfo = orderInfo;
        Thread payThread = new Thread(new Runnable() {
            public void run() {
                PayTask alipay = new PayTask(SumbitOrderActivity.this);
                String result = alipay.pay(fOrderInfo);

                Message msg = new Message();
                msg.what = 293;
                msg.obj = result;
                updateListHandler.sendMessage(msg);
            }
        });
        payThread.start();
    }

    Handler updateListHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String JSONString = msg.obj.toString();
            Log.e("My===",msg.obj.toString());
            // All seven fields must be present; a missing one throws before any request reaches
            // WeChat and shows pay_failed.
            if (msg.what == 291) {
                try {
                    JSONObject response = new JSONObject(JSONString);
                    String appId = response.getString("appId");
                    String partnerId = response.getString("partnerId");
                    String timeStamp = response.getString("timeStamp");
                    String nonceStr = response.getString("nonceStr");
                    String pkg = response.getString("package");
                    String sign = response.getString("sign");
                    String prepayId = response.getString("prepayId");
                    PayReq req = new PayReq();
                    req.appId			= appId;
                    req.partnerId		= partnerId;
                    req.prepayId		= prepayId;
                    req.nonceStr		= nonceStr;
                    req.timeStamp		= timeStamp;
                    req.packageValue	= pkg;
                    req.sign			= sign;
                    // The WeChat API object is created with the appId returned by the server, not
                    // a fixed one.
                    IWXAPI api = WXAPIFactory.createWXAPI(SumbitOrderActivity.this, appId);
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    api.sendReq(req);
                }catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SumbitOrderActivity.this,R.string.pay_failed,Toast.LENGTH_SHORT).show();
                }
            }else if (msg.what == 292) {
                try {
                    JSONObject response = new JSONObject(JSONString);
                    // The "url" field holds the order string, which is passed unchanged to
                    // startAlipay.
                    String orderString = response.getString("url");
                    startAlipay(orderString);
                }catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SumbitOrderActivity.this,R.string.pay_failed,Toast.LENGTH_SHORT).show();
                }
            }else if (msg.what == 293) {

                    PayResult payResult = new PayResult(JSONString);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only status "9000" counts as success here; every other status shows
                    // pay_failed and keeps the screen open for another try.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(SumbitOrderActivity.this,R.string.pay_success,Toast.LENGTH_SHORT).show();
                        Intent intent = getIntent();
                        intent.putExtra("uid",did);
                        setResult(Activity.RESULT_OK,intent);
                        finish();
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(SumbitOrderActivity.this,R.string.pay_failed,Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SumbitOrderActivity.this,R.string.pay_failed,Toast.LENGTH_SHORT).show();
                        }
                    }
            }
        }
    };

    /**
     * Performs one HTTP call on its own thread and posts the reply string to h tagged with mywhat;
     * "post" in any letter case selects POST, and anything else selects GET.
     */
    class AccessNetwork implements Runnable {
        private String url;
        private Map<String,String> params;
        private String type;
        private Handler h;
        private int mywhat;
        public AccessNetwork(String url,Map<String,String> params,String type,Handler h,int mywhat){
            this.url = url;
            this.params = params;
            this.type = type;
            this.h = h;
            this.mywhat = mywhat;
        }
        @Override
        public void run() {
            Message m = new Message();
            m.what = mywhat;
            if (type.toLowerCase().equals("post")){
                m.obj =  HttpUtils.sendPost(url, params);
            }else{
                m.obj = HttpUtils.sendGet(url, params);
            }
            h.sendMessage(m);
        }
    }
    /**
     * Receives the WeChat result broadcast. errCode defaults to -3 when the extra is absent, so
     * only an explicit 0 counts as success, which sets RESULT_OK with the order id and finishes.
     */
    public class MyReceiver extends WXResultService {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context,intent);
            int errCode = intent.getIntExtra("errCode",-3);
            Log.e("My",String.valueOf(errCode));
            if(errCode == 0) {
                Toast.makeText(SumbitOrderActivity.this,R.string.pay_success,Toast.LENGTH_SHORT).show();
                Intent myintent = getIntent();
                myintent.putExtra("uid",did);
                SumbitOrderActivity.this.setResult(Activity.RESULT_OK,myintent);
                finish();
            }else {
                Toast.makeText(SumbitOrderActivity.this,R.string.pay_failed,Toast.LENGTH_SHORT).show();
            }
        }
    }
}
