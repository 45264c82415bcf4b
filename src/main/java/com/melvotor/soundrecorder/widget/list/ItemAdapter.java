/*
 * Binds a RecordList to rows that show the file name without extension, the duration, a relative
 * date and, in selection mode, a check mark. Each row's background depends on its position and the
 * list size, so the rows read as one bordered group with dividers between them. Taps and long taps
 * are handed to an ItemActionListener along with the whole list and the row position.
 */
package com.melvotor.soundrecorder.widget.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.helper.DateFormatUtils;
import com.melvotor.soundrecorder.model.RecordItem;
import com.melvotor.soundrecorder.model.RecordList;
import com.melvotor.soundrecorder.util.FileNameUtils;
import com.melvotor.soundrecorder.util.MediaUtils;
import com.vsmart.soundrecorder.R;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    /**
     * Receives the list itself plus the bound position, so a handler can look the item up again.
     */
    public interface ItemActionListener {
        void onItemClick(RecordList list, int position);

        boolean onItemLongClick(RecordList list, int position);
    }

    private Context context;

    private RecordList records;

    /**
     * Must be set before any row is tapped, because the click lambdas call it without a null
     * check.
     */
    private ItemActionListener actionListener;

    public ItemAdapter(Context context, RecordList records) {
        this.context = context;
        this.records = records;
    }

    /**
     * Picks one of four border shapes. A single row gets all borders. Otherwise the first row gets
     * the top border and the last row the bottom border. For size 3, positions 0, 1 and 2 get top,
     * none and bottom. The size-1 case is checked first because position 0 is then also the last
     * row.
     */
    private Drawable createItemBackground(int position) {
        if (position == 0 && records.getSize() == 1) {
            return context.getDrawable(R.drawable.list_view_item_bg_all_border);
        }

        if (position == 0) {
            return context.getDrawable(R.drawable.list_view_item_bg_top_border);
        }

        int lastItem = records.getSize() - 1;
        if (position == lastItem) {
            return context.getDrawable(R.drawable.list_view_item_bg_bottom_border);
        }

        return context.getDrawable(R.drawable.list_view_item_bg_no_border);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so binding is never reached with no records.
        return records == null ? 0 : records.getSize();
    }

    public void setRecords(RecordList records) {
        this.records = records;
        // Rebinds every row, which is needed because backgrounds and dividers depend on the size
        // as well as the position.
        notifyDataSetChanged();
    }

    /**
     * The position is captured at bind time and passed to the listener unchanged.
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        RecordItem item = records.getItem(position);

        // The last row has no divider, since its bottom border closes the group.
        if (position == records.getSize() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        holder.itemView.setBackground(createItemBackground(position));

        holder.itemView.setOnClickListener((View view) -> {
            actionListener.onItemClick(records, position);
        });

        holder.itemView.setOnLongClickListener((View view) ->
                actionListener.onItemLongClick(records, position));

        String fileName = FileNameUtils.getFileName(item.getPath());
        holder.fileNameText.setText(FileNameUtils.removeExtension(fileName));

        holder.durationText.setText(MediaUtils.formatDuration(item.getDuration()));
        // The date is stored in seconds. The long multiply keeps it from overflowing, which plain
        // int math would do above about 2,147,483 seconds.
        holder.dateText.setText(DateFormatUtils.formatSmartDateTime(context, item.getDateAdded() * 1000L));

        // Selection mode is read from global state on each bind, so toggling it needs a rebind to
        // show or hide the check marks.
        if (StateQueries.isSelectedMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            boolean isSelected = item.isSelected();
            holder.checkBox.setImageDrawable(context.getDrawable(isSelected ? R.drawable.check_on : R.drawable.check_off));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

    }

    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.actionListener = itemActionListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Not attached to the parent here, because RecyclerView attaches the row itself.
        View itemView = layoutInflater.inflate(
                R.layout.list_view_item_layout, parent, false);
        return new ItemViewHolder(itemView);
    }

    /**
     * Looks up the row's child views once, so binding does not search the view tree again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        View itemView;

        TextView fileNameText;

        TextView durationText;

        TextView dateText;

        ImageView checkBox;

        View divider;

        ItemViewHolder(View view) {
            super(view);
            itemView = view;
            fileNameText = view.findViewById(R.id.list_item_file_name);
            durationText = view.findViewById(R.id.list_item_file_duration);
            dateText = view.findViewById(R.id.list_item_date);
            checkBox = view.findViewById(R.id.list_item_check_box);
            divider = view.findViewById(R.id.list_item_divider);
        }

    }
}
