/*
 * Renders an image message row and drives its upload or download controls. On first display the
 * image file is decoded once, then scaled to 500 pixels wide and clipped to the chat bubble's
 * shape, and the result is cached. Outgoing rows show a delivery tick read from the message store.
 * While waiting to send, they show either a cancel control tied to the running transfer or a
 * resend button. Incoming rows with an empty body have not been downloaded: they auto-start or
 * offer a download, and at 100% take the file path from the packet and refresh the adapter.
 * Transfer callbacks write upDownPercent and isUpDownloaderStarted, which the next getView reads,
 * and the progress bar's tag identifies the row that owns a recycled view.
 */
package com.nortarex.models.portal;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortarex.message.GalleryActivity;
import com.nortarex.message.PortalAdapter;
import com.nortarex.message.PortalDataFetcher;
import com.nortarex.models.ComPacket;
import com.nortarex.models.MessageHelperPojo;
import com.nortarex.utils.FileUpDownloader;
import com.nortarex.utils.MessageSender;
import com.nortarex.utils.ThemeManager;
import com.normetix.db.MessageOperations;
import com.normetix.widgets.ContactsList;
import com.talratra.R;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("ResourceAsColor")
public class ImageMessage extends PortalRow {

    /**
     * Self reference, used as the key for FileUpDownloader listeners and as the progress bar tag
     * that posted callbacks compare against.
     */
    private PortalRow instance;
    /**
     * Starts as packet.body; an empty string means no local file yet, and the placeholder image is
     * shown.
     */
    String filePath;
    boolean isMine;
    boolean isStatusMessage;
    boolean isImageFitToScreen;
    /**
     * Set once the file at filePath has been decoded, so later redraws reuse imgBitmap instead of
     * decoding again.
     */
    boolean initialized = false;
    Bitmap imgBitmap = null;
    String groupFromNumber = null;
    /**
     * Cached bubble-shaped copy of imgBitmap, built on the first render that has a bitmap and
     * reused afterwards.
     */
    Bitmap shapedBitmap = null;
    /**
     * Written by click handlers and transfer callbacks; when true, the next getView shows and
     * spins the progress bar.
     */
    private boolean isUpDownloaderStarted = false;
    private int upDownPercent = 0;

    /**
     * Constructor for a one-to-one message; remainingSeconds becomes lifeSpan, where -1 hides the
     * lifespan view.
     */
    public ImageMessage(long messageId, ComPacket packet, boolean isMine, long milis, int remainingSeconds) {
        this.packet = packet;
        this.filePath = packet.body;
        this.isMine = isMine;
        this.isStatusMessage = false;
        this.date = new Date(milis);
        this.id = messageId;
        this.lifeSpan = remainingSeconds;
        instance = this;
    }

    /**
     * Group variant: a non-null groupFromNumber makes getView show the sender's contact name above
     * the image.
     */
    public ImageMessage(long messageId, ComPacket packet, boolean isMine, long milis, String groupFromNumber, int remainingSeconds) {
        this.packet = packet;
        this.filePath = packet.body;
        this.isMine = isMine;
        this.isStatusMessage = false;
        this.date = new Date(milis);
        this.groupFromNumber = groupFromNumber;
        this.id = messageId;
        this.lifeSpan = remainingSeconds;
        instance = this;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(final Context mContext, View convertView, ViewGroup parent, PortalAdapter.ViewHolder holder) {
        // The adapter is taken from the holder passed in before that holder may be swapped for the
        // recycled view's tag below.
        final PortalAdapter adapter = holder.adapter;
        // The placeholder is decoded on every call and leaves initialized false, so once filePath
        // becomes non-empty the next call decodes the real file. That branch also clears
        // shapedBitmap so the placeholder's mask is rebuilt.
        if (filePath.equals(""))
            imgBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nophoto);
        else if (!initialized && !filePath.equals("")) {
            shapedBitmap = null;
            initialized = true;
            imgBitmap = BitmapFactory.decodeFile(filePath);
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sms_row, parent, false);

            // Here the adapter-supplied holder is filled and stored as the new view's tag.
            holder.text = (TextView) convertView.findViewById(R.id.message_text);
            holder.text.setText("");
            holder.mesageTime = (TextView) convertView.findViewById(R.id.message_time);
            holder.messageImage = (ImageView) convertView.findViewById(R.id.message_image);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

            holder.messageImage.setImageBitmap(imgBitmap);
            holder.lifeSpan = (TextView) convertView.findViewById(R.id.message_lifespan);
            holder.messageRowImageLayout = (RelativeLayout) convertView.findViewById(R.id.message_row_image_layout);
            holder.fileName = (TextView) convertView.findViewById(R.id.message_file_name);
            holder.fileInfo = (TextView) convertView.findViewById(R.id.message_file_info);

            holder.mesageTime.setText(sdf.format(date));
            convertView.setTag(holder);

        } else {
            holder = (PortalAdapter.ViewHolder) convertView.getTag();
            holder.messageImage.setImageBitmap(imgBitmap);
        }
        // The progress bar and action button start hidden on each call. Tagging the bar with this
        // row makes callbacks posted for an earlier owner of a recycled view return early.
        final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.message_progressbar);
        progressBar.setVisibility(View.GONE);
        progressBar.setTag(instance);
        final ImageButton processButton = (ImageButton) convertView.findViewById(R.id.message_process_button);
        processButton.setVisibility(View.GONE);
        // Opens the gallery only if the message is still found. The remote contact is the
        // recipient for outgoing messages and the sender for incoming ones.
        holder.messageImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PortalDataFetcher dataFetcher = new PortalDataFetcher(mContext);
                if (dataFetcher.getMessage(id) != null) {
                    Intent i = new Intent(mContext, GalleryActivity.class);
                    if (isMine)
                        i.putExtra("remote_contact", dataFetcher.getMessage(id).getTo());
                    else
                        i.putExtra("remote_contact", dataFetcher.getMessage(id).getFrom());

                    i.putExtra("current_image_path", filePath);
                    mContext.startActivity(i);
                }
            }
        });

        // The full date replaces the shorter time format, and is later prefixed with the stored
        // message's location string.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        holder.mesageTime.setText(sdf.format(date));

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) convertView.findViewById(R.id.message_row_layout).getLayoutParams();
        LinearLayout.LayoutParams lp_image = (LinearLayout.LayoutParams) convertView.findViewById(R.id.message_row_image_layout).getLayoutParams();

        // Status messages skip the bubble, ticks, transfer controls and image; only the lifespan
        // and visibility resets at the end apply to them.
        if (isStatusMessage()) {
            holder.text.setBackgroundDrawable(null);
            lp.gravity = Gravity.LEFT;
            holder.text.setTextColor(mContext.getResources().getColor(R.color.textFieldColor));
        } else {

            if (isMine()) {
                // The bubble background must be set before the image is shaped further down, since
                // the mask is drawn from this drawable.
                convertView.findViewById(R.id.message_row_layout).setBackgroundResource(ThemeManager.getDrawableId(mContext, "chat_bubble_outgoing"));
                lp.gravity = Gravity.RIGHT;
                lp_image.gravity = Gravity.RIGHT;
                ((LinearLayout.LayoutParams) holder.mesageTime.getLayoutParams()).gravity = Gravity.RIGHT;
                ((LinearLayout.LayoutParams) holder.lifeSpan.getLayoutParams()).gravity = Gravity.RIGHT;
                MessageOperations mo = new MessageOperations(mContext);
                if (mo.getMessage((int) id) != null) {
                    // Each delivery state maps to a themed icon with fixed pixel bounds: one tick
                    // 17x25, two ticks and green ticks 25x25, clock 19x19. Any other state clears
                    // the time icons.
                    int state = mo.getMessage((int) id).getState();
                    if (state == MessageHelperPojo.STATE_SERVER_RECEIVED) {
                        Drawable image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "one_tick"));
                        image.setBounds(0, 0, 17, 25);
                        holder.mesageTime.setCompoundDrawables(null, null, image, null);
                    } else if (state == MessageHelperPojo.STATE_REMOTE_RECEIVED) {
                        Drawable image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "two_tick"));
                        image.setBounds(0, 0, 25, 25);
                        holder.mesageTime.setCompoundDrawables(null, null, image, null);
                    } else if (state == MessageHelperPojo.STATE_REMOTE_READ) {
                        Drawable image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "two_tick_green"));
                        image.setBounds(0, 0, 25, 25);
                        holder.mesageTime.setCompoundDrawables(null, null, image, null);
                    } else if (state == MessageHelperPojo.STATE_WAITING_FOR_SEND) {
                        Drawable image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "clock"));
                        image.setBounds(0, 0, 19, 19);
                        holder.mesageTime.setCompoundDrawables(null, null, image, null);
                        // set process state
                        final FileUpDownloader fileUpDownloader = FileUpDownloader.getInstance();
                        // A running transfer for this id resumes its displayed percent and gets a
                        // cancel button. Otherwise the message is stalled, and a resend button is
                        // offered instead.
                        if (fileUpDownloader.isProcessing(id)) {
                            upDownPercent = fileUpDownloader.getProcess(id);
                            isUpDownloaderStarted = true;

                            // The listener may fire off the UI thread, so it only updates fields
                            // and posts view work to the progress bar.
                            fileUpDownloader.setOnChangeListener(instance, new FileUpDownloader.OnStateChangeListener() {

                                @Override
                                public void onChanged(final int lastPercent, final int currentPercent) {
                                    upDownPercent = currentPercent;
                                    if (currentPercent == 100)
                                        isUpDownloaderStarted = false;
                                    progressBar.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (progressBar.getTag() != instance) return;
                                            // At 10% or less nothing animates, and the bar keeps
                                            // the minimum of 10 set in getView. Above that, the
                                            // bar animates from the previous to the current
                                            // percent over 3 seconds.
                                            if (upDownPercent > 10) {
                                                ObjectAnimator animation = ObjectAnimator
                                                        .ofInt(progressBar, "progress", lastPercent, upDownPercent);
                                                animation.setDuration(3000);
                                                animation
                                                        .setInterpolator(new DecelerateInterpolator());
                                                animation.start();
                                            }
                                        }
                                    });
                                }
                            });
                            processButton.setVisibility(View.VISIBLE);
                            processButton.setImageResource(R.drawable.portal_cancel);
                            processButton.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Cancelling stops the transfer for this id, resets the
                                    // percent and redraws the list so the row is rebuilt from the
                                    // new transfer state.
                                    progressBar.clearAnimation();
                                    progressBar.setVisibility(View.GONE);
                                    v.setVisibility(View.GONE);
                                    fileUpDownloader.cancelProcess(id);
                                    upDownPercent = 0;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            isUpDownloaderStarted = false;
                            processButton.setVisibility(View.VISIBLE);
                            processButton.setImageResource(R.drawable.portal_resend);
                            processButton.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The packet is stamped with this row's id before resending.
                                    // Setting the started flag makes the redraw show the progress
                                    // bar at once.
                                    packet.id = (int) id;
                                    MessageSender messageSender = new MessageSender(mContext, adapter.getSipService());
                                    messageSender.resendAttachedMessage(packet);
                                    isUpDownloaderStarted = true;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else
                        holder.mesageTime.setCompoundDrawables(null, null, null, null);
                }
            } else {
                // incoming file
                if (packet.body.equals("")) {
                    // An empty body on an incoming image means the file has not been downloaded
                    // yet.
                    final FileUpDownloader fileUpDownloader = FileUpDownloader.getInstance();
                    // Shared download action, also reattached by the cancel handler below to
                    // restore the download button.
                    final OnClickListener download = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            fileUpDownloader.download(id, packet.fileServerPath, mContext);
                            isUpDownloaderStarted = true;
                            v.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    };
                    // When no transfer is running, auto-download settings decide between starting
                    // at once and showing a download button.
                    if (!fileUpDownloader.isProcessing(id)) {
                        // check if auto download settings activated for current
                        // file
                        upDownPercent = fileUpDownloader.getProcess(id);
                        if (FileUpDownloader.canAutoStart(packet, mContext)) {
                            fileUpDownloader.download(id, packet.fileServerPath, mContext);
                            isUpDownloaderStarted = true;
                        } else {
                            processButton.setVisibility(View.VISIBLE);
                            processButton.setImageResource(R.drawable.portal_download);
                            processButton.setOnClickListener(download);
                        }
                    } else {
                        processButton.setVisibility(View.VISIBLE);
                        processButton.setImageResource(R.drawable.portal_cancel);
                        // Cancelling here swaps the button back to download in place without
                        // refreshing the adapter.
                        processButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                progressBar.clearAnimation();
                                progressBar.setVisibility(View.GONE);
                                processButton.setImageResource(R.drawable.portal_download);
                                processButton.setOnClickListener(download);
                                fileUpDownloader.cancelProcess(id);
                                isUpDownloaderStarted = false;
                            }
                        });
                    }
                    // Registered on each render of an undownloaded row, with this row as the key.
                    fileUpDownloader.setOnChangeListener(instance, new FileUpDownloader.OnStateChangeListener() {

                        @Override
                        public void onChanged(final int lastPercent, final int currentPercent) {
                            upDownPercent = currentPercent;
                            // At 100% the row takes packet.body as its file path, then hides the
                            // controls and redraws. The next getView sees a non-empty path with
                            // initialized still false, and decodes the downloaded file.
                            if (currentPercent == 100) {
                                isUpDownloaderStarted = false;
                                filePath = packet.body;
                                progressBar.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (progressBar.getTag() != instance) return;
                                        progressBar.setVisibility(View.GONE);
                                        processButton.setVisibility(View.GONE);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            progressBar.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (progressBar.getTag() != instance) return;
                                    if (upDownPercent > 10) {
                                        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress",
                                                lastPercent, upDownPercent);
                                        animation.setDuration(3000);
                                        animation.setInterpolator(new DecelerateInterpolator());
                                        animation.start();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    progressBar.setVisibility(View.GONE);
                    processButton.setVisibility(View.GONE);
                }
                convertView.findViewById(R.id.message_row_layout).setBackgroundResource(
                        ThemeManager.getDrawableId(mContext, "chat_bubble_incoming"));
                lp.gravity = Gravity.LEFT;
                lp_image.gravity = Gravity.LEFT;
                ((LinearLayout.LayoutParams) holder.mesageTime.getLayoutParams()).gravity = Gravity.LEFT;
                ((LinearLayout.LayoutParams) holder.lifeSpan.getLayoutParams()).gravity = Gravity.LEFT;
                holder.mesageTime.setCompoundDrawables(null, null, null, null);
            }

            // The bar spins back and forth, 0 to 360 degrees every 3 seconds for up to 1000
            // repeats. Its progress is floored at 10: 4% shows 10, 57% shows 57.
            if (isUpDownloaderStarted) {
                progressBar.setVisibility(View.VISIBLE);
                ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(progressBar,
                        "rotation", 0f, 360f);
                rotationAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                rotationAnimator.setDuration(3000);
                rotationAnimator.setRepeatCount(1000);
                rotationAnimator.start();
                if (upDownPercent <= 10) {
                    progressBar.setProgress(10);
                } else {
                    progressBar.setProgress(upDownPercent);
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }
            // A stored copy of the message adds its location text in front of the date already in
            // the time view.
            MessageOperations mo = new MessageOperations(mContext);
            MessageHelperPojo storedMessage = mo.getMessage((int) id);
            if (storedMessage != null)
                holder.mesageTime.setText(storedMessage.getLocationStr() + "  " + holder.mesageTime.getText());

            if (imgBitmap != null) {
                if (shapedBitmap == null) {
                    // adjusting image size
                    float rate = 500f / imgBitmap.getWidth();
                    float imgHeight = rate * imgBitmap.getHeight();
                    if (imgHeight < 0)
                        imgHeight *= -1;
                    else if (imgHeight == 0)
                        imgHeight = imgBitmap.getHeight();
                    // The mask is the bubble background drawn onto a transparent bitmap of the
                    // target size.
                    Bitmap mask = Bitmap.createBitmap(500, (int) imgHeight, Config.ARGB_8888);
                    Drawable drawable = convertView.findViewById(R.id.message_row_layout).getBackground();
                    Canvas canvas = new Canvas(mask);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);

                    Bitmap mutableBitmap = Bitmap.createScaledBitmap(imgBitmap, mask.getWidth(), mask.getHeight(), true);
                    Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Config.ARGB_8888);
                    Canvas mCanvas = new Canvas(result);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // DST_IN keeps the scaled image only where the mask is opaque, so the picture
                    // takes the bubble's outline.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    mCanvas.drawBitmap(mutableBitmap, 0, 0, null);
                    mCanvas.drawBitmap(mask, 0, 0, paint);
                    paint.setXfermode(null);
                    holder.messageImage.setImageBitmap(result);
                    holder.messageImage.setScaleType(ScaleType.FIT_XY);
                    // Cached so later redraws skip the scaling and masking. The shape from this
                    // first render is kept even if the background changes.
                    shapedBitmap = result;
                } else {
                    holder.messageImage.setImageBitmap(shapedBitmap);
                    holder.messageImage.setScaleType(ScaleType.FIT_XY);
                }

                // The bubble's layout params are written back only inside this branch, where a
                // bitmap exists.
                convertView.findViewById(R.id.message_row_layout).setLayoutParams(lp);
                // Group messages label the image with the sender's contact name from packet.from,
                // at 13sp. Otherwise the text view is hidden.
                if (this.groupFromNumber != null) {
                    holder.text.setVisibility(View.VISIBLE);
                    holder.text.setText(ContactsList.getName(packet.from, mContext) + ":");
                    holder.text.setTextSize(13);
                } else
                    holder.text.setVisibility(View.GONE);

                holder.messageImage.setVisibility(View.VISIBLE);
            }
        }
        // -1 means no lifespan; any other value is shown as the raw remaining-seconds number.
        if (lifeSpan != -1) {
            holder.lifeSpan.setVisibility(View.VISIBLE);
            holder.lifeSpan.setText(lifeSpan + "");
        } else
            holder.lifeSpan.setVisibility(View.GONE);
        // The shared row layout also carries file name and info views, which are hidden for
        // images, while the image container is shown.
        holder.mesageTime.setVisibility(View.VISIBLE);
        holder.messageRowImageLayout.setVisibility(View.VISIBLE);
        holder.fileInfo.setVisibility(View.GONE);
        holder.fileName.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Reads and writes the same field as getFilePath and setFilePath.
     */
    public String getMessage() {
        return filePath;
    }

    public void setMessage(String message) {
        this.filePath = message;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setMine(boolean isMine) {
        this.isMine = isMine;
    }

    public boolean isStatusMessage() {
        return isStatusMessage;
    }

    public void setStatusMessage(boolean isStatusMessage) {
        this.isStatusMessage = isStatusMessage;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public void setDate(Date date) {
        this.date = date;
    }

    public void setGroupFromNumber(String groupFromNumber) {
        this.groupFromNumber = groupFromNumber;
    }

    public String getGroupFromNumber() {
        return groupFromNumber;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return null;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Once initialized is true, a new path is not decoded by getView, so the displayed bitmap
     * stays the first one.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
