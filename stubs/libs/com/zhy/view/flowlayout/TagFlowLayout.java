// Stand-in for the FlowLayout library's TagFlowLayout: selectable tags from a TagAdapter.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {
    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter<?> adapter;
    private int maxSelectCount = -1;
    private OnTagClickListener onTagClickListener;

    /**
     * The max_select XML attribute is not read here, so there is no limit until setMaxSelectCount
     * is called.
     */
    public TagFlowLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    /** At most count tags selected; 0 or less means no limit. */
    public void setMaxSelectCount(int count) { maxSelectCount = count; }

    public void setOnTagClickListener(OnTagClickListener l) { onTagClickListener = l; }

    public TagAdapter getAdapter() { return adapter; }

    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        adapter.setOnDataChangedListener(this);
        onChanged();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onChanged() {
        removeAllViews();
        TagAdapter a = adapter;
        for (int i = 0; i < a.getCount(); i++) {
            final int pos = i;
            View v = a.getView(this, i, a.getItem(i));
            // A frame per tag carries the selected state; tag views with duplicateParentState take it from there.
            FrameLayout tag = new FrameLayout(getContext());
            tag.setLayoutParams(v.getLayoutParams() != null ? v.getLayoutParams() : generateDefaultLayoutParams());
            tag.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(tag);
            v.setOnClickListener(view -> tag.performClick());
            tag.setOnClickListener(view -> {
                toggle(pos);
                if (onTagClickListener != null) onTagClickListener.onTagClick(view, pos, this);
            });
        }
        refreshChecked();
    }

    private void toggle(int pos) {
        if (adapter.selected.remove(pos)) {
            refreshChecked();
            return;
        }
        if (maxSelectCount == 1) adapter.selected.clear();
        else if (maxSelectCount > 0 && adapter.selected.size() >= maxSelectCount) return;
        adapter.selected.add(pos);
        refreshChecked();
    }

    private void refreshChecked() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(adapter.selected.contains(i));
        }
    }
}
