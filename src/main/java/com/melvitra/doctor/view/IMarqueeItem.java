/*
 * Supplies the text a marquee shows for one item.
 */
package com.melvitra.doctor.view;

/**
 * Description：  跑马灯消息接口
 */

public interface IMarqueeItem {
    CharSequence marqueeMessage();
}
