/*
 * Abstract base for spinner lists whose row 0 is a title and whose later rows map to the data
 * array. getView builds the title itself as a centered black TextView, while subclasses construct
 * item views and then fill them on every bind. The context is held weakly, so the adapter does not
 * keep it alive.
 */
package Adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gr.iqs.iqtaxi_azure.R;

import java.lang.ref.WeakReference;

public abstract class SpinnerAdapter<T> extends BaseAdapter {

    private final WeakReference<Context> context;
    private final T[] data;

    public SpinnerAdapter(Context context, T[] data) {
        this.data = data;
        this.context = new WeakReference<>(context);
    }

    @Override
    public final int getCount() {
        // One extra row for the title, so a three-element array gives a count of 4.
        return data.length + 1;
    }

    @Override
    public T getItem(int position) {
        // Row 0 is the title and has no item; row n maps to data[n - 1], so row 1 gives data[0].
        return position == 0 ? null : data[position - 1];
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // the tag records whether the view is the title row, so title and item views are not reused for each other
        if (view == null || null != convertView.getTag() && !convertView.getTag().equals(position == 0)) {
            if (position == 0) {
                view = new TextView(context.get());
                TextView tv = (TextView) view;
                tv.setTextAppearance(context.get(), android.R.style.TextAppearance_Small);
                tv.setTextColor(Color.BLACK);
                tv.setText(title(context.get()));
                tv.setGravity(Gravity.CENTER);
            }
            else {
                //customData
                view = constructView(context.get(), getItem(position), position);
            }
            // The title row wraps its text, while item rows take the fixed button dimension as
            // their height.
            view.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    position == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) context.get().getResources().getDimension(R.dimen.generic_button_dim)
            ));
        }
        // Set on every bind, fresh or reused, so the next reuse check knows whether this view last
        // held the title.
        view.setTag(position == 0);
        if (position > 0) {
            modifyViewForItem(view, getItem(position), position);
        }
        return view;
    }

    public Context getContext() {
        return context.get();
    }

    protected abstract View constructView(Context context, T userData, int position);
    protected abstract void modifyViewForItem(View view, T userData, int position);
    protected abstract Spanned title(Context context);
}
