/*
 * Static entry points for the app's server API. Almost every method creates a fresh
 * HttpRequestParams and asks it to build the RequestParams for that call. It then hands them, with
 * an HttpConstants URL and the caller's handler, to the inherited post, so the result reaches the
 * caller through the handler rather than as a return value. download skips the parameter builder
 * and uses the shared HttpUtils client directly. namecardRecognice builds its own upload request
 * to a separate host. Callers must handle the declared JSONException.
 */
package com.jalsalin.utils.http;

import android.content.ContentValues;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jalsalin.utils.db.ContactsData;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

public class APIClient extends BaseHttpClient {
    /**
     * Posts only what genNoArgsParams produces, with no per-call arguments; getCompanyList,
     * getNewestVersion, getChannelList, getNewestAdsense, getNewestActivityEntrance,
     * userUpdateScore, activityCheck and customerQualityTestingData follow the same shape with
     * other URLs.
     */
    public static void getUserInfo(BaseHttpResponseHandler asyncResponseHandler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post(HttpConstants.API_URL_ARTICLE_GET_UINFO, params, asyncResponseHandler);
    }

    /**
     * cid, lastId, loadType and type reach genGetArticleListParams unchanged and in this order;
     * getDailyQuestionInfo takes its loadType and lastId the other way round.
     */
    public static void getArticleList(int cid, int lastId, int loadType, int type,
                                      BaseHttpResponseHandler responseHandler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetArticleListParams(cid, lastId, loadType, type);
        post(HttpConstants.API_URL_ARTICLE_GET_LIST, params, responseHandler);
    }

    /**
     * Shares the cid and type arguments with getArticleList but posts to the channel-info URL
     * through genGetChannelInfoParams.
     */
    public static void getChannelUpdate(int cid, int type, BaseHttpResponseHandler responseHandler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetChannelInfoParams(cid, type);
        post(HttpConstants.API_URL_ARTICLE_GET_CHANNEL_INFO, params, responseHandler);
    }

    /**
     * passwd is passed to genLoginParams exactly as received; this method does not transform it.
     */
    public static void loginAction(String info, String passwd, int origin,
                                   BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genLoginParams(info, passwd, origin);
        post(HttpConstants.API_URL_LOGIN, params, handler);
    }

    public static void getVcode(String mt, int type, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetVcodeParams(mt, type);
        post(HttpConstants.API_URL_GET_VCODE, params, handler);
    }

    public static void register(String mt, String passwd, String vcode,
                                BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genRegisterParams(mt, passwd, vcode);
        post(HttpConstants.API_URL_REGISTER, params, handler);
    }

    public static void uploadProfile(ContentValues cv, BaseHttpResponseHandler httpCallback)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUpdateUinfoParams(cv);
        post(HttpConstants.API_URL_UPDATE_UINFO, params, httpCallback);
    }

    public static void getArticleDetail(int id, BaseHttpResponseHandler handler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetArticleDetailParams(id);
        post(HttpConstants.API_URL_ARTICLE_GET_DETAIL, params, handler);
    }

    /**
     * Takes a local file path, not file contents; genUploadAvatarParams builds the upload from it,
     * and uploadWxQrCode does the same through genUploadQrCodeParams.
     */
    public static void uploadAvatar(String path, BaseHttpResponseHandler handler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUploadAvatarParams(path);
        post(HttpConstants.API_URL_UPLOAD_AVATAR, params, handler);
    }

    public static void uploadWxQrCode(String path, BaseHttpResponseHandler handler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUploadQrCodeParams(path);
        post(HttpConstants.API_URL_UPLOAD_QRCODE, params, handler);
    }

    public static void getCompanyList(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post(HttpConstants.API_URL_ARTICLE_GET_COMPANY, params, handler);
    }

    public static void opArticle(int articleId, int operateType, int operateId, int step,
                                 BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genOperateArticleParams(articleId, operateType,
                operateId, step);
        post(HttpConstants.API_URL_ARTICLE_OPERATE, params, handler);
    }

    /**
     * Uses the client field inherited from BaseHttpClient and creates an HttpUtils only if none
     * exists yet. The two false flags turn off xUtils auto-resume and auto-rename, so path is used
     * as given and a partial earlier file is not resumed.
     */
    public static void download(String url, String path,
                                RequestCallBack<File> requestCallBack) {
        if (client == null) {
            client = new HttpUtils();
        }
        client.download(url, path, false, false, requestCallBack);
    }

    public static void getNewestVersion(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post(HttpConstants.API_URL_ARTICLE_GET_VERSION_INFO, params, handler);
    }

    /**
     * Receives loadType before lastId, the reverse of getArticleList's order, and forwards them to
     * genDailyQuestionParams in the order received here.
     */
    public static void getDailyQuestionInfo(int loadType, int lastId, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genDailyQuestionParams(loadType, lastId);
        post(HttpConstants.API_URL_ARTICLE_GET_DAILY_QUESTION, params, handler);
    }

    public static void postFeedback(String message, String contactInfo, BaseHttpResponseHandler handler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genFeedbackParams(message, contactInfo);
        post(HttpConstants.API_URL_FEEDBACK, params, handler);
    }

    public static void getChannelList(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post(HttpConstants.API_URL_ARTICLE_GET_CHANNEL_LIST, params, handler);
    }

    /**
     * The builder takes passwd first and then mt and captcha, so the arguments are reordered from
     * this method's mt, captcha, passwd signature; keep both orders in step when changing either
     * one.
     */
    public static void resetPasswd(String mt, String captcha, String passwd, BaseHttpResponseHandler handler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genResetPasswdParams(passwd, mt, captcha);
        post(HttpConstants.API_URL_RESET_PASSWD, params, handler);
    }

    /**
     * card_id is forwarded to genCertifiedParams as given; no format check happens here.
     */
    public static void certified(String card_id, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genCertifiedParams(card_id);
        post(HttpConstants.API_URL_CERTIFIED, params, handler);
    }

    /**
     * Takes the same loadtype and lastid pair as getPushSysMsgList; the two differ only in builder
     * and URL.
     */
    public static void getPushAskerList(int loadtype, int lastid, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetPushAskerListParams(loadtype, lastid);
        post(HttpConstants.API_URL_PUSH_MSG_ASKER_LIST, params, handler);
    }

    public static void getPushSysMsgList(int loadtype, int lastid, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetPushSysMsgListParams(loadtype, lastid);
        post(HttpConstants.API_URL_PUSH_MSG_SYS_LIST, params, handler);
    }

    public static void reportCustomer(int customer_msg_id, String content, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genReportParams(customer_msg_id, content);
        post(HttpConstants.API_URL_REPORT_ASKER, params, handler);
    }

    public static void getNewestAdsense(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post(HttpConstants.API_URL_GET_NEWEST_ADSENSE, params, handler);
    }

    /**
     * The builder method here is named postContactAskerParams rather than starting with gen, but
     * it still only returns RequestParams for customer_msg_id.
     */
    public static void postContactAsker(int customer_msg_id, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.postContactAskerParams(customer_msg_id);
        post(HttpConstants.API_URL_POST_CONTACT_ASKER, params, handler);
    }

    public static void getNewestActivityEntrance(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post(HttpConstants.API_URL_GET_NEWEST_ACTIVITY, params, handler);
    }

    /**
     * Takes an int update time, the same type DatabaseUtils.customerGetLastUpdateTime returns;
     * that method returns 0 when no local contact row exists.
     */
    public static void customerGetList(int updateTime, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genCustomerGetListParams(updateTime);
        post(HttpConstants.API_URL_CUSTOMER_GET_LIST, params, handler);
    }

    public static void userUpdateScore(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post(HttpConstants.API_URL_USER_UPDATE_SCORE, params, handler);
    }

    public static void policyGetList(int cid, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genPolicyGetListParams(cid);
        post(HttpConstants.API_URL_POLICY_GET_LIST, params, handler);
    }

    /**
     * customerUpdate below reuses genUserCreateParams, so create and update send the same
     * parameter shape and differ only in URL.
     */
    public static void customerCreate(ContentValues cv, BaseHttpResponseHandler httpCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUserCreateParams(cv);
        post(HttpConstants.API_URL_CUSTOMER_CREATE, params, httpCallback);
    }

    /**
     * cv is the only data argument, so anything that identifies the customer to update has to be
     * inside cv.
     */
    public static void customerUpdate(ContentValues cv, BaseHttpResponseHandler httpCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUserCreateParams(cv);
        post(HttpConstants.API_URL_CUSTOMER_UPDATE, params, httpCallback);
    }

    public static void customerDelete(int id, BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUserDeleteParams(id);
        post(HttpConstants.API_URL_CUSTOMER_DELETE, params, deleteCallback);
    }

    public static void activityCheck(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post(HttpConstants.API_URL_ACTIVITY_CHECK, params, handler);
    }

    public static void customerQualityTestingData(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post(HttpConstants.API_URL_CUSTOMER_QUALITY_TESTING_SET, params, handler);
    }

    /**
     * Unlike the other paged calls, cid, loadType and lastId arrive as Strings and are passed to
     * genGetNoteListParams without conversion.
     */
    public static void getNoteList(String cid, String loadType, String lastId, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetNoteListParams(cid, loadType, lastId);
        post(HttpConstants.API_URL_GET_NOTE_LIST, params, handler);
    }

    public static void addNote(String cid, String msg, String mediaId, String audio, String audioText, String audioSecond, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genAddNoteParams(cid, msg, mediaId, audio, audioText, audioSecond);
        post(HttpConstants.API_URL_ADD_NOTE, params, handler);
    }

    /**
     * Nine String arguments are forwarded in this exact order to genUpdateNoteParams; swapping two
     * adjacent Strings still compiles, so the order must match the builder's parameters.
     */
    public static void updateNote(String rid, String cid, String msg, String mediaId, String vid, String audio_text, String audio_size, String delete_mid, String delete_vid, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUpdateNoteParams(rid, cid, msg, mediaId, vid, audio_text, audio_size, delete_mid, delete_vid);
        post(HttpConstants.API_URL_UPDATE_NOTE, params, handler);
    }

    public static void deleteNote(String rid, BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genDeleteNoteParams(rid);
        post(HttpConstants.API_URL_DELETE_NOTE, params, deleteCallback);
    }

    /**
     * Sends the whole ArrayList to genBatchSyncContacts in one request, rather than one post per
     * contact.
     */
    public static void batchSyncContacts(ArrayList<ContactsData> dataList, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genBatchSyncContacts(dataList);
        post(HttpConstants.API_URL_BATCH_SYNC_CONTACTS, params, handler);
    }


    /**
     * cv carries the fields and paths a list of path strings, and genPolicyCreateParams handles
     * both.
     */
    public static void policyCreate(ContentValues cv, ArrayList<String> paths, BaseHttpResponseHandler httpCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genPolicyCreateParams(cv, paths);
        post(HttpConstants.API_URL_POLICY_CREATE, params, httpCallback);
    }

    /**
     * Also takes update_mids alongside cv and paths, and all three go to genPolicyUpdateParams in
     * that order.
     */
    public static void policyUpdate(ContentValues cv, ArrayList<String> paths, ArrayList<Integer> update_mids, BaseHttpResponseHandler httpCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genPolicyUpdateParams(cv, paths, update_mids);
        post(HttpConstants.API_URL_POLICY_UPDATE, params, httpCallback);
    }

    public static void policyDelete(int id, BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genPolicyDeleteParams(id);
        post(HttpConstants.API_URL_POLICY_DELETE, params, deleteCallback);
    }

    public static void certificateUploadFile(String imgPath, String imgName, BaseHttpResponseHandler httpCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genCertificateUploadParams(imgPath, imgName);
        post(HttpConstants.API_URL_CERTIFICATE_UPLOAD, params, httpCallback);
    }

    /**
     * Builds its request here instead of through HttpRequestParams. The file is attached as the
     * Upload body parameter and its length is also sent in the URL. The callback is a plain
     * RequestCallBack rather than a BaseHttpResponseHandler.
     */
    public static void namecardRecognice(String fileName, RequestCallBack httpCallback) {
        RequestParams params = new RequestParams();
        File file = new File(fileName);
        long flen = file.length();
        params.addBodyParameter("Upload", new File(fileName));
        // The size query value is the file.length() read above: a 20480-byte image yields
        // size=20480, and a missing file yields 0 because File.length returns 0 for it.
        String url = HttpConstants.BCR_HOST_ADDR + "/BCRService/BCR_VCF2?user=tech@app-backend.example&pass=YOUR_BCR_PASSWORD&lang=02&size=" + flen;
        post(url, params, httpCallback);
    }

}
