// Stand-in for the WeChat SDK's BaseResp (the SDK is not here): WeChat's answer, 0 when it went well.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

    public int errCode;
}
