package unnamed;

import cn.fenvatec.yixuan.result.DeviceVersionResult;

/**
 * The brush's firmware revision, read from the brush and checked on the server
 * (OCleanManager's firmware check).
 */
public interface RevisionCallback {
    void onStart();

    void onRevisionRead(String revision);

    void onRevisionRequest(ApiRequest<DeviceVersionResult> request);

    void onRevisionWaiting(ApiRequest<DeviceVersionResult> request);

    void onRevisionChecked(ApiRequest<DeviceVersionResult> request, DeviceVersionResult result);

    void onRevisionFailed(ApiRequest<DeviceVersionResult> request, Throwable t);

    void onRevisionNoNetwork(ApiRequest<DeviceVersionResult> request);
}
