/*
 * Renders one call-log entry as a centered row in the shared portal message layout. The
 * constructor stores the call's duration, call-log type and timestamp. getView maps the type to a
 * localized label and an icon, formats the duration as seconds or as minutes plus seconds, and
 * writes the date into the time view. Row views are reused through a view holder kept as the
 * view's tag, and each call hides the image, lifespan and attachment parts that the shared layout
 * also carries.
 */
package com.nortarex.models.portal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.CallLog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortarex.message.PortalAdapter;
import com.nortarex.utils.ThemeManager;
import com.talratra.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class History extends PortalRow {

    /**
     * Call length in seconds; getView splits it into minutes and seconds by dividing by 60.
     */
    private long duration;
    private String remoteContactName;
    private String text;
    /**
     * One of the CallLog.Calls type constants; any other value gets a literal fallback label, no
     * icon and unchanged bubble gravity.
     */
    private int type;

    /**
     * time is in epoch milliseconds and is kept in the inherited date field, which getView formats
     * for the time view.
     */
    public History(long duration, int callType, long time) {
        super();
        this.duration = duration;
        this.type = callType;
        this.date = new Date(time);
    }

    @Override
    public String toString() {
        return null;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(Context mContext, View convertView, ViewGroup parent, PortalAdapter.ViewHolder holder) {
        // Unlike ImageMessage, this ignores the holder passed in: a fresh holder is built for a
        // new view, or read back from the tag of a recycled one.
        PortalAdapter.ViewHolder rowHolder;
        if (convertView == null) {
            rowHolder = new PortalAdapter.ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sms_row, parent, false);
            rowHolder.text = (TextView) convertView.findViewById(R.id.message_text);
            rowHolder.mesageTime = (TextView) convertView.findViewById(R.id.message_time);
            rowHolder.messageImage = (ImageView) convertView.findViewById(R.id.message_image);
            rowHolder.messageImage.setVisibility(View.GONE);
            rowHolder.lifeSpan = (TextView) convertView.findViewById(R.id.message_lifespan);
            rowHolder.messageRowImageLayout = (RelativeLayout) convertView.findViewById(R.id.message_row_image_layout);
            rowHolder.fileName = (TextView) convertView.findViewById(R.id.message_file_name);
            rowHolder.fileInfo = (TextView) convertView.findViewById(R.id.message_file_info);
            convertView.setTag(rowHolder);
        } else {
            rowHolder = (PortalAdapter.ViewHolder) convertView.getTag();
        }

        String callType;
        // Only incoming, outgoing and missed calls get localized labels; any other type value
        // falls through to the literal fallback string.
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                callType = mContext.getResources().getString(R.string.incoming_call);
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                callType = mContext.getResources().getString(R.string.outgoing_call);
                break;
            case CallLog.Calls.MISSED_TYPE:
                callType = mContext.getResources().getString(R.string.missed_call);
                break;
            default:
                callType = "ERROR TYPE";
                break;
        }
        String durationStr = "";

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        // Worked cases: 45 gives "45 second"; 125 gives 125/60 = 2 and 125%60 = 5, so "2 minute 5
        // second"; 0 leaves the string empty, so the text ends with the call type and a period.
        if (duration != 0 && (int) (duration / 60) < 1)
            durationStr = duration + " " + mContext.getResources().getString(R.string.second);
        else if ((int) (duration / 60) >= 1)
            durationStr = duration / 60 + " " + mContext.getResources().getString(R.string.minute) + " " + duration % 60 + " " + mContext.getResources().getString(R.string.second);
        else if (duration == 0)
            durationStr = "";


        rowHolder.text.setText(df.format(date) + ", " + callType + " " + durationStr + ".");

        rowHolder.text.setText("  " + callType + " " + durationStr + ".");

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        // The full date and time go into the separate time view under the bubble.
        rowHolder.mesageTime.setText(sdf.format(date));

        // The layout params are fetched here, edited in the branches below and written back
        // afterwards, so the gravity change takes effect.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) convertView.findViewById(R.id.message_row_layout).getLayoutParams();
        convertView.findViewById(R.id.message_row_layout).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.message_row_layout).setBackgroundResource(ThemeManager.getDrawableId(mContext, "blue_bubbless"));

        // All three known types center both the bubble and the time; they differ only in the left
        // icon resolved through ThemeManager.
        if (type == CallLog.Calls.INCOMING_TYPE || type == CallLog.Calls.MISSED_TYPE) {
            lp.gravity = Gravity.CENTER;
            rowHolder.mesageTime.setGravity(Gravity.CENTER);
            if (type == CallLog.Calls.INCOMING_TYPE)
                rowHolder.text.setCompoundDrawablesWithIntrinsicBounds(ThemeManager.getDrawableId(mContext, "ic_call_incoming_holo_dark"),
                        0, 0, 0);
            else
                rowHolder.text.setCompoundDrawablesWithIntrinsicBounds(ThemeManager.getDrawableId(mContext, "ic_call_missed_holo_dark"),
                        0, 0, 0);
        } else if (type == CallLog.Calls.OUTGOING_TYPE) {
            lp.gravity = Gravity.CENTER;
            rowHolder.mesageTime.setGravity(Gravity.CENTER);
            rowHolder.text.setCompoundDrawablesWithIntrinsicBounds(ThemeManager.getDrawableId(mContext, "ic_call_outgoing_holo_dark"),
                    0, 0, 0);
        }
        convertView.findViewById(R.id.message_row_layout).setLayoutParams(lp);
        // Color and size are set on every call because a recycled view may come from a row type
        // that styled the text differently, such as the 13sp sender label of image rows.
        rowHolder.text.setTextColor(mContext.getResources().getColor(R.color.textColor));
        rowHolder.text.setTextSize(12);
        // The remaining resets undo what other row types may have left on a reused view: the image
        // and lifespan are hidden, time icons cleared, and the text and time shown.
        rowHolder.messageImage.destroyDrawingCache();
        rowHolder.messageImage.setVisibility(View.GONE);
        rowHolder.text.setVisibility(View.VISIBLE);
        rowHolder.mesageTime.setCompoundDrawables(null, null, null, null);
        rowHolder.lifeSpan.setVisibility(View.GONE);
        rowHolder.mesageTime.setVisibility(View.VISIBLE);
        rowHolder.messageRowImageLayout.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * The contact name and text are only stored and returned here; getView does not read them.
     */
    public String getRemoteContactName() {
        return remoteContactName;
    }

    public void setRemoteContactName(String remoteContactName) {
        this.remoteContactName = remoteContactName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
