/*
 * Shows a swipeable series of brand images with a back button. onCreate binds the views, then
 * initData wires the back button and inflates one page per image id. It hands these prebuilt pages
 * to a PagerAdapter that adds and removes them in the ViewPager as the user swipes.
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

public class BrandIntroduceActivity extends BaseActivity {
    ViewPager brand_vp;
    /**
     * The order of the array sets the page order in the pager.
     */
    public int[] images = {R.mipmap.doctor_1, R.mipmap.dockor_2, R.mipmap.dockor_3};
    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brand_introduce);
        this.brand_vp = findViewById(R.id.brand_vp);
        this.back = findViewById(R.id.brand_back);
        initData();
    }

    private void initData() {
        //返回
        this.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //ViewPager内容
        List<View> mList = new ArrayList<>();
        View view;
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < images.length; i++) {
            // Inflated without a parent, because the ViewPager attaches each page later in
            // instantiateItem.
            view = inflater.inflate(R.layout.pageguide, null);
            view.setBackgroundResource(images[i]);
            mList.add(view);
        }

        //ViewPager适配器
        PagerAdapter pagerAdapter = new PagerAdapter() {

            // Works because instantiateItem returns the page view itself as the key object.
            @Override
            public boolean isViewFromObject(View itemView, Object object) {
                return itemView == object;
            }

            @Override
            public int getCount() {
                return mList.size();
            }

            // Pages stay in mList after removal, so swiping back re-adds the same view instead of
            // inflating a new one.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(mList.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(mList.get(position));
                return mList.get(position);
            }
        };

        //给ViewPager添加adapter
        this.brand_vp.setAdapter(pagerAdapter);
    }
}
