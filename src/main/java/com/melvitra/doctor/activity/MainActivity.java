/*
 * Sets up a five-tab bottom navigation bar over five fragments and starts on the middle tab.
 * Tapping a tab swaps the middle button's icon and, for every tab except the middle one, tells
 * that tab's fragment to refresh. Activity results are handed to the middle fragment. refreshData
 * lets other code refresh the history and trend fragments. The arrays of titles, icons and
 * fragments must stay in the same order, because a tab's position indexes all of them.
 */
package com.melvitra.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvitra.doctor.R;
import com.melvitra.doctor.myfragment.DataAnalysisFragment;
import com.melvitra.doctor.myfragment.HealthTrendFragment;
import com.melvitra.doctor.myfragment.HistoryReportFragment;
import com.melvitra.doctor.myfragment.MainFragment;
import com.melvitra.doctor.myfragment.MoreFragment;
import com.next.easynavigation.view.EasyNavigationBar;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private EasyNavigationBar navigationBar;
    /**
     * Position 2 has an empty title because the middle tab is drawn as the bar's separate add
     * image, not as a normal titled tab.
     */
    private String[] tabText = {"数据监测", "历史报告", "", "健康趋势", "更多"};
    private int[] normalIcon = {R.mipmap.data_normal, R.mipmap.history_normal, R.mipmap.main_normal, R.mipmap.health_normal, R.mipmap.more_normal};
    private int[] selectIcon = {R.mipmap.data_selector, R.mipmap.history_selector, R.mipmap.main_selector, R.mipmap.health_selector, R.mipmap.more_selector};
    private List<Fragment> fragments = new ArrayList<>();

    private MainFragment mainFragment;
    private HistoryReportFragment historyReportFragment;
    private HealthTrendFragment healthTrendFragment;

    EasyNavigationBar.OnTabClickListener tabClickListener = new EasyNavigationBar.OnTabClickListener() {
        @Override
        public boolean onTabClickEvent(View view, int position) {
            System.out.println(MyApplication.getDetectUserRespBean().getName());
            Log.i("click", "position: " + position);
            // The add image is not switched by the bar's own selection state, so it is set by
            // hand. Position 2 shows selectIcon[2], and any other tab shows normalIcon[2].
            if (position == 2) {
                navigationBar.getAddImage().setImageResource(selectIcon[2]);
            } else {
                navigationBar.getAddImage().setImageResource(normalIcon[2]);
            }
            // Each cast relies on the order in initView: 0 data analysis, 1 history, 3 trend, 4
            // more. Position 2 has no case, so the main fragment is never refreshed from here.
            switch (position) {
                case 0:
                    ((DataAnalysisFragment) fragments.get(position)).refresh();
                    break;
                case 1:
                    ((HistoryReportFragment) fragments.get(position)).refresh();
                    break;
                case 3:
                    ((HealthTrendFragment) fragments.get(position)).refresh();
                    break;
                case 4:
                    ((MoreFragment) fragments.get(position)).refresh();
                    break;
            }
            //如果返回true则点击事件被拦截,否则,事件继续
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        process();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request or result code, is passed on to the middle fragment.
        mainFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The null checks cover a call made before initView has created the fragments.
     */
    public void refreshData() {
        if (historyReportFragment != null) {
            historyReportFragment.refresh();
        }
        if (healthTrendFragment != null) {
            healthTrendFragment.refresh();
        }
    }

    /**
     * The order of the add calls fixes each fragment's tab position, 0 to 4, which the click
     * handler's casts depend on.
     */
    private void initView() {
        navigationBar = findViewById(R.id.main_navigationBar);
        fragments.add(new DataAnalysisFragment());
        historyReportFragment = new HistoryReportFragment();
        fragments.add(historyReportFragment);
        mainFragment = new MainFragment();
        fragments.add(mainFragment);
        healthTrendFragment = new HealthTrendFragment();
        fragments.add(healthTrendFragment);
        fragments.add(new MoreFragment());
        navigationBar.titleItems(tabText)
                .normalIconItems(normalIcon)
                .selectIconItems(selectIcon)
                .fragmentList(fragments)
                .addAsFragment(true)
                .fragmentManager(getSupportFragmentManager())
                .mode(1)
                .onTabClickListener(tabClickListener)
                .addLayoutRule(0)
                .build();
        // Selecting position 2 opens the app on the middle fragment.
        navigationBar.selectTab(2);
    }

    private void process() {

    }
}
