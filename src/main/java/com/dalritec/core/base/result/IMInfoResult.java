package com.dalritec.core.base.result;

import cn.fenvatec.common.result.YLResult;

/**
 * The IM account of the signed-in user: its id, name and the token that connects it.
 */
public class IMInfoResult extends YLResult {
    private IMInfo data;

    public IMInfo getIMInfo() {
        return data;
    }

    public static class IMInfo {
        private String user_id;
        private String name;
        private String token;

        public String getUserId() {
            return user_id;
        }

        public String getName() {
            return name;
        }

        public String getToken() {
            return token;
        }
    }
}
