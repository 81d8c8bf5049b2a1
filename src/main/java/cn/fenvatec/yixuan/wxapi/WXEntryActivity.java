/*
 * Receives results from the WeChat SDK and sends share requests through one static IWXAPI.
 * Whichever of sendWxRequest, onCreate or onNewIntent runs first creates the api if it is still
 * null, so none of them relies on an earlier call to initApi. Each incoming intent goes to
 * handleIntent with this activity as handler, which leads to onReq or onResp. onResp may show a
 * toast for some error codes and then closes the activity.
 */
package cn.fenvatec.yixuan.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.YLYixuanApplication;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import unnamed.AppApi;

/**
 * 微信回调界面
 */

public class WXEntryActivity extends BaseActivity<AppApi> implements IWXAPIEventHandler
{
    private static IWXAPI api;

    public static void sendWxRequest(final SendMessageToWX.Req req)
    {
        // A null request is ignored and does not create the api.
        if (req != null)
        {
            if (api == null) initApi(YLYixuanApplication.getInstance());
            api.sendReq(req);
        }
    }

    public static void initApi(BaseApplication app)
    {
        // The same app ID string goes to createWXAPI and registerApp, and the application context
        // is used so the api does not hold this activity.
        api = WXAPIFactory.createWXAPI(app.getApplicationContext(), "WX_APP_ID_PLACEHOLDER", false);
        api.registerApp("WX_APP_ID_PLACEHOLDER");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (api == null) initApi(YLYixuanApplication.getInstance());
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent for any later reads.
        setIntent(intent);
        if (api == null) initApi(YLYixuanApplication.getInstance());
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq)
    {
    }

    @Override
    public void onResp(BaseResp baseResp)
    {
        // A mini-program launch is handled before the error code, so it never shows a toast.
        if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM)
        {
            // 微信小程序打开后退出
            finish();
            return;
        } else
        {
            // 0 means no message: only cancel, auth denied and unsupported set a string, while OK,
            // send failure and any unlisted code close without a toast.
            int tipString = 0;
            switch (baseResp.errCode)
            {
                case BaseResp.ErrCode.ERR_OK:
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    tipString = R.string.tip_wx_errcode_cancel;
                    break;
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    tipString = R.string.tip_wx_errcode_deny;
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    tipString = R.string.tip_wx_errcode_unsupported;
                    break;
            }
            if (tipString != 0)
            {
                Toast.makeText(this, tipString, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }
}
