package com.melvitra.doctor.holder;

import android.content.Context;
import android.view.View;

import com.melvitra.doctor.bean.BanderDataBean;

/**
 * 轮播图ViewHolder
 * @see  ViewPagerHolderCreator
 * @see  ViewPagerHolderCreator#createViewHolder()
 */
public interface ViewPagerHolder<T> {

    /**
     * 创建view实例
     * @param context 上下文
     * @param position 位置
     * @param data 当前数据
     */
    View createView(Context context, int position, BanderDataBean data);

    /**
     * 当前view绑定数据
     */
    void onBind(Context context, int position, T data);

}
