package cn.fenvatec.common.result;

/**
 * Common part of every server answer: code 0 is success, msg tells why otherwise. Subclasses add
 * their own data field.
 */
public class YLResult {
    private int code = -1;
    private String msg;

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * The payload of a JS bridge call that names a page type.
     */
    public static class JSBridgeData {
        public String type;
    }
}
