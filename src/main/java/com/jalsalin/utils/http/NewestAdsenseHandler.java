/*
 * Parses an ad response body into resObject. When parsing succeeds with data and the body differs
 * from the copy in CachePreference, it stores the new body and starts downloads of the start-page
 * and in-app cover images to paths from ImageUtils.getCachePathByUrl. The cached body works as the
 * change marker: an identical response ends processing before any download. The download results
 * are not observed.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jalsalin.utils.CachePreference;
import com.jalsalin.utils.ImageUtils;

import java.io.File;

@SuppressWarnings("unused")
public class NewestAdsenseHandler extends BaseHttpResponseHandler {
    public HttpResponseData.NewestAdsenseRes resObject = null;
    private Context context;

    public NewestAdsenseHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        super.onSuccess(responseInfo);
        String response = responseInfo.result;
        try {
            // Only the first JSON value in the body is read. Any exception during parsing clears
            // resObject and records the format-wrong message and code.
            resObject = new ObjectMapper().readValues(new JsonFactory().createParser(response), HttpResponseData.NewestAdsenseRes.class).next();
        } catch (Exception e) {
            resObject = null;
            setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
            setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
            e.printStackTrace();
        }
        // Caching and downloads run only for a zero error code and a parsed object with data, so a
        // failed or empty response never overwrites the cached body.
        if (getErrorCode() != 0 || resObject == null || resObject.data == null) {
            return;
        }
        CachePreference cacheSp = new CachePreference(context);
        String cacheAdsense = cacheSp.getNewestAdsense();
        if (!cacheAdsense.equals(responseInfo.result)) {
            cacheSp.setNewestAdsense(responseInfo.result);
        } else {
            return;
        }
        // Each cover is downloaded only when its section is present. A response with neither
        // section still updates the cache.
        if (resObject.data.startPage != null) {
            String adCover = resObject.data.startPage.coverUrl;
            String path = ImageUtils.getCachePathByUrl(adCover);
            downloadFile(adCover, path);
        }
        if (resObject.data.inApp != null) {
            String adCover = resObject.data.inApp.coverUrl;
            String path = ImageUtils.getCachePathByUrl(adCover);
            downloadFile(adCover, path);
        }
    }

    @Override
    public void onFailure(HttpException e, String s) {

    }

    private void downloadFile(String url, String path) {
        APIClient.download(url, path, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {

            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }
}
