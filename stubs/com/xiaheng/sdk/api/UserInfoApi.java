/* Part of the social login stand-in: the signed-in account's profile, in each provider's field names. */
package com.xiaheng.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoApi {
    public interface Callback {
        void onComplete(JSONObject data);

        void onError(String msg);
    }

    public static void getWXUserInfo(String openid, String accessToken, Callback callback) {
        answer("weixinLogin", openid, accessToken, callback, "nickname", "headimgurl", "sex", 0);
    }

    public static void getQQUserInfo(String appid, String openid, String accessToken, Callback callback) {
        answer("qqLogin", openid, accessToken, callback, "nickname", "figureurl_qq_2", "gender", "");
    }

    public static void getWBUserInfo(String openid, String accessToken, Callback callback) {
        answer("weiboLogin", openid, accessToken, callback, "screen_name", "avatar_large", "gender", "n");
    }

    /**
     * Answers at once from the account kept on this device, not from the provider's server, and
     * the gender field always gets the fixed value given here.
     */
    private static void answer(String type, String openid, String token, Callback callback,
                               String nameField, String avatarField, String genderField, Object unknownGender) {
        XviewSocialApi api = XviewSocialApi.instance();
        String[] account = api == null ? null : api.account(type, openid, token);
        if (account == null) {
            callback.onError("access_token 无效");
            return;
        }
        try {
            callback.onComplete(new JSONObject().put("openid", openid).put(nameField, account[0])
                    .put(avatarField, account[1]).put(genderField, unknownGender));
        } catch (JSONException e) {
            callback.onError(e.getMessage());
        }
    }
}
