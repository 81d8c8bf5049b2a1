package com.dalritec.core.base.result;

import cn.fenvatec.common.result.YLResult;

/**
 * Answer of an upload: the address the file is stored under.
 */
public class UploadFileResult extends YLResult {
    private String data;

    public String getUrl() {
        return data;
    }
}
