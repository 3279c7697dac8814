/*
 * Lets a new user register: it checks the account, password and its confirmation, display name,
 * birthday, gender and optional phone, then posts them as JSON to the user endpoint. The birthday
 * field opens a date picker that writes the chosen date as yyyy-MM-dd. Both gender buttons share
 * one checked-change listener that swaps their backgrounds. A non-empty openId extra is sent with
 * the user. The progress indicator opened before the request is closed on failure or a non-200
 * reply, and by onDestroy after a 200 reply finishes the activity.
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
import com.melvitra.doctor.bean.RegisterUserInfo;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.utils.HttpUtils;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RegisterActivity extends BaseActivity {

    private EditText  registerAccount,registerPwd,registerComfirmPwd,registerUsername,registerPhone;
    private ImageButton back;
    private Button registerButton;
    private EditText registerBirthday;
    private RadioButton radioButtonMan,radioButtonWoman;
    /**
     * These four fields are set when the activity object is built, so the picker opens on the
     * creation date, not the date of the tap.
     */
    Calendar calendar = Calendar.getInstance();//得到一个Calendar的实例
    int mYear = calendar.get(Calendar.YEAR);
    int  mMonth = calendar.get(Calendar.MONTH);//月份是从0开始的，所以要加1
    int mDay = calendar.get(Calendar.DAY_OF_MONTH);
    /**
     * getStringExtra returns null when the extra is absent and replaces this empty default, which
     * is why register() checks for null as well as empty.
     */
    String openId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        openId = getIntent().getStringExtra("openId");
        // initView must run before setListeners, because setListeners calls methods on the views
        // that initView looks up.
        initView();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a successful registration the callback only calls finish(), so this call is what
        // closes the progress indicator on that path.
        closeProgress();
    }

    private void setListeners() {
        registerButton.setOnClickListener(clickListener);
        registerBirthday.setOnClickListener(clickListener);
        back.setOnClickListener(clickListener);
        radioButtonMan.setOnCheckedChangeListener(onCheckedChangeListener);
        radioButtonWoman.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    private void initView() {
        back = findViewById(R.id.register_back);
        registerAccount = findViewById(R.id.register_account);
        registerPwd = findViewById(R.id.register_pwd);
        registerComfirmPwd = findViewById(R.id.register_comfirm_pwd);
        registerUsername =  findViewById(R.id.register_username);
        registerBirthday =  findViewById(R.id.register_birthday);
        radioButtonMan = findViewById(R.id.register_sex_man);
        // The man button is checked before setListeners() attaches the listener, so the listener
        // does not fire here. The checked background has to be set by hand on the next line.
        radioButtonMan.setChecked(true);
        radioButtonMan.setBackgroundResource(R.drawable.register_group_bg_normal_man);
        radioButtonWoman = findViewById(R.id.register_sex_woman);
        registerPhone  =  findViewById(R.id.register_phone);
        registerButton = findViewById(R.id.register_button);
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with a toast, so no request is
     * sent. Each check only tests isEmpty, so a value of spaces passes. For example, password
     * "abc" with confirmation "abd" fails at the mismatch check before the name is read. If all
     * checks pass, it builds the bean and sends it.
     */
    private void register(){
        String username = registerAccount.getText().toString();
        if (username.isEmpty()){
            Toast.makeText(this,"账号必填",Toast.LENGTH_LONG).show();
            return;
        }

        String password = registerPwd.getText().toString();
        if (password.isEmpty()){
            Toast.makeText(this,"密码必填",Toast.LENGTH_LONG).show();
            return;
        }

        String comfirmPwd = registerComfirmPwd.getText().toString();
        if (comfirmPwd.isEmpty()){
            Toast.makeText(this,"确认密码必填",Toast.LENGTH_LONG).show();
            return;
        }

        if (!password.equals(comfirmPwd)){
            Toast.makeText(this,"两次输入密码不一致",Toast.LENGTH_LONG).show();
            return;
        }

        String name = registerUsername.getText().toString();
        if (name.isEmpty()){
            Toast.makeText(this,"用户名必填",Toast.LENGTH_LONG).show();
            return;
        }

        String birthday = registerBirthday.getText().toString();
        if (birthday.isEmpty()){
            Toast.makeText(this,"出生年月必填",Toast.LENGTH_LONG).show();
            return;
        }

        int sex = 1; //1： 男  2： 女

        // The else branch is reached only if neither button is checked; initView checks the man
        // button at start.
        if (radioButtonMan.isChecked()){
            sex = 1;
        }else if (radioButtonWoman.isChecked()){
            sex = 2;
        }else {
            Toast.makeText(this,"性别未选择",Toast.LENGTH_LONG).show();
            return;
        }

        String phone =  registerPhone.getText().toString();

        RegisterUserInfo registerUserInfo = new RegisterUserInfo();
        registerUserInfo.setUsername(username);
        registerUserInfo.setBirthday(birthday);
        registerUserInfo.setGender(sex);
        registerUserInfo.setName(name);
        registerUserInfo.setPassword(password);

        // Only a non-empty openId is copied, so a user without one is sent with the bean's openId
        // never set.
        if(openId!=null && !openId.isEmpty())
          registerUserInfo.setOpenId(openId);

        // Phone is the only optional field; when it is blank the setter is never called.
        if (!phone.isEmpty())
            registerUserInfo.setPhone(phone);
        openProgress();
        // OkHttp runs both callbacks on a background thread, so each toast and closeProgress goes
        // through runOnUiThread.
        HttpUtils.httpAsycPost(REGISTER_URL, JSONObject.toJSONString(registerUserInfo), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegisterActivity.this,"网络异常，请稍后再试",Toast.LENGTH_LONG).show();
                        closeProgress();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read as a string only once, so it is kept for logging and
                // parsing.
                String resultData = response.body().string();
                Log.i("register",resultData);
                // A body that is not a JSON object becomes an empty object, so code is null and
                // the failure branch runs.
                JSONObject jsonObject = JSONObject.isValidObject(resultData) ? JSONObject.parseObject(resultData) : new JSONObject();
                Integer code = jsonObject.getInteger("code");
                if (code != null && code == 200){
                    finish();
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RegisterActivity.this,"注册用户失败，请稍后再试",Toast.LENGTH_LONG).show();
                            closeProgress();
                        }
                    });
                }
            }
        });
    }

    /**
     * Initialised when the activity is built and read only by register().
     */
    private String REGISTER_URL = AppConstant.baseUrl+"app-user";

    /**
     * One listener dispatches on view id for the register button, the back arrow and the birthday
     * field.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.register_button:
                    register();
                    break;
                case R.id.register_back:
                    finish();
                    break;
                case R.id.register_birthday:
                    // The picker opens on mYear/mMonth/mDay. The callback's month is zero-based
                    // and gets one added; month and day are padded to two digits. For example,
                    // month 8 and day 7 become "-09-07".
                    new DatePickerDialog(RegisterActivity.this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            //Calendar月份是从0开始, 所以month要加1
                            Log.i("date","year:"+year+" month:"+month +" dayOfMonth:"+dayOfMonth);
                            String m = String.valueOf(month+1);
                            if (month+1 <10)
                                m = "0"+m;
                            String d = String.valueOf(dayOfMonth);
                            if (dayOfMonth <10)
                                d = "0"+d;
                            String date = year+"-"+m+"-"+d;
                            registerBirthday.setText(date);
                        }
                    }
                            ,mYear, mMonth, mDay).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each button gets its own callback when its state flips, so the newly checked one takes its
     * gender background and the other goes back to the plain one.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Log.i("checkButton",isChecked+"");
            switch(compoundButton.getId()){
                case R.id.register_sex_man:{
                    Log.i("checkButtonMan",isChecked+"");
                    if (isChecked)
                        radioButtonMan.setBackgroundResource(R.drawable.register_group_bg_normal_man);
                    else radioButtonMan.setBackgroundResource(R.drawable.register_group_bg);
                    break;
                }
                case R.id.register_sex_woman:{
                    Log.i("checkButtonWoman",isChecked+"");
                    if (isChecked)
                        radioButtonWoman.setBackgroundResource(R.drawable.register_group_bg_normal_woman);
                    else radioButtonWoman.setBackgroundResource(R.drawable.register_group_bg);
                    break;
                }
            }
        }
    };
}
