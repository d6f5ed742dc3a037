/*
 * Builds xUtils RequestParams for the app's server calls, one public method per kind of request.
 * Most methods put their arguments as strings into a JSONObject and pass it to
 * genParamsByBaseInfo. That method adds a device and session block and a seconds timestamp, signs
 * them, and returns the encrypted body fields. Methods that upload files add the file parts to the
 * returned params afterwards, so those parts are not covered by the signature. genNameCardParams
 * and genQuannengParams skip this path and build plain params without user info or signature.
 */
package com.jalsalin.utils.http;

import android.content.ContentValues;

import com.lidroid.xutils.http.RequestParams;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.NetworkUtils;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.secure.CBC;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestParams {

    /**
     * Preference store bound to the application instance when this object is created; genUserInfo
     * reads the session from it, so a new session is picked up on the next request without
     * rebuilding this object.
     */
    private DataPreference sp = new DataPreference(DaqubaoApplication.getInstance());

    /**
     * Collects who is calling and from what device; a fresh object is built for every request, so
     * changes to the user id, session or app version show up at once. Numeric values are turned
     * into strings by concatenation with "" so the server gets the same type for every field.
     */
    private JSONObject genUserInfo() throws JSONException {
        JSONObject userInfo = new JSONObject();

        userInfo.put("uid", DaqubaoApplication.getInstance().getUserObject().getUserId());

        // Concatenating with "" means a null MAC address is sent as the text "null" rather than
        // leaving the key out.
        userInfo.put("device_id", ""
                + NetworkUtils.getMacAddress(DaqubaoApplication.getInstance()));

        userInfo.put("session", "" + sp.getUserSession());

        // Platform is fixed to "0" here; no caller can change it.
        userInfo.put("platform", "0");

        userInfo.put("phone_name", android.os.Build.MODEL);

        userInfo.put("sdk_version_int", "" + android.os.Build.VERSION.SDK_INT);

        userInfo.put("app_version_int",
                "" + DaqubaoApplication.getInstance().getVerCode());

        userInfo.put("phone_manufacturer", android.os.Build.MANUFACTURER);

        userInfo.put("phone_id_name", android.os.Build.DEVICE);

        userInfo.put("sdk_version_release", android.os.Build.VERSION.RELEASE);

        return userInfo;
    }

    /**
     * Shared tail of almost every builder: reqData must already hold all its fields, because it is
     * serialized both into the signature input and into req_data at this point. Later changes to
     * reqData would not reach the request. Any JSONException from genUserInfo propagates to the
     * caller.
     */
    private RequestParams genParamsByBaseInfo(JSONObject reqData)
            throws JSONException {
        RequestParams params = new RequestParams();
        JSONObject userInfo = genUserInfo();

        // Whole seconds since the epoch, taken by integer division of the millisecond clock; for
        // example 5999 ms gives "5". The same string is used in the signature and in the plain
        // timestamp field, so the two always match.
        String timeStr = "" + Calendar.getInstance().getTimeInMillis() / 1000;
        // signature: md5 over salt, timestamp, user info and request data
        String oriStr = "YOUR_AUTH_SALT" + timeStr + userInfo.toString()
                + reqData.toString();
        // Keeps characters 5 to 19 of the digest string, 15 in all, and upper-cases them; this
        // needs StringUtils.md5 to return at least 20 characters, or substring throws.
        String auth = StringUtils.md5(oriStr).substring(5, 20).toUpperCase();
        // req_data, userinfo and auth go through CBC.encrypt, while timestamp goes as plain text.
        params.addBodyParameter("req_data", CBC.encrypt(reqData.toString()));
        params.addBodyParameter("userinfo", CBC.encrypt(userInfo.toString()));
        params.addBodyParameter("timestamp", timeStr);
        params.addBodyParameter("auth", CBC.encrypt(auth));
        return params;
    }

    /**
     * loginType is sent as its decimal string under "type".
     */
    public RequestParams genLoginParams(String userName, String pwd, int loginType)
            throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("password", pwd);
        reqData.put("username", userName);
        reqData.put("type", "" + loginType);

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genGetVcodeParams(String userName, int type)
            throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("username", userName);
        reqData.put("type", "" + type);

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genRegisterParams(String username, String pwd,
                                           String vCode) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("password", pwd);
        reqData.put("user_captcha", vCode);
        reqData.put("username", username);

        return genParamsByBaseInfo(reqData);
    }

    /**
     * Copies every ContentValues entry into reqData as a string via getAsString, so the caller
     * decides which keys the server receives; an empty ContentValues sends an empty object.
     */
    public RequestParams genUpdateUinfoParams(ContentValues cv) throws JSONException {
        JSONObject reqData = new JSONObject();
        for (String key : cv.keySet()) {
            reqData.put(key, cv.getAsString(key));
        }

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genGetArticleChannelParams() throws JSONException {
        JSONObject reqData = new JSONObject();
        return genParamsByBaseInfo(reqData);
    }

    /**
     * lastId and loadType are sent as decimal strings, as most of the list requests below also do.
     */
    public RequestParams genGetArticleListParams(int channelId, int lastId,
                                                 int loadType, int type) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("type", "" + type);
        reqData.put("last_id", "" + lastId);
        reqData.put("load_type", "" + loadType);
        // channel_id is sent only when type is 0; for any other type the channelId argument is
        // ignored.
        if (type == 0) {
            reqData.put("channel_id", "" + channelId);
        }

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genGetArticleDetailParams(int id) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("article_id", "" + id);

        return genParamsByBaseInfo(reqData);
    }

    /**
     * Signs an empty reqData, then attaches the image at path as the "avatar" file part. The File
     * is only wrapped here; whether it exists is not checked before the request is built.
     */
    public RequestParams genUploadAvatarParams(String path)
            throws JSONException {
        JSONObject reqData = new JSONObject();

        RequestParams params = genParamsByBaseInfo(reqData);

        params.addBodyParameter("avatar", new File(path));
        return params;
    }

    public RequestParams genUploadQrCodeParams(String path)
            throws JSONException {
        JSONObject reqData = new JSONObject();

        RequestParams params = genParamsByBaseInfo(reqData);

        params.addBodyParameter("weixin_qrcode", new File(path));
        return params;
    }

    public RequestParams genOperateArticleParams(int id, int opType, int oid, int step)
            throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("article_id", "" + id);
        reqData.put("type", "" + opType);
        reqData.put("id", "" + oid);
        reqData.put("step", "" + step);

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genChangePasswdParams(String oldPw, String newPw)
            throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("old_password", oldPw);
        reqData.put("new_password", newPw);

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genCertifiedParams(String idCard) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("id_card", idCard);

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genResetPasswdParams(String newPw, String username, String vCode) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("username", username);
        reqData.put("user_captcha", vCode);
        reqData.put("new_password", newPw);

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genGetChannelInfoParams(int channelId, int type) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("channel_id", "" + channelId);
        reqData.put("type", "" + type);

        return genParamsByBaseInfo(reqData);
    }

    /**
     * Used for requests that need only the common user info, timestamp and auth fields.
     */
    public RequestParams genNoArgsParams() throws JSONException {
        JSONObject reqData = new JSONObject();

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genDailyQuestionParams(int loadType, int lastId) throws JSONException {
        JSONObject reqData = new JSONObject();

        reqData.put("last_id", "" + lastId);
        reqData.put("load_type", "" + loadType);

        return genParamsByBaseInfo(reqData);
    }

    /**
     * The feedback type is fixed to "0" in every request.
     */
    public RequestParams genFeedbackParams(String content, String email) throws JSONException {
        JSONObject reqData = new JSONObject();

        reqData.put("content", content);
        reqData.put("type", "0");
        // email is left out entirely when it is null or empty, so the server sees no email key
        // rather than an empty one.
        if(email != null && !email.equals("")){
            reqData.put("email", email);
        }

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genGetPushAskerListParams(int loadType, int lastId) throws JSONException {
        JSONObject reqData = new JSONObject();

        reqData.put("load_type", String.valueOf(loadType));
        reqData.put("last_id", String.valueOf(lastId));

        return genParamsByBaseInfo(reqData);
    }
    public RequestParams genGetPushSysMsgListParams(int loadType, int lastId) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("load_type", String.valueOf(loadType));
        reqData.put("last_id", String.valueOf(lastId));

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genReportParams(int id, String content) throws JSONException {
        JSONObject reqData = new JSONObject();
        // Concatenation turns a null content into the text "null" instead of dropping the key.
        reqData.put("z001_id", "" + id);
        reqData.put("report_content", "" + content);

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams postContactAskerParams(int id) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("z001_id", "" + id);

        return genParamsByBaseInfo(reqData);
    }

    /**
     * Same copy loop as genUpdateUinfoParams; only the keys in cv reach the server.
     */
    public RequestParams genUserCreateParams(ContentValues cv) throws JSONException {
        JSONObject reqData = new JSONObject();
        for (String key : cv.keySet()) {
            reqData.put(key, cv.getAsString(key));
        }
        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genGetNoteListParams(String cid, String loadType, String lastId) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("cid", cid);
        reqData.put("load_type", loadType);
        reqData.put("last_id", lastId);

        return genParamsByBaseInfo(reqData);
    }

    /**
     * Text fields go into the signed JSON. The optional image and audio files are attached after
     * signing, and only when their paths are non-empty.
     */
    public RequestParams genAddNoteParams(String cid, String content, String imgUrl1, String audioUrl, String audioText, String audioSecond) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("cid", cid);
        reqData.put("record_audio_text", audioText);
        reqData.put("record_audio_second", audioSecond);

        // record_content is omitted when content is null or empty.
        if(content != null && !content.equals("")){
            reqData.put("record_content", content);
        }
        RequestParams params = genParamsByBaseInfo(reqData);

        if(imgUrl1 != null && !imgUrl1.equals("")){
            params.addBodyParameter("record_img_url_1", new File(imgUrl1));
        }
        if(audioUrl != null && !audioUrl.equals("")){
            params.addBodyParameter("record_audio_url", new File(audioUrl));
        }
        return params;
    }

    /**
     * Like genAddNoteParams, plus the note id and the ids of media to delete. A file path of "0"
     * is treated like an empty one and attaches nothing.
     */
    public RequestParams genUpdateNoteParams(String id, String cid, String content, String imgUrl1, String audioUrl, String audioText, String audioSecond, String deleteImgId, String deleteAudioId) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("id", id);
        reqData.put("cid", cid);
        reqData.put("record_audio_text", audioText);
        reqData.put("record_audio_second", audioSecond);
        reqData.put("delete_img_id_1", deleteImgId);
        reqData.put("delete_audio_id", deleteAudioId);

        if(content != null && !content.equals("")){
            reqData.put("record_content", content);
        }
        RequestParams params = genParamsByBaseInfo(reqData);

        // For example imgUrl1 = "0" skips record_img_url_1, while "/sdcard/a.jpg" attaches that
        // file.
        if(imgUrl1 != null && !imgUrl1.equals("") && !imgUrl1.equals("0")){
            params.addBodyParameter("record_img_url_1", new File(imgUrl1));
        }
        if(audioUrl != null && !audioUrl.equals("") && !audioUrl.equals("0")){
            params.addBodyParameter("record_audio_url", new File(audioUrl));
        }
        return params;
    }

    public RequestParams genDeleteNoteParams(String id) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("id", "" + id);

        return genParamsByBaseInfo(reqData);
    }

    /**
     * Sends the contacts as a JSON array under "list", one object per ContactsData in list order.
     * An empty list sends an empty array.
     */
    public RequestParams genBatchSyncContacts(ArrayList<ContactsData> dataList) throws JSONException {
        JSONObject reqData = new JSONObject();
        JSONArray array = new JSONArray();
        ContactsData contact;
        JSONObject item;
        for(int i=0; i<dataList.size(); ++i){
            contact = dataList.get(i);
            item = new JSONObject();
            // cid, name and gender are concatenated directly, so a null value becomes the text
            // "null". Every field below first maps null to an empty string.
            item.put("cid", "" + contact.getCid());
            item.put("customer_name", "" + contact.getName());
            item.put("customer_gender", "" + contact.getGender());
            item.put("customer_phone_1", contact.getPhone1() == null ? ""  : "" + contact.getPhone1());
            item.put("customer_phone_2", contact.getPhone2() == null ? ""  : "" + contact.getPhone2());
            item.put("customer_phone_3", contact.getPhone3() == null ? ""  : "" + contact.getPhone3());
            item.put("customer_phone_4", contact.getPhone4() == null ? ""  : "" + contact.getPhone4());
            item.put("customer_phone_5", contact.getPhone5() == null ? ""  : "" + contact.getPhone5());
            item.put("customer_email", contact.getEmail() == null ? ""  : "" + contact.getEmail());
            item.put("customer_company_address", contact.getCompanyAddr() == null ? ""  : "" + contact.getCompanyAddr());
            item.put("customer_home_address", contact.getHomeAddr() == null ? ""  : "" + contact.getHomeAddr());
            item.put("customer_position", contact.getPositon() == null ? ""  : "" + contact.getPositon());
            item.put("customer_company", contact.getCompany() == null ? ""  : "" + contact.getCompany());
            item.put("customer_remark", contact.getRemark() == null ? ""  : "" + contact.getRemark());
            item.put("last_note", contact.getLastNote() == null ? ""  : "" + contact.getLastNote());
            array.put(item);
        }
        reqData.put("list", array);

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genCustomerGetListParams(int updateTime) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("update_time", "" + updateTime);

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genPolicyGetListParams(int cid) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("cid", "" + cid);

        return genParamsByBaseInfo(reqData);
    }

    /**
     * Older form of the policy update taking three separate paths: cv fields are signed, and each
     * non-empty path is attached as a file part named policy_attachment1 to 3.
     */
    public RequestParams genPolicyUpdateParams(ContentValues cv, String img1Path, String img2Path, String img3Path) throws JSONException {
        JSONObject reqData = new JSONObject();
        for (String key : cv.keySet()) {
            reqData.put(key, cv.getAsString(key));
        }
        RequestParams params = genParamsByBaseInfo(reqData);
        if(img1Path != null && !img1Path.equals("")){
            params.addBodyParameter("policy_attachment1", new File(img1Path));
        }
        if(img2Path != null && !img2Path.equals("")){
            params.addBodyParameter("policy_attachment2", new File(img2Path));
        }
        if(img3Path != null && !img3Path.equals("")){
            params.addBodyParameter("policy_attachment3", new File(img3Path));
        }
        return params;
    }

    /**
     * Each of the first three images goes one of two ways depending on its value. A null value or
     * one starting with "http" is written into the signed JSON as policy_attachment{n}_url. Any
     * other value is treated as a local path and attached after signing as a file part with the
     * same name. Entries after the third are ignored.
     */
    public RequestParams genPolicyCreateParams(ContentValues cv, ArrayList<String> images) throws JSONException {
        JSONObject reqData = new JSONObject();
        for (String key : cv.keySet()) {
            reqData.put(key, cv.getAsString(key));
        }
        // With Android's org.json, putting a null value removes the key, so a null image leaves
        // policy_attachment1_url out of reqData.
        if(images.size() > 0){
            String image1 = images.get(0);
            if(image1 == null || image1.startsWith("http")){
                reqData.put("policy_attachment1_url", image1);
                LogUtils.i("policy_attachment1_url", "==url: " + image1);
            }
        }
        if(images.size() > 1){
            String image2 = images.get(1);
            if(image2 == null || image2.startsWith("http")){
                reqData.put("policy_attachment2_url", image2);
                LogUtils.i("policy_attachment2_url", "==url: " + image2);
            }
        }
        if(images.size() > 2){
            String image3 = images.get(2);
            if(image3 == null || image3.startsWith("http")){
                reqData.put("policy_attachment3_url", image3);
                LogUtils.i("policy_attachment3_url", "==url: " + image3);
            }
        }

        // The second pass repeats the index checks on the same list with the opposite test, so
        // each non-null image ends up either in the JSON or as a file, never in both.
        RequestParams params = genParamsByBaseInfo(reqData);
        if(images.size() > 0){
            String image1 = images.get(0);
            if(image1 != null && ! image1.startsWith("http")){
                params.addBodyParameter("policy_attachment1_url", new File(image1));
                LogUtils.i("policy_attachment1_url", "==file: " + image1);
            }
        }
        if(images.size() > 1){
            String image2 = images.get(1);
            if(image2 != null && ! image2.startsWith("http")){
                params.addBodyParameter("policy_attachment2_url", new File(image2));
                LogUtils.i("policy_attachment2_url", "==file: " + image2);
            }
        }
        if(images.size() > 2){
            String image3 = images.get(2);
            if(image3 != null && ! image3.startsWith("http")){
                params.addBodyParameter("policy_attachment3_url", new File(image3));
                LogUtils.i("policy_attachment3_url", "==file: " + image3);
            }
        }
        return params;
    }

    /**
     * Same split as genPolicyCreateParams, but each image kept as a URL also sends its id from
     * imageIds at the same index. imageIds needs at least as many entries as images, because it is
     * read for every present index.
     */
    public RequestParams genPolicyUpdateParams(ContentValues cv, ArrayList<String> images, ArrayList<Integer> imageIds) throws JSONException {
        JSONObject reqData = new JSONObject();
        for (String key : cv.keySet()) {
            reqData.put(key, cv.getAsString(key));
        }
        if(images.size() > 0){
            String image1 = images.get(0);
            // The id is read and unboxed before the URL test, so a null entry in imageIds throws
            // even when the image is a local file.
            int id = imageIds.get(0);
            if(image1 == null || image1.startsWith("http")){
                reqData.put("policy_attachment1_url", image1);
                reqData.put("policy_attachment1_id", "" + id);
                LogUtils.i("policy_attachment1_url", "==url: " + image1);
            }
        }
        if(images.size() > 1){
            String image2 = images.get(1);
            int id = imageIds.get(1);
            if(image2 == null || image2.startsWith("http")){
                reqData.put("policy_attachment2_url", image2);
                reqData.put("policy_attachment2_id", "" + id);
                LogUtils.i("policy_attachment2_url", "==url: " + image2);
            }
        }
        if(images.size() > 2){
            String image3 = images.get(2);
            int id = imageIds.get(2);
            if(image3 == null || image3.startsWith("http")){
                reqData.put("policy_attachment3_url", image3);
                reqData.put("policy_attachment3_id", "" + id);
                LogUtils.i("policy_attachment3_url", "==url: " + image3);
            }
        }

        RequestParams params = genParamsByBaseInfo(reqData);
        if(images.size() > 0){
            String image1 = images.get(0);
            if(image1 != null && ! image1.startsWith("http")){
                params.addBodyParameter("policy_attachment1_url", new File(image1));
                LogUtils.i("policy_attachment1_url", "==file: " + image1);
            }
        }
        if(images.size() > 1){
            String image2 = images.get(1);
            if(image2 != null && ! image2.startsWith("http")){
                params.addBodyParameter("policy_attachment2_url", new File(image2));
                LogUtils.i("policy_attachment2_url", "==file: " + image2);
            }
        }
        if(images.size() > 2){
            String image3 = images.get(2);
            if(image3 != null && ! image3.startsWith("http")){
                params.addBodyParameter("policy_attachment3_url", new File(image3));
                LogUtils.i("policy_attachment3_url", "==file: " + image3);
            }
        }
        return params;
    }

    /**
     * Builds a request outside the signed scheme: the image file is read into memory and sent
     * Base64-encoded as the "image" text field, together with fixed lang, key and dtype fields.
     */
    public RequestParams genNameCardParams(String imgPath) throws JSONException {
        RequestParams params = new RequestParams();

        File file = new File(imgPath);
        byte[] buffer = null;

        InputStream in;
        try {
            in = new FileInputStream(file);
            // The buffer size is taken from available() and filled by a single read call.
            int size = in.available();
            buffer = new byte[size];
            in.read(buffer);
            in.close();
            String reqData = com.jalsalin.utils.secure.Base64.encode(buffer);
            // Integer division gives whole kilobytes of the encoded text for the log; for example
            // 3000 characters log as 2k.
            int kb = reqData.length() / 1024;
            LogUtils.i("====len===", "" + reqData.length() + " " + kb + "k");
            params.addBodyParameter("image", reqData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These three fields are added whether or not the image was read.
        params.addBodyParameter("lang", "chns");
        params.addBodyParameter("key", "YOUR_API_KEY");
        params.addBodyParameter("dtype", "json");

        return params;
    }

    /**
     * Wraps the file at imgPath as a single "Upload" part, with no user info, timestamp or auth.
     */
    public RequestParams genQuannengParams(String imgPath) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("Upload", new File(imgPath));
        return params;
    }

    public RequestParams genUserDeleteParams(int cid) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("cid", "" + cid);

        return genParamsByBaseInfo(reqData);
    }

    public RequestParams genPolicyDeleteParams(int id) throws JSONException {
        JSONObject reqData = new JSONObject();
        reqData.put("cupid", "" + id);

        return genParamsByBaseInfo(reqData);
    }

    /**
     * Both certificate images are attached as file parts after signing an empty reqData, so the
     * signature covers only the user info and timestamp.
     */
    public RequestParams genCertificateUploadParams(String idCard, String nameCard) throws JSONException {
        JSONObject reqData = new JSONObject();

        RequestParams params = genParamsByBaseInfo(reqData);
        params.addBodyParameter("idcard_file", new File(idCard));
        params.addBodyParameter("workcard_file", new File(nameCard));

        return params;
    }
}
