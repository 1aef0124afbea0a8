// Stand-in for the Alipay SDK's PayTask (the SDK and Alipay are not here). It answers as Alipay
// answers a payment the user leaves unpaid: resultStatus 6001 (cancelled), never 9000.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
