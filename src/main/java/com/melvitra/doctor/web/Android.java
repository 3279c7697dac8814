/*
 * Connects a WebView's page scripts to native Android code. Each annotated method either returns
 * the current detect-user as a JSON string, finishes or relaunches activities, or parses JSON sent
 * from the page and passes it in an Intent extra to a native screen. The host Activity given to
 * the constructor is kept for the object's lifetime and is used to start screens, set results and
 * finish.
 */
package com.melvitra.doctor.web;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.activity.AddDetectUserActivity;
import com.melvitra.doctor.activity.ExceptionClauseActivity;
import com.melvitra.doctor.activity.LoginActivity;
import com.melvitra.doctor.activity.MeridiansActivity;
import com.melvitra.doctor.activity.MyApplication;
import com.melvitra.doctor.activity.UpdateDetectUserActivity;
import com.melvitra.doctor.activity.UploadVideoActivity;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.utils.ApplicationUtils;

public class Android {
    public static final String JAVAINTERFACE = "android";

    private WebView webView;
    private Activity context;

    public Android(WebView webView, Activity context) {
        this.webView = webView;
        this.context = context;
    }

    @JavascriptInterface
    public String getLoginUserInfo() {
        return JSONObject.toJSONString(MyApplication.getDetectUserRespBean());
    }
    @JavascriptInterface
    public void back(){
        context.finish();
    }

    @JavascriptInterface
    public void logout() {
        // Clears the stored "currentUserInfo" record first, then closes the activities tracked by
        // MyApplication.
        ApplicationUtils.fileWrite("", "currentUserInfo");
        MyApplication.getInstance().finishAll();

    }
    @JavascriptInterface
    public void openLoginActivity(){
        // Finishes the tracked activities and then starts LoginActivity through the held context.
        MyApplication.getInstance().finishAll();
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void userItemClick(String userInfoJson) {
        // The page sends the user as a JSON string, which is turned into a bean so it can travel
        // as an Intent extra.
        RegisterUserRespBean registerUserRespBean = JSONObject.parseObject(userInfoJson, RegisterUserRespBean.class);

        Intent intent = new Intent();
        intent.putExtra("registerUserInfo", registerUserRespBean);
        // The result must be set before finish() so the calling activity receives RESULT_OK with
        // "registerUserInfo".
        context.setResult(Activity.RESULT_OK, intent);

        context.finish();

    }
    @JavascriptInterface
    public void updateDetectUser(String userInfoJson) {
        Intent intent = new Intent(context, UpdateDetectUserActivity.class);
        RegisterUserRespBean registerUserRespBean = JSONObject.parseObject(userInfoJson, RegisterUserRespBean.class);

        intent.putExtra("detectUserInfo", registerUserRespBean);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public String getDetectUserInfo() {
        String jsonStr = JSONObject.toJSONString(MyApplication.getDetectUserRespBean());
        Log.i("web", jsonStr);
        return jsonStr;
    }

    @JavascriptInterface
    public void addDetectUser(String data) {
        Intent intent = new Intent(context, AddDetectUserActivity.class);
        // Unlike the other methods, the page's string is passed on unparsed under "data".
        intent.putExtra("data", data);
        context.startActivity(intent);
    }
    @JavascriptInterface
    public void uploadVideo(String taskSubmitJson){
        Intent intent = new Intent(context, UploadVideoActivity.class );
        context.startActivity(intent);
    }
    @JavascriptInterface
    public void jumpViscera(){
        Intent intent = new Intent(context, ExceptionClauseActivity.class);
        context.startActivity(intent);
    }
    @JavascriptInterface
    public void jumpExceptionClause(){
        Intent intent = new Intent(context, ExceptionClauseActivity.class);
        context.startActivity(intent);
    }
    @JavascriptInterface
    public void jumpMeridians(String dataJson){
        Intent intent = new Intent(context, MeridiansActivity.class);
        JSONObject data = JSON.parseObject(dataJson);
        intent.putExtra("entry", data.getString("name"));
        // getIntValue yields 0 when "value" is absent, so compare becomes 1 for 7, -1 for -3 and 0
        // for 0 or a missing key.
        int value = data.getIntValue("value");
        if(value > 0){
            intent.putExtra("compare", 1);
        }else if(value < 0){
            intent.putExtra("compare", -1);
        }else{
            intent.putExtra("compare", 0);
        }
        context.startActivity(intent);
    }
}
