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
    public static void getUserInfo(BaseHttpResponseHandler asyncResponseHandler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post("http://v13.api.app-backend.example/user/get_user_detail", params, asyncResponseHandler);
    }

    public static void getArticleList(int cid, int loadType, int lastId, int type,
                                      BaseHttpResponseHandler responseHandler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetArticleListParams(cid, loadType, lastId, type);
        post("http://v13.api.app-backend.example/article/get_article_list", params, responseHandler);
    }

    public static void getChannelUpdate(int cid, int type, BaseHttpResponseHandler responseHandler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetChannelInfoParams(cid, type);
        post("http://v13.api.app-backend.example/article/get_today_article_count", params, responseHandler);
    }

    public static void loginAction(String info, String passwd, int origin,
                                   BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genLoginParams(info, passwd, origin);
        post("http://v13.api.app-backend.example/user/login", params, handler);
    }

    public static void getVcode(String mt, int type, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetVcodeParams(mt, type);
        post("http://v13.api.app-backend.example/user/get_captcha", params, handler);
    }

    public static void register(String mt, String passwd, String vcode,
                                BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genRegisterParams(mt, passwd, vcode);
        post("http://v13.api.app-backend.example/user/register", params, handler);
    }

    public static void uploadProfile(ContentValues cv, BaseHttpResponseHandler httpCallback)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUpdateUinfoParams(cv);
        post("http://v13.api.app-backend.example/user/update_userinfo", params, httpCallback);
    }

    public static void getArticleDetail(int id, BaseHttpResponseHandler handler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetArticleDetailParams(id);
        post("http://v13.api.app-backend.example/article/get_article_detail", params, handler);
    }

    public static void uploadAvatar(String path, BaseHttpResponseHandler handler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUploadAvatarParams(path);
        post("http://v13.api.app-backend.example/user/update_avatar", params, handler);
    }

    public static void uploadWxQrCode(String path, BaseHttpResponseHandler handler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUploadQrCodeParams(path);
        post("http://v13.api.app-backend.example/user/update_weixin_qrcode", params, handler);
    }

    public static void getCompanyList(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post("http://v13.api.app-backend.example/user/get_company_list", params, handler);
    }

    public static void opArticle(int operate_type, int target_id, int article_id, int article_type,
                                 BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genOperateArticleParams(operate_type, target_id,
                article_id, article_type);
        post("http://v13.api.app-backend.example/article/operate", params, handler);
    }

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
        post("http://v13.api.app-backend.example/system/update_app", params, handler);
    }

    public static void getDailyQuestionInfo(int type, int row, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genDailyQuestionParams(type, row);
        post("http://v13.api.app-backend.example/article/get_question_list", params, handler);
    }

    public static void postFeedback(String message, String contactInfo, BaseHttpResponseHandler handler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genFeedbackParams(message, contactInfo);
        post("http://v13.api.app-backend.example/system/feedback", params, handler);
    }

    public static void getChannelList(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post("http://v13.api.app-backend.example/article/get_channel_list", params, handler);
    }

    public static void resetPasswd(String mt, String captcha, String passwd, BaseHttpResponseHandler handler)
            throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genResetPasswdParams(passwd, mt, captcha);
        post("http://v13.api.app-backend.example/user/find_password", params, handler);
    }

    public static void certified(String card_id, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genCertifiedParams(card_id);
        post("http://v13.api.app-backend.example/user/certificate", params, handler);
    }

    public static void getPushAskerList(int loadtype, int lastid, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetPushAskerListParams(loadtype, lastid);
        post("http://v13.api.app-backend.example/activity/z001/get_customer_msg_list", params, handler);
    }

    public static void getPushSysMsgList(int loadtype, int lastid, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetPushSysMsgListParams(loadtype, lastid);
        post("http://v13.api.app-backend.example/system/get_notice_msg_list", params, handler);
    }

    public static void reportCustomer(int customer_msg_id, String content, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genReportParams(customer_msg_id, content);
        post("http://v13.api.app-backend.example/activity/z001/report_customer_msg", params, handler);
    }

    public static void getNewestAdsense(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post("http://v13.api.app-backend.example/system/get_advertisement_list", params, handler);
    }

    public static void postContactAsker(int customer_msg_id, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.postContactAskerParams(customer_msg_id);
        post("http://v13.api.app-backend.example/activity/z001/contact_customer_msg", params, handler);
    }

    public static void getNewestActivityEntrance(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post("http://v13.api.app-backend.example/system/get_advertisement_activity_list", params, handler);
    }

    public static void customerGetList(int updateTime, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genCustomerGetListParams(updateTime);
        post("http://v13.api.app-backend.example/customer/get_customer_list", params, handler);
    }

    public static void userUpdateScore(BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post("http://v13.api.app-backend.example/customer/get_active_score", params, handler);
    }

    public static void policyGetList(int cid, BaseHttpResponseHandler handler) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genPolicyGetListParams(cid);
        post("http://v13.api.app-backend.example/customer/get_policy_list", params, handler);
    }

    public static void customerCreate(ContentValues cv, BaseHttpResponseHandler httpCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUserCreateParams(cv);
        post("http://v13.api.app-backend.example/customer/add_customer", params, httpCallback);
    }

    public static void customerUpdate(ContentValues cv, BaseHttpResponseHandler httpCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUserCreateParams(cv);
        post("http://v13.api.app-backend.example/customer/update_customer", params, httpCallback);
    }

    public static void customerDelete(int id, BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUserDeleteParams(id);
        post("http://v13.api.app-backend.example/customer/delete_customer", params, deleteCallback);
    }

    public static void activityCheck(BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post("http://v13.api.app-backend.example/activity/z003/get_activty_is_start", params, deleteCallback);
    }

    public static void customerQualityTestingData(BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genNoArgsParams();
        post("http://v13.api.app-backend.example/customer/get_customer_quality_list", params, deleteCallback);
    }

    public static void getNoteList(String cid, String loadType, String lastId, BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genGetNoteListParams(cid, loadType, lastId);
        post("http://v13.api.app-backend.example/customer/get_customer_user_record_list", params, deleteCallback);
    }

    public static void addNote(String cid, String msg, String mediaId, String audio, String audioText, String audioSecond, BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genAddNoteParams(cid, msg, mediaId, audio, audioText, audioSecond);
        post("http://v13.api.app-backend.example/customer/add_customer_user_record", params, deleteCallback);
    }

    public static void updateNote(String rid, String cid, String msg, String mediaId, String vid, String audio_text, String audio_size, String delete_mid, String delete_vid, BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genUpdateNoteParams(rid, cid, msg, mediaId, vid, audio_text, audio_size, delete_mid, delete_vid);
        post("http://v13.api.app-backend.example/customer/update_customer_user_record", params, deleteCallback);
    }

    public static void deleteNote(String rid, BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genDeleteNoteParams(rid);
        post("http://v13.api.app-backend.example/customer/delete_customer_user_record", params, deleteCallback);
    }

    public static void batchSycnContacts(ArrayList<ContactsData> dataList, BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genBatchSyncContacts(dataList);
        post("http://v13.api.app-backend.example/customer/batch_add_customer", params, deleteCallback);
    }


    public static void policyCreate(ContentValues cv, ArrayList<String> paths, BaseHttpResponseHandler httpCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genPolicyCreateParams(cv, paths);
        post("http://v13.api.app-backend.example/customer/add_policy", params, httpCallback);
    }

    public static void policyUpdate(ContentValues cv, ArrayList<String> paths, ArrayList<Integer> update_mids, BaseHttpResponseHandler httpCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genPolicyUpdateParams(cv, paths, update_mids);
        post("http://v13.api.app-backend.example/customer/update_policy", params, httpCallback);
    }

    public static void policyDelete(int id, BaseHttpResponseHandler deleteCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genPolicyDeleteParams(id);
        post("http://v13.api.app-backend.example/customer/delete_policy", params, deleteCallback);
    }

    public static void certifiedcateUploadFile(String imgPath, String imgName, BaseHttpResponseHandler httpCallback) throws JSONException {
        HttpRequestParams req = new HttpRequestParams();
        RequestParams params = req.genCertificateUploadParams(imgPath, imgName);
        post("http://v13.api.app-backend.example/user/certificate_file", params, httpCallback);
    }

    public static void namecardRecognice(String fileName, RequestCallBack httpCallback) {
        RequestParams params = new RequestParams();
        File file = new File(fileName);
        long flen = file.length();
        params.addBodyParameter("Upload", new File(fileName));
        String url = "http://bcr2.intsig.net/BCRService/BCR_VCF2?user=tech@app-backend.example&pass=YOUR_BCR_PASSWORD&lang=02&size=" + flen;
        post(url, params, httpCallback);
    }

}
