/*
 * Lets the user edit a detected person's profile, which arrives as the serializable
 * "detectUserInfo" extra, and sends the edited profile to the server. onCreate reads that bean,
 * binds the views and then fills the fields from the bean, so initData needs both the bean and the
 * views to be set first. Tapping the birthday field opens a date picker that writes a yyyy-MM-dd
 * string back into the field. The submit button runs update(), which checks the fields, builds a
 * JSON body and posts it asynchronously with the logged-in user's Authorization header. A response
 * with code 200 closes the screen, and any other outcome shows a failure toast.
 */
package com.melvitra.doctor.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.R;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.utils.HttpUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UpdateDetectUserActivity extends BaseActivity {

    private ImageButton updateDetectBack;
    private EditText updateDetectUsername,updateDetectBirthday,updateDetectPhone;
    private RadioButton updateDetectMan,updateDetectWoman;
    private Button updateDetectButton;

    /**
     * Bean passed in by the launching intent. Its fields seed the form and its id becomes the last
     * path segment of the update URL. initData needs it to be non-null.
     */
    private RegisterUserRespBean userRespBean;
    /**
     * Today's date, captured once when the activity is constructed, so the date picker opens on
     * today rather than on the stored birthday. Calendar.MONTH is zero-based, which matches what
     * DatePickerDialog expects.
     */
    Calendar calendar= Calendar.getInstance();
    int mYear=calendar.get(Calendar.YEAR);
    int mMonth=calendar.get(Calendar.MONTH);
    int mDay=calendar.get(Calendar.DAY_OF_MONTH);

    /**
     * update() appends the bean's id to this base, so id 42 gives a URL ending in
     * app-user/guest/42.
     */
    String updateUrl= AppConstant.baseUrl+"app-user/guest/";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_detect_user);

        // This must run before initData, which reads the bean.
        userRespBean= (RegisterUserRespBean) getIntent().getSerializableExtra("detectUserInfo");

        initView();
        initData();
    }

    private void initData() {
        updateDetectUsername.setText(userRespBean.getName());
        updateDetectBirthday.setText(userRespBean.getBirthday());
        // The field is left as the layout set it when the stored phone is null or empty.
        if(userRespBean.getPhone()!=null&&!userRespBean.getPhone().isEmpty()){
            updateDetectPhone.setText(userRespBean.getPhone());
        }
        // Gender 1 checks the man button, and every other value, including 0, checks the woman
        // button; the matching highlighted background is applied directly here.
        if(userRespBean.getGender()==1) {
            updateDetectMan.setChecked(true);
            updateDetectMan.setBackgroundResource(R.drawable.register_group_bg_normal_man);
        }else{
            updateDetectWoman.setChecked(true);
            updateDetectWoman.setBackgroundResource(R.drawable.register_group_bg_normal_woman);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress indicator that update() may have left open if the screen is
        // destroyed during a request.
        closeProgress();
    }

    private void initView() {
        updateDetectBack=findViewById(R.id.update_detect_user_back);
        updateDetectBack.setOnClickListener(onClickListener);
        updateDetectUsername=findViewById(R.id.update_detect_username);
        updateDetectBirthday=findViewById(R.id.update_detect_birthday);
        updateDetectBirthday.setOnClickListener(onClickListener);
        updateDetectMan= findViewById(R.id.update_detect_sex_man);
        // Both gender buttons are disabled, so update() sends the gender that initData loaded.
        updateDetectMan.setEnabled(false);
        updateDetectWoman=findViewById(R.id.update_detect_sex_woman);
        updateDetectWoman.setEnabled(false);
        updateDetectPhone=findViewById(R.id.update_detect_phone);
        updateDetectButton=findViewById(R.id.update_detect_button);
        updateDetectButton.setOnClickListener(onClickListener);
    }

    /**
     * Reads the form and stops with a toast if the name or birthday is empty. These checks run
     * before openProgress, so a failed check leaves no indicator open. Phone is added only when it
     * is non-empty, so an empty field leaves out the key instead of sending an empty string.
     */
    public void update(){
        Map<String,Object> user=new HashMap<>();
        String username=updateDetectUsername.getText().toString();
        if(username.isEmpty()){
            Toast.makeText(this,"用户名不能为空",Toast.LENGTH_LONG).show();
            return;
        }
        user.put("name",username);
        String birthday=updateDetectBirthday.getText().toString();
        if(birthday.isEmpty()){
            Toast.makeText(this,"出生日期不能为空",Toast.LENGTH_LONG).show();
            return;
        }
        openProgress();
        user.put("birthday",birthday);
        int gender;
        // Yields 1 unless only the woman button is checked, so a state with neither button checked
        // also maps to 1.
        if(updateDetectMan.isChecked()||!updateDetectWoman.isChecked()){
            gender=1;
        }else {
            gender=2;
        }
        user.put("gender",gender);
        String phone=updateDetectPhone.getText().toString();
        if(!phone.isEmpty()){
            user.put("phone",phone);
        }

        String url=updateUrl+userRespBean.getId();
        Map<String, String> map=new HashMap<>();
        // The token comes from the logged-in user held by MyApplication, not from the bean being
        // edited.
        map.put("Authorization",MyApplication.getRegisterUserRespBean().getAuthorization());
        HttpUtils.httpAsycPost(url, JSONObject.toJSONString(user), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(()->{
                    closeProgress();
                    Toast.makeText(UpdateDetectUserActivity.this, "更新用户信息失败，请稍后再试", Toast.LENGTH_LONG).show();
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The indicator is closed on every response before the body is examined, whatever
                // its code.
                runOnUiThread(()->{
                    closeProgress();
                });
                try {
                    // If the body has no integer "code", the comparison below unboxes null and
                    // throws, and the catch then shows the same failure toast as a non-200 code.
                    JSONObject jsonObject=JSONObject.parseObject(response.body().string());
                    Integer code=jsonObject.getInteger("code");
                    if(code==200){
                        // finish() is the only success signal; no result is set for the caller.
                        UpdateDetectUserActivity.this.finish();
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UpdateDetectUserActivity.this, "更新用户信息失败，请稍后再试", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }catch (Exception e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UpdateDetectUserActivity.this, "更新用户信息失败，请稍后再试", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        },map);
    }


    View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.update_detect_user_back:
                    UpdateDetectUserActivity.this.finish();
                    break;
                case R.id.update_detect_birthday:
                    new DatePickerDialog(UpdateDetectUserActivity.this, AlertDialog.THEME_HOLO_LIGHT,
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int month, int dayOfMonth) {
                                    Log.i("date","year:"+year+" month:"+month+" dayOfMonth:"+dayOfMonth);
                                    // DatePicker months are zero-based. For example, picking 5
                                    // March 2000 arrives as month 2, becomes 3, and both month and
                                    // day get a leading zero, giving "2000-03-05".
                                    month+=1;
                                    String monthText=month+"",dayText=dayOfMonth+"";
                                    if(month<10) {
                                        monthText = "0" + month;
                                    }
                                    if(dayOfMonth<10){
                                        dayText="0"+dayOfMonth;
                                    }
                                    String birthday=year+"-"+monthText+"-"+dayText;
                                    updateDetectBirthday.setText(birthday);
                                }
                            }, mYear, mMonth, mDay).show();
                    break;
                case R.id.update_detect_button:
                    update();
                    break;
                default:
                    break;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.i("checkButton",""+isChecked);
            switch (buttonView.getId()){
                case R.id.update_detect_sex_man:
                    Log.i("checkButtonMan",""+isChecked);
                    if(isChecked) {
                        updateDetectMan.setBackgroundResource(R.drawable.register_group_bg_normal_man);
                    }else{
                        updateDetectMan.setBackgroundResource(R.drawable.register_group_bg);
                    }
                    break;
                case R.id.update_detect_sex_woman:
                    Log.i("checkButtonWoman",""+isChecked);
                    if(isChecked){
                         updateDetectWoman.setBackgroundResource(R.drawable.register_group_bg_normal_woman);
                    }else{
                        updateDetectWoman.setBackgroundResource(R.drawable.register_group_bg);
                    }
                    break;
            }
        }
    };
}
