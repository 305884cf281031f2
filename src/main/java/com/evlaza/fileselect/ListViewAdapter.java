/*
 * Binds a list of MyFileItem records to RecyclerView rows. Each row shows a name, a date, a size
 * or child count, an icon, a not-selectable tag, and a checkbox in multi-select mode. Each row's
 * itemView carries its item as a tag, and the click and long-click listeners receive that item
 * together with the row's current adapter position. The list is held by reference, so a caller
 * that changes it must notify the adapter.
 */
package com.evlaza.fileselect;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.MyViewHolder> {
    /**
     * Date-only pattern used to turn each item's stored time string into the text shown in the
     * row.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private ArrayList<MyFileItem> mFileList;
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    private OnRecyclerViewItemLongClickListener mOnItemLongClickListener = null;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView fileIcon;
        TextView fileName;
        TextView fileTime;
        TextView fileCount;
        ImageView linkToIcon;
        TextView fileItemTag;
        AppCompatCheckBox fileItemCheckBox;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            fileIcon = itemView.findViewById(R.id.fileIcon);
            fileName = itemView.findViewById(R.id.fileName);
            fileTime = itemView.findViewById(R.id.fileTime);
            fileCount = itemView.findViewById(R.id.fileCount);
            linkToIcon = itemView.findViewById(R.id.linkTo);
            fileItemTag = itemView.findViewById(R.id.fileItemTag);
            fileItemCheckBox = itemView.findViewById(R.id.cb_multiSelect);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show once
     * the adapter is notified.
     */
    public ListViewAdapter(ArrayList<MyFileItem> list) {
        mFileList = list;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnRecyclerViewItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Log.d("fjh", "onBindViewHolder: " + position);
        MyFileItem myFileItem = mFileList.get(position);
        holder.fileName.setText(myFileItem.getFileName());
        // lastUpdateTime is the Date.toString() text written by FileUtil. It goes through the
        // Date(String) constructor to be parsed before it is formatted again as year, month and
        // day.
        String timeStr = simpleDateFormat.format(new Date(myFileItem.getLastUpdateTime()));
        holder.fileTime.setText(timeStr);
        // The tag is shown only for items that fileFilter marked as not selectable.
        holder.fileItemTag.setVisibility(myFileItem.isAllowSelect() ? View.GONE : View.VISIBLE);
        if (myFileItem.getDir()) {
            holder.fileCount.setText(myFileItem.getSubFileCount() + "项");
            holder.fileIcon.setImageResource(R.drawable.icon_folder);
            holder.linkToIcon.setVisibility(View.VISIBLE);
        } else {
            // Integer division drops the remainder, for example 1500 bytes shows "1KB" and 500
            // bytes shows "0KB".
            holder.fileCount.setText(myFileItem.getFileSize() / 1024 + "KB");

            //如果找到了图标，则使用图标，否则使用默认
            if (myFileItem.getFileExtName() != null) {
                holder.fileIcon.setImageResource(MyFileItem.getFileTypeIcon(myFileItem.getFileExtName()));
            } else {
                holder.fileIcon.setImageResource(R.drawable.icon_file_default);
            }

            holder.linkToIcon.setVisibility(View.GONE);
        }

        // 设置多选状态
        CustomPickerConfig customPickerConfig = CustomPickerConfig.getInstance();
        // The mode is read from the shared config on every bind, so a change of mode shows once
        // rows are rebound. This block runs after the branch above and overrides the arrow's
        // visibility set there.
        if (customPickerConfig.getMultiMode()) {
            holder.fileItemCheckBox.setVisibility(View.VISIBLE);
            holder.linkToIcon.setVisibility(View.GONE);
        } else {
            holder.fileItemCheckBox.setVisibility(View.GONE);
            holder.linkToIcon.setVisibility(myFileItem.getDir() ? View.VISIBLE : View.GONE);
        }
        // Set on every bind because holders are reused, otherwise a recycled row would keep the
        // checked state of its previous item.
        holder.fileItemCheckBox.setChecked(myFileItem.getSelected());

        // 将数据保存在itemView的Tag中，以便点击时进行获取
        holder.itemView.setTag(myFileItem);
        // 注册回调
        if (null != mOnItemLongClickListener) {
            // Listeners are attached only if they were registered before this row was bound, so
            // registering one later reaches only rows bound after that.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // 注意这里使用getTag方法获取数据
                    mOnItemLongClickListener.onItemLongClick(v, (MyFileItem) v.getTag(), holder.getAdapterPosition());
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }

        if (null != mOnItemClickListener) {
            // The item is read from the tag and the position from the holder at click time, so a
            // recycled row reports its current item and position rather than those it had when
            // first bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 注意这里使用getTag方法获取数据
                    mOnItemClickListener.onItemClick(v, (MyFileItem) v.getTag(), holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mFileList.size();
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, MyFileItem myFileItem, int position);
    }

    public interface OnRecyclerViewItemLongClickListener {
        void onItemLongClick(View view, MyFileItem myFileItem, int position);
    }
}
