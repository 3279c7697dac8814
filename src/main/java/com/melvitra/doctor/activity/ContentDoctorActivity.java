/*
 * Shows a fixed set of image pages in a swipeable ViewPager, with a back button that closes the
 * screen. initView wires the back button and then calls initData, which inflates one page per
 * drawable in images and hands the prebuilt list to an inline PagerAdapter.
 */
package com.melvitra.doctor.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvitra.doctor.R;

import java.util.ArrayList;
import java.util.List;

public class ContentDoctorActivity extends BaseActivity {

    private ViewPager contentVp;
    /**
     * Each entry becomes one page's background, so the page count equals this array's length.
     */
    public int[] images = {R.mipmap.server_1, R.mipmap.server_2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_doctor);

        initView();
    }

    private void initView() {
        ImageView backView = findViewById(R.id.content_back);
        contentVp = findViewById(R.id.content_vp);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        initData();
    }

    private void initData() {
        List<View> mList = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int image : images) {

            View view = inflater.inflate(R.layout.pageguide, null);

            view.setBackgroundResource(image);

            mList.add(view);
        }

        // Pages are built once up front. instantiateItem attaches the stored view and returns it
        // as its own key, isViewFromObject compares by identity, and destroyItem detaches the same
        // view so it can be added again later.
        PagerAdapter pagerAdapter = new PagerAdapter() {

            public int getCount() {
                return mList.size();
            }

            public void destroyItem(View container,
                                    int position, Object object) {

                ((ViewPager) container).removeView(mList.get(position));

            }

            public Object instantiateItem(View container, int position) {

                ((ViewPager) container).addView(mList.get(position));

                return mList.get(position);
            }

            public boolean isViewFromObject(View view, Object object) {

                return view == object;
            }

        };

        contentVp.setAdapter(pagerAdapter);
    }
}
