// Stand-in for the FlowLayout library's TagAdapter: the tags' data, views and selected positions.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {
    public interface OnDataChangedListener {
        void onChanged();
    }

    private final List<T> datas;
    final Set<Integer> selected = new HashSet<>();
    private OnDataChangedListener listener;

    public TagAdapter(List<T> datas) { this.datas = datas == null ? new ArrayList<>() : datas; }

    public int getCount() { return datas.size(); }

    public T getItem(int position) { return datas.get(position); }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void setSelectedList(int... positions) {
        selected.clear();
        for (int p : positions) selected.add(p);
        notifyDataChanged();
    }

    /**
     * Package-private in this stub, while the library's TagAdapter makes notifyDataChanged public
     * for apps to call.
     */
    void notifyDataChanged() { if (listener != null) listener.onChanged(); }

    void setOnDataChangedListener(OnDataChangedListener l) { listener = l; }
}
