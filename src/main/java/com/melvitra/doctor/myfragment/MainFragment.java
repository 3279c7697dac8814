/*
 * Home screen: shows the current detect user from MyApplication, up to eight guest users as
 * single-select tags, a search box, and buttons leading to other activities. On every onResume it
 * starts an XUpdate check, re-reads the detect user, rebinds every view in initView, fills the
 * texts, and reloads the unfiltered guest list. Choosing a tag, or returning from
 * DetectUserListActivity with a user, makes that user the detect user and copies over the login
 * user's Authorization. Network callbacks post their UI work through runOnUiThread. userRespBean
 * and guests are shared between those callbacks, the listeners and the views.
 */
package com.melvitra.doctor.myfragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.melvitra.doctor.R;
import com.melvitra.doctor.activity.BrandIntroduceActivity;
import com.melvitra.doctor.activity.ConnectDeviceActivity;
import com.melvitra.doctor.activity.ContentDoctorActivity;
import com.melvitra.doctor.activity.DetectUserListActivity;
import com.melvitra.doctor.activity.MainActivity;
import com.melvitra.doctor.activity.MessageActivity;
import com.melvitra.doctor.activity.MyApplication;
import com.melvitra.doctor.bean.DetectUserInfoResp;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.customview.CustomDoctorInfoDialog;
import com.melvitra.doctor.utils.HttpUtils;
import com.xuexiang.xupdate.XUpdate;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MainFragment extends Fragment {

    /**
     * Bound in initView, which runs on each onResume, so these are null before the first resume.
     */
    private TextView mainTextViewAccount, mainTextViewAge, mainContentTv, mainBrandTv, mainSignedTv, mainUsername;
    TextView mainSignedImg, mainContentImg, mainBrandImg;
    private SearchView mainDetectSearch;
    private TextView mainSearchTv;
    private LayoutInflater mInflater;
    private ImageView mainTransImg, mainSexImg;
    private ImageView mainAlter;
    private RelativeLayout mainVipBg;
    private Button mainStartCheck;
    private TagFlowLayout tagFlowLayout;
    /**
     * The flow layout allows one selection, so one tap picks exactly one guest.
     */
    TagFlowLayout.OnTagClickListener onTagClickListener = new TagFlowLayout.OnTagClickListener() {
        @Override
        public boolean onTagClick(View view, int position, FlowLayout parent) {
            // position indexes guests, so guests must be the list the current adapter was built
            // from.
            userRespBean = guests.get(position);
            MyApplication.setDetectUserRespBean(userRespBean);
            //沿用登录用户的授权信息
            userRespBean.setAuthorization(MyApplication.getRegisterUserRespBean().getAuthorization());
            mainTextViewAccount.setText("登录用户:" + userRespBean.getName());
            // Redraws the name, sex, age and VIP background for the newly chosen guest.
            initDetectInfo();
            return true;
        }
    };
    // 用户信息
    private RegisterUserRespBean userRespBean;
    /**
     * Starts empty and is replaced as a whole by each successful guest response.
     */
    private List<RegisterUserRespBean> guests = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container without attaching; the fragment manager attaches it.
        return inflater.inflate(R.layout.main_threes_fg, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The update check runs on every resume. Its exceptions are only logged, so the rest of
        // onResume still runs.
        try {
            XUpdate.newBuild(getActivity())
                    .updateUrl(AppConstant.baseUrl + "android/version?version=" + MyApplication.getInstance().getVERSION())
                    .update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Re-read on each resume so that a detect user changed elsewhere shows up here.
        userRespBean = MyApplication.getDetectUserRespBean();
        initView(getView());
        initData();
        // Made focusable after initView cleared focus: no keyboard pops up, but a tap can still
        // focus the box.
        mainDetectSearch.setFocusable(true);
        mainDetectSearch.setFocusableInTouchMode(true);
        // The default list is page 1, size 8, with no name filter.
        loadGuests(AppConstant.baseUrl + "app-user/guest?page=1&size=8");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void initData() {
        // The signed team comes from the login user, while every other field shows the detect
        // user.
        mainSignedTv.setText("您的签约团队:" + MyApplication.getRegisterUserRespBean().getSignedByName());
        initDetectInfo();
    }

    private void initDetectInfo() {
        mainTextViewAccount.setText("登录用户:" + userRespBean.getName());
        mainUsername.setText(userRespBean.getName());
        // Gender 1 shows the male image; any other value shows the female image.
        if (userRespBean.getGender() == 1) {
            mainSexImg.setImageResource(R.mipmap.man);
        } else {
            mainSexImg.setImageResource(R.mipmap.woman);
        }
        // Concatenated to a String so setText takes text; setText(int) would treat the number as a
        // resource id.
        mainTextViewAge.setText(userRespBean.getAge() + "");
        //查看是否是会员用户
        int[] roles = userRespBean.getRoles();
        // Stops at the first role 3; a user without it gets the plain background.
        mainVipBg.setBackgroundResource(R.color.colorPrimary);
        // Example: roles {1, 3} gives the vip background; roles {1, 2} leaves colorPrimary.
        for (int role : roles) {
            if (role == 3) {
                mainVipBg.setBackgroundResource(R.mipmap.vip);
                break;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying an Intent is handled, whatever requestCode and resultCode are.
        if (data != null) {
            // The chosen user arrives as a serializable extra under "registerUserInfo".
            userRespBean = (RegisterUserRespBean) data.getSerializableExtra("registerUserInfo");
            //沿用登录用户的授权信息
            userRespBean.setAuthorization(MyApplication.getRegisterUserRespBean().getAuthorization());
            MyApplication.setDetectUserRespBean(userRespBean);
            ((MainActivity) getActivity()).refreshData();
            initDetectInfo();
            //网络请求
            Map<String, String> map = new HashMap<>();
            // Requests are authorized with the login user's token, not the detect user's.
            map.put("Authorization", MyApplication.getRegisterUserRespBean().getAuthorization());
            // Refetches the first 8 guests to highlight the picked user, matched by name rather
            // than by id as in showGuestTags.
            HttpUtils.httpGet(AppConstant.baseUrl + "app-user/guest?page=1&size=8", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Callbacks may arrive off the main thread, so UI work is posted back; a
                    // detached fragment drops it.
                    runOnUiThread(() -> Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_LONG).show());

                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        DetectUserInfoResp resp = JSONObject.parseObject(response.body().string(),
                                new TypeReference<DetectUserInfoResp<RegisterUserRespBean>>() {
                                });
                        // The code checked is the one in the JSON body, not the HTTP status.
                        if (resp.getCode() == 200) {
                            // The same page-1, size-8 request as the default list, so indexes line
                            // up with the tags built from it.
                            guests = (List<RegisterUserRespBean>) resp.getData().getRecords();
                            runOnUiThread(() -> {
                                for (int i = 0; i < guests.size(); i++) {
                                    if (guests.get(i).getName().equals(userRespBean.getName())) {
                                        tagFlowLayout.getAdapter().setSelectedList(new int[]{i});
                                        tagFlowLayout.onChanged();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(() -> Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_LONG).show());
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_LONG).show());
                    }
                }
            }, map);
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on view id; ids without a case are ignored.
            switch (v.getId()) {
                case R.id.main_trans:
                    Intent intent1 = new Intent(getContext(), DetectUserListActivity.class);
                    // Request code 0; the chosen user comes back through onActivityResult.
                    startActivityForResult(intent1, 0);
                    break;
                case R.id.main_search_tv:
                    String queryStr = mainDetectSearch.getQuery().toString();
                    // Uri.encode escapes the query so characters such as spaces or & cannot break
                    // the URL. Example: "a b" becomes "a%20b".
                    loadGuests(AppConstant.baseUrl + "app-user/guest?page=1&size=8&like=" + Uri.encode(queryStr));
                    break;
                case R.id.main_start_check:
                    Intent intent = new Intent(getContext(), ConnectDeviceActivity.class);
                    // Passes the current detect user to the device connection screen.
                    intent.putExtra("detectUserInfo", userRespBean);
                    startActivity(intent);
                    break;
                case R.id.main_alter:
                    Intent intent2 = new Intent(getContext(), MessageActivity.class);
                    startActivity(intent2);
                    break;
                case R.id.main_signed_doctor_img:
                    // Name and avatar come from the login user; the description comes from the
                    // detect user.
                    CustomDoctorInfoDialog customDoctorInfoDialog =
                            new CustomDoctorInfoDialog(MyApplication.getRegisterUserRespBean().getSignedByName()
                                    , MyApplication.getDetectUserRespBean().getDoctorDescription(),
                                    MyApplication.getRegisterUserRespBean().getDoctorAvatar());
                    customDoctorInfoDialog.show(getFragmentManager(), "");
                    break;
                case R.id.main_content_doctor_img:
                    Intent intent3 = new Intent(getContext(), ContentDoctorActivity.class);
                    startActivity(intent3);
                    break;
                case R.id.main_brand_introduce_img:
                    Intent intent4 = new Intent(getContext(), BrandIntroduceActivity.class);
                    startActivity(intent4);
                    break;
            }

        }
    };


    //请求检测用户列表并刷新标签
    private void loadGuests(String url) {

        // The same Authorization header as in onActivityResult.
        Map<String, String> map = new HashMap<>();
        map.put("Authorization", MyApplication.getRegisterUserRespBean().getAuthorization());
        HttpUtils.httpGet(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    DetectUserInfoResp resp = JSONObject.parseObject(response.body().string(),
                            new TypeReference<DetectUserInfoResp<RegisterUserRespBean>>() {
                            });
                    if (resp.getCode() == 200) {
                        // Assigned on the callback thread and read later on the UI thread in
                        // showGuestTags.
                        guests = (List<RegisterUserRespBean>) resp.getData().getRecords();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter must be built on the UI thread because it creates
                                // views.
                                showGuestTags();
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, map);
        // Installed again on each loadGuests call. Clearing the text calls loadGuests, which sets
        // the listener once more.
        mainDetectSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to SearchView's default handling; searching runs
                // only from main_search_tv.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (TextUtils.isEmpty(newText)) {//输入清空时重新加载列表
                    loadGuests(AppConstant.baseUrl + "app-user/guest?page=1&size=8");
                }
                return false;
            }
        });
    }

    /**
     * Posts r to the UI thread; dropped once the fragment is detached, as after leaving it before
     * a request returns.
     */
    private void runOnUiThread(Runnable r) {
        Activity activity = getActivity();
        // isAdded is checked when the posted task runs, not when it is posted.
        if (activity != null) activity.runOnUiThread(() -> { if (isAdded()) r.run(); });
    }

    private void showGuestTags() {
        tagFlowLayout.setMaxSelectCount(1);
        // Builds a new adapter each time over the current guests.
        tagFlowLayout.setAdapter(new TagAdapter<RegisterUserRespBean>(guests) {
            @Override
            public View getView(FlowLayout parent, int position, RegisterUserRespBean user) {
                // Each tag is its own TextView inflated from main_check_user and not attached; the
                // flow layout adds it.
                TextView textView = (TextView) mInflater.inflate(R.layout.main_check_user, tagFlowLayout, false);
                textView.setText(user.getName());
                return textView;
            }
        });
        // Already on the UI thread here, so Activity.runOnUiThread runs this at once. It marks the
        // current detect user's tag.
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
            for (int i = 0; i < guests.size(); i++) {
                // Matched by id with equals. Example: ids [5, 9, 12] and a current id of 9 select
                // index 1.
                if (guests.get(i).getId().equals(userRespBean.getId())) {
                    tagFlowLayout.getAdapter().setSelectedList(new int[]{i});
                    tagFlowLayout.onChanged();
                }
            }
        });
    }


    private void initView(View view) {
        //第一模块登录用户信息
        mainTextViewAccount = view.findViewById(R.id.main_account_info);
        mainAlter = view.findViewById(R.id.main_alter);
        mainAlter.setOnClickListener(onClickListener);
        mainUsername = view.findViewById(R.id.main_username);
        // Uses the userRespBean read in onResume, so initView must run after that assignment.
        mainTextViewAccount.setText("登录用户:" + userRespBean.getName());
        //性别 年龄
        mainSexImg = view.findViewById(R.id.main_sex_img);
        mainTextViewAge = view.findViewById(R.id.main_fg_age);
        //第二模块 切换检测用户
        mainTransImg = view.findViewById(R.id.main_trans);
        mainTransImg.setOnClickListener(onClickListener);
        //开始检测
        mainStartCheck = view.findViewById(R.id.main_start_check);
        mainVipBg = view.findViewById(R.id.main_vip_bg);
        //第三模块 签约医生 内容医生 品牌介绍
        mainSignedTv = view.findViewById(R.id.main_signed_doctor);
        mainSignedImg = view.findViewById(R.id.main_signed_doctor_img);
        mainSignedImg.setOnClickListener(onClickListener);
        mainContentTv = view.findViewById(R.id.main_content_doctor);
        mainContentImg = view.findViewById(R.id.main_content_doctor_img);
        mainContentImg.setOnClickListener(onClickListener);
        mainBrandTv = view.findViewById(R.id.main__brand_introduce);
        mainBrandImg = view.findViewById(R.id.main_brand_introduce_img);
        mainBrandImg.setOnClickListener(onClickListener);

        //标签展示
        tagFlowLayout = view.findViewById(R.id.main_flowlayout);
        //点击设置用户 单选
        tagFlowLayout.setOnTagClickListener(onTagClickListener);
        // Used by showGuestTags to inflate each tag.
        mInflater = LayoutInflater.from(getActivity());
        mainDetectSearch = view.findViewById(R.id.main_search_edit);
        //默认不弹出键盘
        mainDetectSearch.clearFocus();

        mainStartCheck.setOnClickListener(onClickListener);
        mainTransImg.setOnClickListener(onClickListener);
        mainSearchTv = view.findViewById(R.id.main_search_tv);
        // The search text button runs a filtered guest request through onClickListener.
        mainSearchTv.setOnClickListener(onClickListener);
    }
}
