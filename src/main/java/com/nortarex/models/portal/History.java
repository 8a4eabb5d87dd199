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

    private long duration;
    private String remoteContactName;
    private String text;
    private int type;

    public History(long duration, int callTypeN, long time) {
        super();
        this.duration = duration;
        this.type = callTypeN;
        this.date = new Date(time);
    }

    @Override
    public String toString() {
        return null;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(Context mContext, View convertView, ViewGroup parent, PortalAdapter.ViewHolder holder) {
        PortalAdapter.ViewHolder holder1;
        if (convertView == null) {
            holder1 = new PortalAdapter.ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sms_row, parent, false);
            holder1.text = (TextView) convertView.findViewById(R.id.message_text);
            holder1.mesageTime = (TextView) convertView.findViewById(R.id.message_time);
            holder1.messageImage = (ImageView) convertView.findViewById(R.id.message_image);
            holder1.messageImage.setVisibility(View.GONE);
            holder1.lifeSpan = (TextView) convertView.findViewById(R.id.message_lifespan);
            holder1.messageRowImageLayout = (RelativeLayout) convertView.findViewById(R.id.message_row_image_layout);
            holder1.fileName = (TextView) convertView.findViewById(R.id.message_file_name);
            holder1.fileInfo = (TextView) convertView.findViewById(R.id.message_file_info);
            convertView.setTag(holder1);
        } else {
            holder1 = (PortalAdapter.ViewHolder) convertView.getTag();
        }

        String callType;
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
        Date dt = date;

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        if (duration != 0 && (int) (duration / 60) < 1)
            durationStr = duration + " " + mContext.getResources().getString(R.string.second);
        else if ((int) (duration / 60) >= 1)
            durationStr = duration / 60 + " " + mContext.getResources().getString(R.string.minute) + " " + duration % 60 + " " + mContext.getResources().getString(R.string.second);
        else if (duration == 0)
            durationStr = "";


        holder1.text.setText(df.format(dt) + ", " + callType + " " + durationStr + ".");

        holder1.text.setText("  " + callType + " " + durationStr + ".");
        Date dte = date;

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        holder1.mesageTime.setText(sdf.format(dte));

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) convertView.findViewById(R.id.message_row_layout).getLayoutParams();
        convertView.findViewById(R.id.message_row_layout).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.message_row_layout).setBackgroundResource(ThemeManager.getDrawableId(mContext, "blue_bubbless"));

        if (type == CallLog.Calls.INCOMING_TYPE || type == CallLog.Calls.MISSED_TYPE) {
            lp.gravity = Gravity.CENTER;
            holder1.mesageTime.setGravity(Gravity.CENTER);
            if (type == CallLog.Calls.INCOMING_TYPE)
                holder1.text.setCompoundDrawablesWithIntrinsicBounds(ThemeManager.getDrawableId(mContext, "ic_call_incoming_holo_dark"),
                        0, 0, 0);
            else
                holder1.text.setCompoundDrawablesWithIntrinsicBounds(ThemeManager.getDrawableId(mContext, "ic_call_missed_holo_dark"),
                        0, 0, 0);
        } else if (type == CallLog.Calls.OUTGOING_TYPE) {
            lp.gravity = Gravity.CENTER;
            holder1.mesageTime.setGravity(Gravity.CENTER);
            holder1.text.setCompoundDrawablesWithIntrinsicBounds(ThemeManager.getDrawableId(mContext, "ic_call_outgoing_holo_dark"),
                    0, 0, 0);
        }
        convertView.findViewById(R.id.message_row_layout).setLayoutParams(lp);
        holder1.text.setTextColor(mContext.getResources().getColor(R.color.textColor));
        holder1.text.setTextSize(12);
        holder1.messageImage.destroyDrawingCache();
        holder1.messageImage.setVisibility(View.GONE);
        holder1.text.setVisibility(View.VISIBLE);
        holder1.mesageTime.setCompoundDrawables(null, null, null, null);
        holder1.lifeSpan.setVisibility(View.GONE);
        holder1.mesageTime.setVisibility(View.VISIBLE);
        holder1.messageRowImageLayout.setVisibility(View.GONE);

        return convertView;
    }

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
