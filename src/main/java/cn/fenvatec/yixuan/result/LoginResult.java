/*
 * Login response. The getters return the uid, the token and the first bound machine's mid, name
 * and address, and return an empty string whenever the payload or machine list is missing.
 * getUserAuthInfo converts the login payload to UserAuthInfo by a Gson round trip.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class LoginResult extends YLResult {
    private Login data = null;

    public String getUid() {
        return data == null ? "" : data.getUid();
    }

    public String getToken() {
        return data == null ? "" : data.getToken();
    }

    public String getFirstMacMid() {
        // Only the machine at index 0 is read; a missing payload or an empty machine list gives an
        // empty string.
        return data == null ? "" : (data.getFirstMachine() == null
                ? "" : data.getFirstMachine().getMid());
    }

    public String getFirstMacName() {
        return data == null ? "" : (data.getFirstMachine() == null
                ? "" : data.getFirstMachine().getName());
    }

    public String getFirstMacAddress() {
        return data == null ? "" : (data.getFirstMachine() == null
                ? "" : data.getFirstMachine().getMacAddress());
    }

    /**
     * Serialises the Login object to JSON and parses that JSON as UserAuthInfo, so fields with
     * matching JSON names carry over. A missing payload parses "{}", and a syntax failure returns
     * null.
     */
    public UserInfoResult.UserAuthInfo getUserAuthInfo() {
        UserInfoResult.UserAuthInfo auth = null;
        try {
            Gson gson = new Gson();
            String json = data == null ? "{}" : gson.toJson(data);
            auth = gson.fromJson(json, UserInfoResult.UserAuthInfo.class);
        } catch (JsonSyntaxException ignored) {
        }
        return auth;
    }

    public static class Login {
        private String uid;
        private String token;
        private List<Mac> machine;

        public String getUid() {
            return uid;
        }

        public String getToken() {
            return token;
        }

        public Mac getFirstMachine() {
            // Null when the machine list is null or empty.
            return (machine != null && machine.size() > 0) ? machine.get(0) : null;
        }
    }

    public static class Mac {
        private String mid = "";
        private String name = "";
        private String mac_address = "";

        public String getMid() {
            return mid;
        }

        public String getName() {
            return name;
        }

        public String getMacAddress() {
            return mac_address;
        }
    }
}
