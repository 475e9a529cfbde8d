/*
 * Binds call log entries to list rows. Each row shows a name, number, time of day, date, duration,
 * call-type icon, an optional checkbox and a contact photo. addItems adds entries, then starts a
 * low-priority thread that looks up a photo for each number and stores it Base64-encoded in
 * thumbnails, keyed by row id. When the thread finishes, it posts one refresh back to the thread
 * that called addItems. getView reads that cache only while the list is not scrolling. The adapter
 * follows its list's scroll state and rebinds the rows when scrolling stops, so cached photos then
 * appear.
 */
package com.syrono.calllog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Process;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrono.utils.ContactPhotoLoader;
import com.ringer.dialerplus.R;
import com.welrarel.config.ConnectionParams;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class CallLogAdapter extends ArrayAdapter<ConnectionParams> implements AbsListView.OnScrollListener {
	private Context       			context;
	/**
	 * Base64 photo per call row id, filled by a background thread and read by getView, both while
	 * holding its lock.
	 */
	private SparseArray<String> 	thumbnails; 
	/**
	 * Set by onScrollStateChanged during touch scrolls and flings; while it is true, getView shows
	 * the default photo instead of decoding cached ones.
	 */
	private boolean       			scrolling = false;
	private boolean       			checkable;

	public CallLogAdapter(Context context, int textViewResourceId, ListView listView) {
		super(context, textViewResourceId);
		this.context = context;
		thumbnails = new SparseArray<String>();
		// The adapter becomes the list's one scroll listener, replacing any listener set earlier,
		// so scroll-state changes reach onScrollStateChanged.
		listView.setOnScrollListener(this);
	}


	/**
	 * Formats an epoch-millisecond string as a locale time of day; a value that fails to parse
	 * gives an empty string.
	 */
	private CharSequence formatTime(String mills) {
		DateFormat dateFormat = DateFormat.getTimeInstance();

		String dateString = "";
		try {
			dateString = dateFormat.format(new Date(Long.parseLong(mills)));
		} catch (Exception e) {
		}

		return dateString;
	}

	/**
	 * Same parsing as formatTime, but gives the locale date.
	 */
	private CharSequence formatDate(String mills) {
		DateFormat dateFormat = DateFormat.getDateInstance();

		String dateString = "";
		try {
			dateString = dateFormat.format(new Date(Long.parseLong(mills)));
		} catch (Exception e) {
		}
		return dateString;
	}

	/**
	 * Turns a millisecond string into text; hours and minutes are zero-padded and shown only when
	 * nonzero. Example: 3725000 becomes 3725 s, then 1 hour with 125 s left, then 2 minutes with 5
	 * s left, giving "01 hrs 02 mins 05 secs"; 60000 gives "01 mins 0 secs".
	 */
	private CharSequence formatDuration(String mills) {
		String formatedDuration = "";

		long calleeDuration = Long.parseLong(mills);
		// The cast truncates toward zero to whole seconds, so 1999 ms counts as 1 s.
		calleeDuration = (long) (calleeDuration / 1000.0);

		DecimalFormat twoDForce = new DecimalFormat("00");

		int calleeHour = (int) (calleeDuration / 3600);
		calleeDuration -= calleeHour * 60 * 60;
		int calleeMinute = (int) (calleeDuration / 60);
		calleeDuration -= calleeMinute * 60;
		int calleeSecond = (int) (calleeDuration % 60);

		if (calleeHour > 0) {
			formatedDuration += twoDForce.format(calleeHour) + " hrs ";
		}
		if (calleeMinute > 0) {
			formatedDuration += twoDForce.format(calleeMinute) + " mins ";
		}
		if (calleeSecond == 0) {
			formatedDuration += "0 secs";
		} else {
			formatedDuration += twoDForce.format(calleeSecond) + " secs";
		}
		return formatedDuration;
	}

	/**
	 * Each entry is unchecked before it is added. The background thread reads the given list after
	 * this method returns, so the list should stay unchanged while the thread runs.
	 */
	public void addItems(final List<ConnectionParams> items){

		for(int i = 0; i < items.size(); i++) {
			ConnectionParams connectionParams = items.get(i);
			connectionParams.setChecked(false);
			this.add(connectionParams);
		}

		// The Handler binds to the calling thread's Looper, so addItems must run on a thread that
		// has one, normally the UI thread; the final refresh runs there.
		final Handler handler = new Handler();
		final Thread thread = new Thread() {
			ContactPhoto thumbnail;
			
			@Override
			public void run() {
				// The lowest priority keeps the photo lookups from competing with UI work.
				Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
				
				for(int i = 0; i < items.size(); i++) {
					ConnectionParams connectionParams = items.get(i);
					thumbnail = ContactPhotoLoader.lookupCallerContact(connectionParams.getNumber(), context, false);
					if (thumbnail.isFound()) {
						// Keyed by the row id, which getView uses to find the photo again.
						String photo = ContactPhotoLoader.encodeBitmap(thumbnail.getImage());
						synchronized (thumbnails) {
							// A later entry with the same id replaces the earlier photo.
							thumbnails.append(connectionParams.getId(), photo);
						}
					}
				}
		
				// Posted once, after every lookup has finished, so the refresh rebinds rows with
				// whatever photos were found.
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		};
		thread.start();
    }
    
    /**
     * Only rows bound after this call pick up the change, because this method does not notify the
     * list.
     */
    public void setCheckable(boolean enable) {
    	this.checkable = enable;
    }
    
    /**
     * Sets every entry's flag and rebinds; removing an entry and reinserting it at the same index
     * keeps the list order.
     */
    public void setAllChecked(boolean enable) {
    	for(int i = 0; i < this.getCount(); i++) {
    		ConnectionParams connectionParams = this.getItem(i);
    		connectionParams.setChecked(enable);
    		this.remove(connectionParams);
    		this.insert(connectionParams, i);
    	}
    	notifyDataSetChanged();
    }
    
  
	protected void finalize() throws Throwable {
		thumbnails.clear();
		
		super.finalize();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Rows are recycled. A new row is inflated and its views are cached in a ViewHolder tag
		// once; a reused row gets its holder back from the tag. So every field below must be reset
		// on each bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.call_log_list_item, null);
			vh = new ViewHolder();
			vh.nameView = (TextView) convertView.findViewById(R.id.name);
			vh.numberView = (TextView) convertView.findViewById(R.id.number);
			vh.durationView = (TextView) convertView
					.findViewById(R.id.duration);
			vh.dateView = (TextView) convertView.findViewById(R.id.type);
			vh.contactImage = (ImageView) convertView.findViewById(R.id.img);
			vh.timeView = (TextView) convertView.findViewById(R.id.timer);
			vh.checkBox = (CheckBox) convertView.findViewById(R.id.check);
			vh.callTypeIcon = (ImageView) convertView.findViewById(R.id.callType);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (checkable) {
			vh.checkBox.setVisibility(View.VISIBLE);
		} else {
			vh.checkBox.setVisibility(View.GONE);
		}

		final ConnectionParams params = this.getItem(position);

		vh.nameView.setText(params.getName());
		vh.nameView.setSelected(true);
		vh.numberView.setText(params.getNumber());
		// durationView gets the call's time of day from its date, while timeView gets the
		// formatted duration.
		vh.durationView.setText(formatTime(params.getDate()));
		vh.timeView.setText(formatDuration(params.getDuration()));
		vh.dateView.setText(formatDate(params.getDate()));

		final ViewHolder clickHolder = vh;
		
		vh.checkBox.setChecked(params.isChecked());
		// A new listener on each bind ties the checkbox to the entry now shown. Writing the state
		// back into the entry lets the setChecked above restore it when the row is recycled.
		vh.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				params.setChecked(clickHolder.checkBox.isChecked());
			}
		});

		// The call type picks the icon; any unmatched value shows the outgoing icon.
		if (params.getType() == ConnectionParams.INCOMING_CALL) {
			vh.callTypeIcon.setBackgroundResource(R.drawable.in_ico);
		} else if (params.getType() == ConnectionParams.OUTGOING_CALL) {
			vh.callTypeIcon.setBackgroundResource(R.drawable.out_ico);
		} else if (params.getType() == ConnectionParams.MISSED_CALL) {
			vh.callTypeIcon.setBackgroundResource(R.drawable.miss_in_ico);
		} else {
			vh.callTypeIcon.setBackgroundResource(R.drawable.out_ico);
		}

		// During scrolls the default photo is shown, which saves a Base64 and bitmap decode on
		// every bind; an id with no cached photo also falls back to the default.
		if (!scrolling) {
			try {
				String base64;
				synchronized (thumbnails) {
					base64 = thumbnails.get(params.getId());
				}
				if (base64 != null) {
					vh.contactImage.setImageBitmap(ContactPhotoLoader.decodeBitmap(base64));
				} else {
					vh.contactImage.setImageBitmap(BitmapFactory.decodeResource(
							context.getResources(), R.drawable.default_contact));
				}
			} catch (Exception e) {

			}
		} else {
			vh.contactImage.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.default_contact));
		}

		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// No implementation
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolls and flings only set the flag; going idle clears it and rebinds the shown
		// rows so their cached photos load.
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				this.scrolling = false;
				notifyDataSetChanged();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				this.scrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				this.scrolling = true;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Holds a row's child views, looked up once when the row is inflated.
	 */
	private class ViewHolder {
		TextView nameView;
		TextView numberView;
		TextView timeView;
		TextView dateView;
		TextView durationView;
		ImageView contactImage;
		CheckBox checkBox;
		ImageView callTypeIcon;
	}
}
