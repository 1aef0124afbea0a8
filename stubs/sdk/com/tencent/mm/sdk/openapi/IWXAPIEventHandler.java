// Stand-in for the WeChat SDK's IWXAPIEventHandler (the SDK is not here): WeChat's answers reach it.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}
