/*
 * Declares the backend endpoints as Retrofit POST paths. Each one returns an ApiRequest typed with
 * the result class its answer is parsed into. The methods declare no parameters. Callers go
 * through BaseActivity.request, which passes this interface, the method name as a string and the
 * form-field map to ApiRequest.create. A renamed method therefore has to be renamed in those
 * strings as well.
 */
package cn.fenvatec.yixuan.api;

import cn.fenvatec.yixuan.result.AppVersionResult;
import cn.fenvatec.yixuan.result.BannerListResult;
import cn.fenvatec.yixuan.result.BindOCleanDeviceResult;
import cn.fenvatec.yixuan.result.BrushHeadInfoResult;
import cn.fenvatec.yixuan.result.ChangeSchemeResult;
import cn.fenvatec.yixuan.result.DeviceVersionResult;
import cn.fenvatec.yixuan.result.LoginResult;
import cn.fenvatec.yixuan.result.ResetBrushHeadResult;
import cn.fenvatec.yixuan.result.SMSCodeResult;
import cn.fenvatec.yixuan.result.SchemeDetailResult;
import cn.fenvatec.yixuan.result.SchemeListResult;
import cn.fenvatec.yixuan.result.UnbindOCleanDeviceResult;
import cn.fenvatec.yixuan.result.UploadBrushDataResult;
import cn.fenvatec.yixuan.result.UserInfoResult;
import cn.fenvatec.yixuan.result.UserRedTipResult;

import com.dalritec.core.base.result.IMInfoResult;

import retrofit2.http.POST;

import unnamed.ApiRequest;

/**
 * The app's backend. Each method is called by name with a map of form fields.
 */
public interface AppCBSApi {
    /**
     * Account endpoints: SMS code, login, user data, red-tip markers and IM info.
     */
    @POST("/api/sms/code")
    ApiRequest<SMSCodeResult> getSMSCode();

    @POST("/api/user/login")
    ApiRequest<LoginResult> login();

    @POST("/api/user/info")
    ApiRequest<UserInfoResult> getUserInfo();

    @POST("/api/user/redtip")
    ApiRequest<UserRedTipResult> getUserRedTip();

    @POST("/api/im/info")
    ApiRequest<IMInfoResult> getIMInfos();

    @POST("/api/app/version")
    ApiRequest<AppVersionResult> checkAppVersion();

    @POST("/api/banner/list")
    ApiRequest<BannerListResult> getBannerList();

    /**
     * Device endpoints: bind, unbind, firmware revision check and brushing data upload.
     */
    @POST("/api/device/bind")
    ApiRequest<BindOCleanDeviceResult> bindOCleanDevice();

    @POST("/api/device/unbind")
    ApiRequest<UnbindOCleanDeviceResult> unbindOCleanDevice();

    @POST("/api/device/revision")
    ApiRequest<DeviceVersionResult> checkOCleanRevision();

    @POST("/api/device/upload")
    ApiRequest<UploadBrushDataResult> uploadBrushData();

    /**
     * Brush-head state and its reset.
     */
    @POST("/api/head/info")
    ApiRequest<BrushHeadInfoResult> getBrushHeadInfo();

    @POST("/api/head/reset")
    ApiRequest<ResetBrushHeadResult> resetBrushHead();

    /**
     * Schemes: the list, one scheme's detail, and switching to another scheme.
     */
    @POST("/api/scheme/list")
    ApiRequest<SchemeListResult> getSchemeList();

    @POST("/api/scheme/detail")
    ApiRequest<SchemeDetailResult> getSchemeDetail();

    @POST("/api/scheme/change")
    ApiRequest<ChangeSchemeResult> changeScheme();
}
