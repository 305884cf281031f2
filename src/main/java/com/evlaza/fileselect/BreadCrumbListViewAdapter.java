/*
 * Shows a list of MyFileItem entries as a row of tappable labels in a RecyclerView, and gives the
 * last entry a different color from the rest. Each inflated row uses the adapter itself as its
 * click listener. Binding stores the item in the row's tag, and onClick reads that tag back and
 * passes it, with the view, to the listener set through setOnItemClickListener. The list given to
 * the constructor is held by reference, so changes to it show only after the caller notifies the
 * adapter.
 */
package com.evlaza.fileselect;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class BreadCrumbListViewAdapter extends RecyclerView.Adapter<BreadCrumbListViewAdapter.MyViewHolder> implements View.OnClickListener {

    Context mContext;
    private ArrayList<MyFileItem> mFileList;

    private void setCurrentDir() {
    }

    public BreadCrumbListViewAdapter(Context context, ArrayList<MyFileItem> listData) {
        this.mContext = context;
        this.mFileList = listData;
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // The tag is the item set in onBindViewHolder, so a click reports the item currently
            // bound to that recycled row, not the one the row was created for.
            mOnItemClickListener.onItemClick(v, (MyFileItem) v.getTag());
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView fileName;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.tvBreadCrumbItemName);
        }
    }

    /**
     * Stays null until setOnItemClickListener is called, and onClick ignores clicks while it is
     * null.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    //define interface
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, MyFileItem data);
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.breadcrumb_item, parent, false);
        // Every row shares this one listener and is told apart only by its tag.
        view.setOnClickListener(this);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        MyFileItem myFileItem = mFileList.get(position);
        holder.fileName.setText(myFileItem.getFileName());
        holder.itemView.setTag(myFileItem);
        Log.d("fjh", "onBindViewHolder: " + position);
        Log.d("fjh", "onBindViewHolder: " + holder.fileName.getText());

        // 最后一项（当前目录）高亮
        if (position == mFileList.size() - 1) {
            // With three entries only position 2 gets colorPrimary.
            holder.fileName.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        } else {
            // The color is set in both branches because a recycled holder would otherwise keep the
            // highlight from an earlier binding at the last position.
            holder.fileName.setTextColor(mContext.getResources().getColor(R.color.textColorPrimary));
        }
    }

    @Override
    public int getItemCount() {
        return mFileList.size();
    }
}
