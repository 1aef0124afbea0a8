// Stand-in for the WeChat SDK's PayReq (the SDK is not here): the prepay order handed to WeChat.
package com.tencent.mm.sdk.modelpay;

public class PayReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
