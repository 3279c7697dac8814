/*
 * Lets the operator connect a Bluetooth device for the person passed in the "detectUserInfo"
 * extra, then checks that device with the server before detection starts. After permissions,
 * process() either reuses the device and session kept in MyApplication or creates a new session,
 * and it starts a five-second scan whose end is signalled through the handler. Found devices
 * collect in deviceList. The connect callback enables the two start buttons once state 4 is
 * reported, and those buttons send the connected MAC to checkMacDevice, which opens
 * StartDetectActivity when the reply code is 200. The device picker screen returns either a chosen
 * device or a device list through onActivityResult.
 */
package com.melvitra.doctor.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.melvitra.doctor.R;
import com.melvitra.doctor.bean.JLFilter;
import com.melvitra.doctor.bean.RegisterUserRespBean;
import com.melvitra.doctor.constant.AppConstant;
import com.melvitra.doctor.customview.WaveView;
import com.melvitra.doctor.utils.ApplicationUtils;
import com.melvitra.doctor.utils.HttpUtils;
import com.jalberel.bluetooth.session.Device;
import com.jalberel.bluetooth.session.DeviceModel;
import com.jalberel.bluetooth.session.DeviceScanner;
import com.jalberel.bluetooth.session.DeviceSession;
import com.jalberel.bluetooth.session.IConnectDeviceCallback;
import com.jalberel.bluetooth.session.IDeviceScanCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ConnectDeviceActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private Button startCheckLeft, startCheckRight;
    private TextView deviceNumber;
    private TextView currentConnect;
    private ImageView refreshImg;
    private ImageView deviceEnter, deviceBack;
    private WaveView mWaveView;
    private DeviceScanner scanner;
    /**
     * Colon-free MAC of the device most recently passed to connectBluetooth. It stays null until
     * the first connect attempt, and the scan-end handler uses that to decide whether to
     * auto-connect.
     */
    private String deviceMac;
    private Device currentDevice;

    private TextView deviceUsername, deviceSex, deviceAge;

    private DeviceSession deviceSession;

    private RegisterUserRespBean registerUserRespBean;

    /**
     * Holds the colon-free MACs of the deviceList entries in the same order, so a device the
     * scanner reports twice is added only once.
     */
    private ArrayList<String> deviceMacList = new ArrayList<>();
    private ArrayList<Device> deviceList = new ArrayList<>();

    /**
     * Message 1 is posted by startScanBluetooth five seconds after a scan starts. The Handler is
     * built without a Looper argument, so it runs on the thread that created the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                if (null != scanner) {
                    scanner.stopScan();
                }
                deviceNumber.setText("附近可用的指诊仪：" + deviceList.size() + "个");

                // The saved MAC is tried only when nothing has been connected in this activity.
                // The stored value is colon-free, so a device reported as AA:BB:CC:11:22:33
                // matches a saved AABBCC112233, and the first match is connected.
                if (deviceMac == null) {
                    String mac = ApplicationUtils.readFile("mac");

                    if (mac != null && !mac.isEmpty()) {

                        for (Device device : deviceList) {
                            if (device.getMac().replace(":", "").equals(mac)) {
                                connectBluetooth(device);
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connect_device);

        // initDetectUser reads this bean without a null check, so the activity must be started
        // with a RegisterUserRespBean under "detectUserInfo".
        registerUserRespBean = (RegisterUserRespBean)getIntent().getSerializableExtra("detectUserInfo");

        // Views must be looked up before initDetectUser writes the user's name, gender and age
        // into them.
        initView();

        initDetectUser();

        // If either permission is missing, the request is sent first and process() runs later from
        // onPermissionsGranted; otherwise scanning starts at once.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestPermission(this);
        } else {
            process();
        }


    }

    /**
     * A device and session held in MyApplication were left there by an earlier state-4 connection.
     * If both exist they are reused: the device is reconnected while a new scan refreshes the
     * count. Otherwise a fresh session is created, but only if Bluetooth can be enabled.
     */
    private void process() {
        if (MyApplication.getInstance().getDevice() == null || MyApplication.getInstance().getDeviceSession() == null) {
            //打开蓝牙，发现设备
            openBluetooth();
        } else {
            deviceSession = MyApplication.getInstance().getDeviceSession();
            Device device = MyApplication.getInstance().getDevice();
            connectBluetooth(device);

            //发现设备
            startScanBluetooth();
        }
    }

    private void initDetectUser() {
        deviceUsername.setText(registerUserRespBean.getName());

        // Gender 1 shows the male label; any other value, including 0, shows the female label.
        if (registerUserRespBean.getGender() == 1) {
            deviceSex.setText("男");
        } else {
            deviceSex.setText("女");
        }

        deviceAge.setText(registerUserRespBean.getAge() + "");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, only the "type" extra. Type 1 carries one chosen device
        // plus the count shown in the picker; type 2 carries the whole list back.
        if (data != null) {
            int type = data.getIntExtra("type", 0);

            if (type == 1) {
                int position = data.getIntExtra("deviceItem", 0);
                Log.i("bluetooth", position + "");

                Device device = data.getParcelableExtra("device");

                int number = data.getIntExtra("device-size", 0);

                if (device != null) {

                    connectBluetooth(device);
                }

                deviceNumber.setText("附近可用的指诊仪：" + number + "个");
            } else if (type == 2) {
                // A null list is replaced with an empty one so later scans and the handler can
                // still add to and iterate deviceList; the count text is then left unchanged.
                deviceList = (ArrayList<Device>) data.getSerializableExtra("deviceList");
                if (deviceList == null) {
                    deviceList = new ArrayList<>();
                } else {
                    deviceNumber.setText("附近可用的指诊仪：" + deviceList.size() + "个");
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Records the target before connecting so the connect callback can show and save its MAC and
     * publish the device to MyApplication. Any current connection of the session is dropped first.
     * Requires deviceSession to be set.
     */
    private void connectBluetooth(Device device) {
        deviceMac = device.getMac().replace(":", "");

        currentDevice = device;

        deviceSession.disconnect();

        deviceSession.connect(device, connectDeviceCallback);
    }

    /**
     * 开启蓝牙
     */
    private void openBluetooth() {

        // The session is created only if the adapter could be enabled; otherwise deviceSession and
        // scanner stay null.
        if (initBluetooth()) {
            deviceSession = DeviceSession.Companion.create(MyApplication.getInstance(), DeviceModel.XMW23);

            //发现设备
            startScanBluetooth();
        }
    }

    /**
     * 发现蓝牙设备
     */

    private void startScanBluetooth() {

        JLFilter jlFilter = new JLFilter();
        // Each call creates a new scanner, overwrites the field and posts its own end-of-scan
        // message. Results from every scan go into the same deviceList.
        scanner = DeviceScanner.Companion.create(this, DeviceModel.XMW23, jlFilter);

        System.out.println("-------------------开始扫描------------------");
        scanner.startScan(deviceScanCallback);

        Message message = new Message();
        message.what = 1;
        // The five-second delay bounds the scan. When it fires, the handler stops the current
        // scanner and shows how many devices were found.
        handler.sendMessageDelayed(message, 5000);
    }

    /**
     * Devices with a null MAC are ignored.
     */
    private IDeviceScanCallback deviceScanCallback = new IDeviceScanCallback() {
        @Override
        public void onDeviceDiscovered(Device device) {
            Log.i("bluetooth", "device find " + device.getMac());
            String mac = device.getMac();
            if (mac != null) {
                String macNew = mac.replace(":", "");
                if (!deviceMacList.contains(macNew)) {
                    deviceMacList.add(macNew);
                    deviceList.add(device);
                }
            }
        }
    };

    private IConnectDeviceCallback connectDeviceCallback = new IConnectDeviceCallback() {

        @Override
        public void onConnectionStateChange(int state) {
            Log.i("bluetooth", "state:" + state);

            // The MAC is saved on every state change, not only on success, so the handler's
            // auto-connect later targets the device last tried.
            ApplicationUtils.fileWrite(deviceMac, "mac");
            // State 4 is treated as connected: the start buttons, disabled in initView, become
            // usable, and the device and session are stored in MyApplication for the next time
            // this screen opens. State 1 only shows that a connection is in progress. Other states
            // change nothing on screen.
            if (state == 4) {
                // View changes go through runOnUiThread so they run on the main thread, whichever
                // thread delivers the callback.
                runOnUiThread(() -> {
                    startCheckLeft.setEnabled(true);
                    startCheckLeft.setBackgroundResource(R.drawable.start_detect_bt_connect_bg);
                    startCheckRight.setEnabled(true);
                    startCheckRight.setBackgroundResource(R.drawable.start_detect_bt_connect_bg);
                    currentConnect.setText("已经连接:" + deviceMac);

                    MyApplication.getInstance().setDevice(currentDevice);
                    MyApplication.getInstance().setDeviceSession(deviceSession);
                });
            } else if (state == 1) {
                runOnUiThread(() -> {
                    System.out.println("==========正在连接===========================");
                    currentConnect.setText("正在连接:" + deviceMac);
                });
            }
        }

        @Override
        public void disRssi(Integer rssi) {
        }

        @Override
        public void disFirmwareRev(String bleFirmwareRev) {
        }
    };

    private void initView() {
        //开始检测
        startCheckLeft = findViewById(R.id.device_start_check_left);
        startCheckLeft.setEnabled(false);
        startCheckLeft.setOnClickListener(onClickListener);

        startCheckRight = findViewById(R.id.device_start_check_right);
        startCheckRight.setEnabled(false);
        startCheckRight.setOnClickListener(onClickListener);

        //附近设备数量
        deviceNumber = findViewById(R.id.device_num);

        //当前连接的设备
        currentConnect = findViewById(R.id.current_connect);
        currentConnect.setText("正在发现设备...");

        //刷新
        refreshImg = findViewById(R.id.refresh_img);
        refreshImg.setOnClickListener(onClickListener);

        //连接设备
        deviceEnter = findViewById(R.id.device_enter);
        deviceEnter.setOnClickListener(onClickListener);

        //动态图像
        mWaveView = findViewById(R.id.scan_device_img);
        // The five-second animation matches the scan length set in startScanBluetooth.
        mWaveView.setDuration(5000);
        mWaveView.setStyle(Paint.Style.STROKE);
        mWaveView.setSpeed(400);
        mWaveView.setColor(Color.WHITE);
        mWaveView.setInterpolator(new AccelerateInterpolator(1.2f));
        mWaveView.start();

        //返回
        deviceBack = findViewById(R.id.device_back);
        deviceBack.setOnClickListener(onClickListener);

        deviceUsername = findViewById(R.id.device_username);
        deviceSex = findViewById(R.id.device_sex);
        deviceAge = findViewById(R.id.device_age);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The left and right start buttons differ only in the direct value, 4 or 7, which goes
            // through checkMacDevice to StartDetectActivity.
            switch (v.getId()) {
                case R.id.device_start_check_left:
                    openProgress();
                    checkMacDevice(4);
                    break;

                case R.id.device_start_check_right:
                    openProgress();
                    checkMacDevice(7);
                    break;

                case R.id.refresh_img:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConnectDeviceActivity.this, "刷新成功", Toast.LENGTH_LONG).show();

                            // Refresh only reconnects the current device and does not start a new
                            // scan, so the device count stays as it was.
                            if (currentDevice != null) {
                                connectBluetooth(currentDevice);
                            }
                        }
                    });
                    break;

                case R.id.device_back:
                    finish();
                    break;

                case R.id.device_enter:

                    // The current connection is dropped before the picker opens. The picker's
                    // result, sent with request code 1, arrives in onActivityResult.
                    if (deviceSession != null) {
                        deviceSession.disconnect();
                    }

                    Intent intent = new Intent(ConnectDeviceActivity.this, SelectDeviceActivity.class);
                    intent.putExtra("deviceList", deviceList);
                    startActivityForResult(intent, 1);
                    break;
            }
        }
    };

    /**
     * deviceMac is set here because the buttons that call this are enabled only after a connect
     * that connectBluetooth started.
     */
    public void checkMacDevice(int direct) {
        // The server is asked about the colon-free MAC. A JSON reply with code 200 opens
        // StartDetectActivity with the same user and direct value and closes this screen, and any
        // other code shows an invalid-device toast. A network failure, an unparsable body or a
        // missing code shows a server-error toast.
        String url = AppConstant.baseUrl + "dictionary/instrument/" + deviceMac;
        HttpUtils.httpGet(url, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgress();
                        Toast.makeText(ConnectDeviceActivity.this, "服务器异常，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String data = response.body().string();

                // The progress indicator opened by the click is closed as soon as a body arrives,
                // before the code is checked.
                closeProgress();

                Log.i("data", data);

                try {

                    JSONObject jsonObject = JSONObject.parseObject(data);

                    Integer c = jsonObject.getInteger("code");
                    if (c.intValue() == 200) {
                        Intent intent = new Intent(ConnectDeviceActivity.this, StartDetectActivity.class);
                        intent.putExtra("detectUserInfo", registerUserRespBean);
                        intent.putExtra("direct", direct);
                        startActivity(intent);
                        finish();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ConnectDeviceActivity.this, "非法的设备，请联系卖家", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(ConnectDeviceActivity.this, "服务器异常，请稍后再试", Toast.LENGTH_LONG).show());
                }

            }
        });
    }

    /**
     * BluetoothAdapter.enable() is asked to switch the adapter on. A false return is reported with
     * a toast and stops openBluetooth from creating a session.
     */
    private boolean initBluetooth() {
        boolean enable = true;

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (!bluetoothManager.getAdapter().enable()
        ) {
            enable = false;
            Toast.makeText(ConnectDeviceActivity.this, "不支持蓝牙或请打开蓝牙权限", Toast.LENGTH_SHORT).show();
        }

        return enable;
    }

    private void requestPermission(Context context) {
        // While coarse location is missing, location is requested under code 1 (with background
        // location from Android 10 on) and the Bluetooth group under code 2. The Bluetooth group
        // is requested again under code 5 whenever BLUETOOTH itself is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_PRIVILEGED}, 2);
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_PRIVILEGED}, 2);
            }
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_PRIVILEGED}, 5);
        }
    }


    /**
     * scanner is set only after a scan starts, so a grant callback that arrives after scanning has
     * begun does not run process() again.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Runs process() once, for the first request code reported as granted.
        if (scanner == null) {
            process();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a location denial, code 1, opens the app settings dialog; Bluetooth denials under
        // codes 2 and 5 show nothing.
        if (requestCode == 1) {
            //拒绝授予定位权限
            new AppSettingsDialog.Builder(this)
                    .setTitle("警告！")
                    .setRationale("请前往设置->应用信息->我和医生家企版->权限中打开位置信息,选择始终允许，否则功能无法正常运行！")
                    .build()
                    .show();
        }

    }
}
