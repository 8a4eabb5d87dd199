/*
 * Adapts a list of PortalRow messages for a ListView, letting each row build its own view, and
 * keeps a parallel Boolean list that drives selection highlighting, copying and deletion. Any
 * notifyDataSetChanged starts at most one background LifeSpanCheck thread. Once a second, that
 * thread counts down each row's lifespan and persists it, deletes expired messages from storage
 * along with their image or voice files, and passes the expired rows to the handler. The handler
 * removes them from rows and from the selections, so list changes are made on the handler's
 * thread. The thread stops once no row has a lifespan, and the flag is then reset through
 * NOTIFY_AND_UPDATE.
 */
package com.nortarex.message;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortarex.models.MessageHelperPojo;
import com.nortarex.models.portal.ImageMessage;
import com.nortarex.models.portal.PortalRow;
import com.nortarex.models.portal.VoiceRecordMessage;
import com.nortarex.utils.ThemeManager;
import com.normetix.api.ISipService;
import com.normetix.db.MessageOperations;
import com.talratra.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PortalAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<PortalRow> rows;
	/**
	 * Indexed like rows. It can fall shorter than rows, so every reader checks the bounds or grows
	 * the list first.
	 */
	private ArrayList<Boolean> selectedPositions;
	private ISipService service;
	private List<PortalRow> removeList;
	
	/**
	 * Guards against starting a second checker thread. Only the handler's NOTIFY_AND_UPDATE case
	 * clears it.
	 */
	private boolean isLifeSpanCheckerRunning = false;
	
	public static final int NOTIFY_DELETE = 0;
	public static final int NOTIFY_AND_UPDATE = 1;

	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DELETE:
				List<PortalRow> removeList = (List<PortalRow>) msg.obj;
				// Runs backwards over the shorter of the two lists, so removing index i does not
				// shift indexes not yet checked.
				for (int i = Math.min(rows.size(), selectedPositions.size()) - 1; i >= 0; i--)
					if (removeList.contains(rows.get(i)))
						selectedPositions.remove(i);
				rows.removeAll(removeList);
				removeList.clear();
				// The checker is still running here, so this refresh does not start another
				// thread.
				notifyDataSetChanged();
				break;
			case NOTIFY_AND_UPDATE:
				notifyDataSetChanged();
				isLifeSpanCheckerRunning = false;
				break;
			}
		}
	};
	
	/**
	 * Starts with every row unselected.
	 */
	public PortalAdapter(Context context, ArrayList<PortalRow> rows, ISipService service) {
		mContext = context;
		this.rows = rows;
		this.service = service;
		this.selectedPositions = new ArrayList<Boolean>();
		
		for (int i = 0; i < rows.size(); i++) {
			selectedPositions.add(false);
		}
	}
	
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PortalRow row = (PortalRow) getItem(position);
		// A new holder is made for each call and carries this adapter and the position into the
		// row's view code.
		ViewHolder holder = new ViewHolder();
		holder.adapter = this;
		holder.position = position;
		View view = row.getView(mContext, convertView, parent, holder);

		// Positions past the end of the selection list are drawn as unselected.
		if (position < selectedPositions.size() && selectedPositions.get(position))
			view.setBackgroundResource(ThemeManager.getDrawableId(mContext, "btn_call_pressed"));
		else
			view.setBackgroundResource(R.drawable.transparent);

		return view;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void toggleSelected(int position) {
		// Pads with false so that the position exists before it is flipped.
		while (selectedPositions.size() <= position) // a row added since the selection began
			selectedPositions.add(false);
		selectedPositions.set(position, !selectedPositions.get(position));
		
		notifyDataSetChanged();
	}

	public void clearSelectedList() {
		selectedPositions.clear();
		for (int i = 0; i < rows.size(); i++) {
			selectedPositions.add(false);
		}
	}

	public void removeSelected() {
		PortalDataFetcher pdf = new PortalDataFetcher(mContext);

		// Goes backwards so rows.remove(i) does not shift the rows still to be visited; each
		// selected message is also deleted from storage by its id.
		for (int i = selectedPositions.size() - 1; i >= 0; i--) {
			if (selectedPositions.get(i)) {
				pdf.deleteMessage(rows.get(i).getId() + "");
				rows.remove(i);
			}
		}
		
		// Rebuilds the selections as all false, matching the new row count.
		clearSelectedList();
		
		notifyDataSetChanged();
	}
	
	public void clipboardSelected(){
		String clip = "";
		
		// Joins the toString of each selected row, each followed by a space; with nothing selected
		// an empty clip is still set.
		for (int i = 0; i < selectedPositions.size(); i++)
			if (selectedPositions.get(i))
				clip = clip + rows.get(i).toString() + " ";
		
		ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("talratra clip", clip);
		clipboard.setPrimaryClip(clipData);
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Starts the countdown thread only if none is running; the list refresh itself always
		// happens.
		if(!isLifeSpanCheckerRunning){
			isLifeSpanCheckerRunning = true;
			new Thread(new LifeSpanCheck()).start();
		}
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * Removes the row and, when it has one, its selection entry, so the two lists stay aligned.
	 */
	public void deleteMessage(int position){
		rows.remove(position);
		if (position < selectedPositions.size())
			selectedPositions.remove(position);
		notifyDataSetChanged();
	}
	
	public ISipService getSipService() {
		return service;
	}
	
	public static class ViewHolder {
		
		public PortalAdapter adapter;
		public int position;
		
		public TextView mesageTime;
		public TextView text;
		public TextView fileName;
		public TextView fileInfo;
		public TextView lifeSpan;
		
		public ImageView messageImage;
		
		public RelativeLayout messageRowImageLayout;
    }
	
	private class LifeSpanCheck implements Runnable {
		@Override
		public void run() {
			// Each pass takes about one second, so lifespans count down in seconds.
			while (true) {
				boolean exit = true;
				
				try {
					// An interrupt is only logged, and the pass carries on.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// A new list is made each pass, because the previous one is handed to the handler,
				// which clears it after use.
				removeList = Collections.synchronizedList(new ArrayList<PortalRow>());
				
				// Works over a copy of rows taken at the start of the pass.
				ArrayList<PortalRow> tmpRows = new ArrayList<PortalRow>();
				tmpRows.addAll(rows);
				
				for (PortalRow row : tmpRows) {
					// -1 means the row never expires; any other value keeps the thread running.
					if(row.getLifeSpan() != -1){
						exit = false;
						
						// An expired row is deleted from storage and its file is removed here, but
						// dropping it from rows is left to the handler.
						if(row.getLifeSpan() == 0){
							removeList.add(row);
							
							PortalDataFetcher pdf = new PortalDataFetcher(mContext);
							pdf.deleteMessage(row.getId() + "");
							
							if(row instanceof ImageMessage){
								File file = new File(((ImageMessage)row).getFilePath());
								file.delete();
							} else if(row instanceof VoiceRecordMessage){
								File file = new File(((VoiceRecordMessage)row).getFilePath());
								file.delete();
							}
							
						}else{
							// Counts down in memory and in the stored message when one is found. A
							// lifespan of 3 becomes 2, 1 and 0 over three passes, and the row is
							// removed on the fourth.
							row.setLifeSpan(row.getLifeSpan() - 1);
							MessageOperations mo = new MessageOperations(mContext);
							MessageHelperPojo currentMsgHelperPojo = mo.getMessage((int)row.getId());
							
							if(currentMsgHelperPojo != null){
								currentMsgHelperPojo.setLifeSpan(row.getLifeSpan());
								mo.updateMessage(currentMsgHelperPojo);
							}
						}
					}
				}
				
				// With no expiring rows left, it refreshes once, clears the running flag through
				// the handler and ends the thread.
				if(exit){
					handler.sendEmptyMessage(NOTIFY_AND_UPDATE);
					break;
				}else{
					// Sent on every pass, even with nothing expired, so the list refreshes and
					// shows the new countdown values.
					handler.obtainMessage(NOTIFY_DELETE, removeList).sendToTarget();
				}
			}
		}
    }
}
