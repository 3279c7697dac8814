package com.melvitra.doctor.holder;

/**
 *
 * @param <VH> {@link ViewPagerHolder}
 */
public interface ViewPagerHolderCreator<VH extends ViewPagerHolder> {

    /**
     * 创建ViewHolder
     */
    VH createViewHolder();

}
