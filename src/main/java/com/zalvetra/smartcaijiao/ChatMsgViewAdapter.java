/*
 * Adapts a list of ChatMsgEntity to a ListView. Each row is a chat_msg_row that is inflated once
 * and then reused, and its head image, name, text, date and tail image are filled from the entity
 * at that position. The adapter reads the caller's list directly and keeps no copy of it, so the
 * count and the rows always follow that list's current contents.
 */
package com.zalvetra.smartcaijiao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privelor.wekings.R;

import java.util.List;

/**
 * Shows the caller's list of ChatMsgEntity, one chat_msg_row each; the caller refills the list and
 * calls notifyDataSetChanged().
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	/**
	 * The same List object the constructor received, so the caller's changes are visible here.
	 */
	private List<ChatMsgEntity> coll;
	private LayoutInflater mInflater;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	/**
	 * The row id is just the position, not the entity's own id.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = coll.get(position);
		// A recycled row is reused as it is, so every view below is set again on each call;
		// otherwise the row would keep the previous entity's values.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chat_msg_row, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.row_head)).setImageResource(entity.getIdHead());
		((TextView) convertView.findViewById(R.id.row_name)).setText(entity.getName());
		((TextView) convertView.findViewById(R.id.row_text)).setText(entity.getText());
		((TextView) convertView.findViewById(R.id.row_date)).setText(entity.getDate());
		((ImageView) convertView.findViewById(R.id.row_tail)).setImageResource(entity.getIdTail());
		return convertView;
	}
}
