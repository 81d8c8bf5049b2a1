package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

/**
 * Upload Brush Data Result
 * 上传牙刷数据
 */
public class UploadBrushDataResult extends YLResult
{
}
