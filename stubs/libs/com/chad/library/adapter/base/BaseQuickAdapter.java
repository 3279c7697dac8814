// Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter: a RecyclerView adapter over a list.
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {
    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    private final int layoutResId;
    private final List<T> data;
    private OnItemClickListener onItemClickListener;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<>() : data;
    }

    protected abstract void convert(VH holder, T item);

    public void setOnItemClickListener(OnItemClickListener l) { onItemClickListener = l; }

    @SuppressWarnings("unchecked")
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        // The stub always builds a plain BaseViewHolder and casts it, whereas the library
        // instantiates the adapter's own VH subclass.
        VH holder = (VH) new BaseViewHolder(v);
        v.setOnClickListener(view -> {
            int pos = holder.getLayoutPosition();
            if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) onItemClickListener.onItemClick(this, view, pos);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) { convert(holder, data.get(position)); }

    @Override
    public int getItemCount() { return data.size(); }
}
