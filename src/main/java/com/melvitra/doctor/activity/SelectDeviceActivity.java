/*
 * Lists Bluetooth devices for selection. It starts from the list passed in the "deviceList" extra
 * and adds devices found by a five-second scan for the XMW23 model, with no repeated MAC. Both
 * lists show MACs without colons. Tapping a row returns type 1 with that device and the list size.
 * The back arrow or the back key returns type 2 with the whole list. Every result is RESULT_OK.
 */
package com.melvitra.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melvitra.doctor.R;
import com.melvitra.doctor.bean.JLFilter;
import com.jalberel.bluetooth.session.Device;
import com.jalberel.bluetooth.session.DeviceModel;
import com.jalberel.bluetooth.session.DeviceScanner;
import com.jalberel.bluetooth.session.IDeviceScanCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectDeviceActivity extends BaseActivity {

    private ImageView backImg;

    /**
     * Reads the deviceList field at click time, so it returns the list as it stands, with devices
     * found by the scan included.
     */
    private View.OnClickListener listener=view -> {
        Intent intent = new Intent();
        intent.putExtra("type",2);
        intent.putExtra("deviceList",this.deviceList);
        setResult(Activity.RESULT_OK,intent);
        finish();
    };
    private MyAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_device);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        backImg = findViewById(R.id.device_back);
        backImg.setOnClickListener(listener);
        startScanBluetooth();
        deviceList = (ArrayList<Device>) getIntent().getSerializableExtra("deviceList");
        if (deviceList!=null && deviceList.size()>0){
            // Seeds the seen-MAC list from the passed devices, so the scan does not add any of
            // them a second time.
            deviceMacList = deviceList.stream().map(v -> v.getMac().replace(":","")).collect(Collectors.toList());
        }
        // The adapter holds the same list object that the scan callback adds to, so
        // notifyDataSetChanged shows new finds.
        myAdapter = new MyAdapter(R.layout.select_lv_item,deviceList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(myAdapter);

        myAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent();
                intent.putExtra("type",1);
                intent.putExtra("device",deviceList.get(position));
                intent.putExtra("device-size",deviceList.size());
                setResult(Activity.RESULT_OK,intent);
                finish();

            }
        });
    }
    private DeviceScanner scanner;
    private void startScanBluetooth(){
        JLFilter jlFilter = new JLFilter();
        // The scanner is built for the XMW23 model with a JLFilter and kept in a field so the
        // handler can stop it.
        scanner = DeviceScanner.Companion.create(this, DeviceModel.XMW23, jlFilter);
        System.out.println("-------------------开始扫描------------------");
        // 扫描以获取设备
        scanner.startScan(deviceScanCallback);
        // A message with what 1, sent 5000 ms from now, tells the handler to stop the scan.
        Message msg = new Message();
        msg.what=1;
        handler.sendMessageDelayed(msg,5000);
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (scanner!=null) {
                    scanner.stopScan();

                }
            }
        }
    };

    ArrayList<Device> deviceList = new ArrayList<>();
    /**
     * Holds each known MAC with colons removed, so the same device is matched however its MAC is
     * written.
     */
    private List<String> deviceMacList = new ArrayList<>();
    private IDeviceScanCallback deviceScanCallback = new IDeviceScanCallback() {

        /**
         * Device Discovered
         */
        @Override
        public void onDeviceDiscovered(Device device) {
            Log.i("bluetooth","device find "+device.getMac());
            if (device.getMac()!=null){
                String mac = device.getMac().replace(":","");
                // For example, a device reported as 12:34:56:78:9A:BC is stored under
                // 123456789ABC, and a second report of that MAC is ignored.
                if (!deviceMacList.contains(mac)){
                    deviceMacList.add(mac);
                    deviceList.add(device);
                    // The adapter refresh is posted to the UI thread, because adapter updates must
                    // happen there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myAdapter.notifyDataSetChanged();
                        }
                    });

                }

            }


        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns type 2 with the full list, just like the back arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent();
            intent.putExtra("type",2);
            intent.putExtra("deviceList",deviceList);
            setResult(Activity.RESULT_OK,intent);
            finish();
        }
        // Returns true for every key, so no key event reaches the base class.
        return true;
    }


    class MyAdapter extends BaseQuickAdapter<Device, BaseViewHolder>{
        public MyAdapter(int layoutResId, List<Device> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, Device item) {
            // Each row shows its device's MAC with the colons removed, after a "MAC:" prefix.
            holder.setText(R.id.device_mac_name,"MAC:"+item.getMac().replace(":",""));
        }
    }
}
