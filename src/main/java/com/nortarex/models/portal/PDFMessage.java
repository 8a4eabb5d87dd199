/*
 * Builds the chat-list row for a PDF attachment: it picks bubble side and colours, shows
 * delivery-state icons for sent files, drives upload and download controls, and opens the file in
 * an external viewer when the icon is tapped. The file path starts as the packet body. An incoming
 * message with an empty body has no local file yet, so getView starts or offers a download through
 * the shared FileUpDownloader and registers a progress listener under this row. The progress
 * percent and started flag live in fields, so later getView calls caused by notifyDataSetChanged
 * redraw the bar from the latest values. The progress bar's tag holds this row, and posted updates
 * check it so a recycled view showing another row is left alone.
 */
package com.nortarex.models.portal;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarex.message.PortalAdapter;
import com.nortarex.message.PortalAdapter.ViewHolder;
import com.nortarex.models.ComPacket;
import com.nortarex.models.MessageHelperPojo;
import com.nortarex.utils.FileUpDownloader;
import com.nortarex.utils.IOManager;
import com.nortarex.utils.MessageSender;
import com.nortarex.utils.ThemeManager;
import com.normetix.db.MessageOperations;
import com.normetix.widgets.ContactsList;
import com.talratra.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PDFMessage extends PortalRow
{	
	
	/**
	 * Selects the outgoing layout (right side, delivery ticks, resend or cancel) over the incoming
	 * one (left side, download or cancel).
	 */
	boolean isMine;	
	boolean isStatusMessage;	
	String filePath;
	/**
	 * Decoded from the pdf drawable on the first getView and reused by every later bind of this
	 * row.
	 */
	Bitmap imgBitmap = null;
	
	
	/**
	 * Always this row; it is used as the listener key and as the progress bar tag, which the
	 * posted runnables compare against.
	 */
	private PortalRow instance;
	
	/**
	 * A non-null value marks a group message, so the sender's name is shown above the icon.
	 */
	String groupFromNumber = null;
	
	/**
	 * These two fields are shared between getView and the downloader callbacks; the callbacks only
	 * record values and post view work through progressBar.post.
	 */
	private boolean isUpDownloaderStarted = false;
	private int upDownPercent = 0;

	
	/**
	 * Takes the file path from packet.body and clears the status flag; a lifeSpan of -1 hides the
	 * counter in getView.
	 */
	public PDFMessage(long id, ComPacket packet, boolean mine, long date, int lifeSpan)
	{
		
		this.packet = packet;
		filePath = packet.body;
		this.isMine = mine;
		this.isStatusMessage = false;
		this.date = new Date( date );
		this.id = id;	
		this.lifeSpan = lifeSpan;
		this.instance = this;
		
	}
	
	/**
	 * Same as the other constructor, but also sets the group sender number so the name label is
	 * shown.
	 */
	public PDFMessage(long id, ComPacket packet, boolean mine, long date, String groupFromNumber, int lifeSpan)
	{	
		this.packet = packet;
		filePath = packet.body;
		this.isMine = mine;
		this.isStatusMessage = false;
		this.date = new Date( date );
		this.groupFromNumber = groupFromNumber;
		this.id = id;
		this.lifeSpan = lifeSpan;
		this.instance = this;
	}

	/**
	 * The holder argument only supplies the adapter; when convertView is recycled, the holder
	 * stored in its tag replaces it.
	 */
	@SuppressLint("ResourceAsColor") 
	@Override
	public View getView(final Context mContext, View convertView, ViewGroup parent, ViewHolder holder)
	{	
		final PortalAdapter adapter = holder.adapter;
		
		if(imgBitmap == null){
			imgBitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.pdf);
		}
		// A fresh view is inflated and its child views are cached in the holder. The HH:mm time
		// set here is replaced by the full date format a few lines below.
		if( convertView == null ) 
		{
			convertView = LayoutInflater.from(mContext).inflate( R.layout.sms_row, parent, false );	
			holder.text = (TextView)convertView.findViewById( R.id.message_text );
			holder.text.setText("");
			holder.mesageTime = (TextView)convertView.findViewById( R.id.message_time );		
			holder.messageImage = (ImageView)convertView.findViewById( R.id.message_image );
			SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm" );
			
			holder.messageImage.setImageBitmap(imgBitmap);
			holder.lifeSpan = (TextView)convertView.findViewById( R.id.message_lifespan );
			holder.messageRowImageLayout = (RelativeLayout) convertView.findViewById(R.id.message_row_image_layout);
			holder.fileName = (TextView)convertView.findViewById( R.id.message_file_name );
			holder.fileInfo = (TextView)convertView.findViewById( R.id.message_file_info );
			holder.mesageTime.setText(sdf.format( date ));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The bar and button are hidden on every bind so a recycled view never keeps another row's
		// controls; the branches below show them again as needed.
		final ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.message_progressbar);
		progressBar.setVisibility(View.GONE);
		progressBar.setTag(instance);
		final ImageButton processButton = (ImageButton)convertView.findViewById(R.id.message_process_button);
		processButton.setVisibility(View.GONE);
		
		// Builds a file Uri from filePath and asks for any activity that views application/pdf; if
		// none exists, a toast is shown instead of letting the exception escape.
		holder.messageImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        File file = new File(filePath);
		        Uri uri = Uri.fromFile(file);

		        try {

		            Intent intentUrl = new Intent(Intent.ACTION_VIEW);
		            intentUrl.setDataAndType(uri,"application/pdf");
		            intentUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		            mContext.startActivity(intentUrl);

		        } catch (ActivityNotFoundException e) {
		        	Toast toast = Toast.makeText(mContext, "No PDF Viewer Installed", Toast.LENGTH_LONG);
		        	toast.show();
		        }
			}
		});
		
		SimpleDateFormat sdf = new SimpleDateFormat( "dd-MM-yyyy HH:mm" );
		holder.mesageTime.setText(sdf.format( date ));
		// These layout params are changed in place; lp is applied again further down through
		// setLayoutParams, while lp_image relies on the in-place change.
		LayoutParams lp = (LayoutParams)convertView.findViewById( R.id.message_row_layout ).getLayoutParams();
		LayoutParams lp_image = (LayoutParams)convertView.findViewById(R.id.message_row_image_layout).getLayoutParams();
		
		// Status messages drop the bubble background and sit on the left in the text-field colour.
		if(isStatusMessage()) {
			holder.text.setBackgroundDrawable(null);		
			lp.gravity = Gravity.LEFT;

			holder.text.setTextColor(mContext.getResources().getColor(R.color.textFieldColor));
		} else {
			LinearLayout.LayoutParams params = null;
			if(isMine()) {
				convertView.findViewById( R.id.message_row_layout    ).setBackgroundResource(ThemeManager.getDrawableId(mContext, "chat_bubble_outgoing"));		
				lp.gravity = Gravity.RIGHT;
				
				lp_image.gravity = Gravity.RIGHT;
				
				params = (LinearLayout.LayoutParams) holder.mesageTime.getLayoutParams();
				params.gravity = Gravity.RIGHT;
				
				params = (LinearLayout.LayoutParams) holder.lifeSpan.getLayoutParams();
				params.gravity = Gravity.RIGHT;
				

				MessageOperations mo = new MessageOperations(mContext); 
				
				// The stored message is looked up by id cast to int; with no stored row, no state
				// icon or upload control is set.
				if(mo.getMessage((int)id) != null)
				{
					int state = mo.getMessage((int)id).getState();

					// Each delivery state gets its own icon with fixed bounds: one tick is 17 by
					// 25, the two-tick icons are 25 by 25, and the clock is 19 by 19.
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
						// A message still waiting to send is either uploading right now, which
						// gives a cancel button and a progress listener, or stalled, which gives a
						// resend button.
						final FileUpDownloader fileUpDownloader = FileUpDownloader.getInstance();
						if(fileUpDownloader.isProcessing(id)){
							upDownPercent = fileUpDownloader.getProcess(id);
							isUpDownloaderStarted = true;
							// Records each new percent and clears the started flag at 100. The
							// animation from lastPercent runs only above 10, because getView pins
							// the bar at 10 below that.
							fileUpDownloader.setOnChangeListener(instance, new FileUpDownloader.OnStateChangeListener() {
								@Override
								public void onChanged(final int lastPercent, int currentPercent) {
									upDownPercent = currentPercent;
									if(currentPercent == 100){
										isUpDownloaderStarted = false;
									}
									progressBar.post(new Runnable() {
										@Override
										public void run() {
											if (progressBar.getTag() != instance) return;
											if(upDownPercent > 10){
												ObjectAnimator animation = ObjectAnimator.ofInt (progressBar, "progress", lastPercent, upDownPercent);
												animation.setDuration (3000); //in milliseconds
												animation.setInterpolator (new DecelerateInterpolator());
												animation.start();
											}
										}
									});
								}
							});
							processButton.setVisibility(View.VISIBLE);
							processButton.setImageResource(R.drawable.portal_cancel);
							// Cancelling hides the controls, stops the transfer, resets the
							// percent and rebinds the list so the row falls back to the resend
							// button.
							processButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									progressBar.clearAnimation();
									progressBar.setVisibility(View.GONE);
									v.setVisibility(View.GONE);
									fileUpDownloader.cancelProcess(id);
									upDownPercent = 0;
									adapter.notifyDataSetChanged();
								}
							});
						}else{
							isUpDownloaderStarted = false;
							processButton.setVisibility(View.VISIBLE);
							processButton.setImageResource(R.drawable.portal_resend);
							// Resending stamps the row id onto the packet before handing it to
							// MessageSender, then sets the started flag so the next bind shows
							// progress.
							processButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									packet.id = (int)id;
									MessageSender messageSender = new MessageSender(mContext, adapter.getSipService());
									messageSender.resendAttachedMessage(packet);
									isUpDownloaderStarted = true;
									adapter.notifyDataSetChanged();
								}
							});
						}					
					} else {
						holder.mesageTime.setCompoundDrawables(null, null, null, null);
					}
				}
			} else {
				// An empty body on an incoming message means no local file path yet, so the row
				// needs download handling.
				if(packet.body.equals("")) {
					final FileUpDownloader fileUpDownloader = FileUpDownloader.getInstance();
					// Shared by the manual download button and by the cancel handler, which puts
					// this listener back after cancelling.
					final View.OnClickListener download = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							fileUpDownloader.download(id, packet.fileServerPath, mContext);
							isUpDownloaderStarted = true;
							v.setVisibility(View.GONE);
							adapter.notifyDataSetChanged();
						}
					};
					// With no transfer running, the download starts by itself when canAutoStart
					// allows it; otherwise the user must press the download button.
					if(!fileUpDownloader.isProcessing(id)){
						upDownPercent = fileUpDownloader.getProcess(id);
						if(FileUpDownloader.canAutoStart(packet, mContext)){
							fileUpDownloader.download(id, packet.fileServerPath, mContext);
							isUpDownloaderStarted = true;
						}else{
							//Wait for the user to start downloading the file
							processButton.setVisibility(View.VISIBLE);
							processButton.setImageResource(R.drawable.portal_download);
							processButton.setOnClickListener(download);
						}										
					}else{
						processButton.setVisibility(View.VISIBLE);
						processButton.setImageResource(R.drawable.portal_cancel);
						
						// Cancel turns the button back into a download button in place, without
						// asking the adapter to rebind.
						processButton.setOnClickListener(new View.OnClickListener() {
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
					// At 100 percent, packet.body is copied into filePath so the viewer intent
					// uses the path the packet now holds, then the controls are hidden and the
					// list is rebound.
					fileUpDownloader.setOnChangeListener(instance, new FileUpDownloader.OnStateChangeListener() {
						@Override
						public void onChanged(final int lastPercent, int currentPercent) {
							upDownPercent = currentPercent;
							if(currentPercent == 100){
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
									if(upDownPercent > 10){
										ObjectAnimator animation = ObjectAnimator.ofInt (progressBar, "progress", lastPercent, upDownPercent);
										animation.setDuration (3000); //in milliseconds
										animation.setInterpolator (new DecelerateInterpolator());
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
				convertView.findViewById( R.id.message_row_layout    ).setBackgroundResource(ThemeManager.getDrawableId(mContext, "chat_bubble_incoming"));		
				lp.gravity = Gravity.LEFT;
				
				lp_image.gravity = Gravity.LEFT;
				
				params = (LinearLayout.LayoutParams) holder.mesageTime.getLayoutParams();
				params.gravity = Gravity.LEFT;
				
				params = (LinearLayout.LayoutParams) holder.lifeSpan.getLayoutParams();
				params.gravity = Gravity.LEFT;
				
				holder.mesageTime.setCompoundDrawables(null, null, null, null);
				
			}
			
			
			// While a transfer is flagged, the bar spins through 0 to 360 degrees over 3000 ms,
			// reversing each repeat. Its progress has a floor of 10: for example, 4 percent shows
			// as 10 and 55 shows as 55.
			if(isUpDownloaderStarted){
				progressBar.setVisibility(View.VISIBLE);
				ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(progressBar,
						"rotation", 0f, 360f);
				rotationAnimator.setRepeatMode(ValueAnimator.REVERSE);
				rotationAnimator.setDuration(3000);
				rotationAnimator.setRepeatCount(1000);
				rotationAnimator.start();
				if(upDownPercent <= 10){
					progressBar.setProgress(10);
				}else{
					progressBar.setProgress(upDownPercent);
				}
			}
			else{
				progressBar.setVisibility(View.GONE);
			}
			
			
			// Puts the stored location string and two spaces in front of the time text that was
			// already set.
			MessageOperations mo = new MessageOperations(mContext);
			MessageHelperPojo storedMessage = mo.getMessage((int)id);
			
			if(storedMessage != null) {
				holder.mesageTime.setText(   storedMessage.getLocationStr() + "  " + holder.mesageTime.getText()   );
			}
		
			// imgBitmap is set at the top of getView, so this block runs unless decoding returned
			// null. It also applies the bubble's changed layout params.
			if(imgBitmap != null) {
				
				holder.messageImage.setImageBitmap(imgBitmap);
				holder.messageImage.setScaleType(ScaleType.FIT_XY);
				convertView.findViewById( R.id.message_row_layout ).setLayoutParams(lp);
				// In group chats, the sender's contact name with a colon appears in 13sp text
				// above the icon.
				if (groupFromNumber != null) {
					holder.text.setVisibility(View.VISIBLE);				
					holder.text.setText(ContactsList.getName(packet.from, mContext) + ":");
					holder.text.setTextSize(13);
				}
				else
				{
					holder.text.setVisibility(View.GONE);
				}
				holder.messageImage.setVisibility(View.VISIBLE);
			}
			
			
		
		}
		
		// A lifeSpan of -1 hides the counter; any other value is shown as plain text.
		if(this.lifeSpan != -1) { 
			holder.lifeSpan.setVisibility(View.VISIBLE);
			holder.lifeSpan.setText("" + this.lifeSpan);

		} else { 
			holder.lifeSpan.setVisibility(View.GONE);

		}
		
		holder.mesageTime.setVisibility(View.VISIBLE);
		holder.messageRowImageLayout.setVisibility(View.VISIBLE);
		holder.fileInfo.setVisibility(View.VISIBLE);
		holder.fileName.setVisibility(View.VISIBLE);
		// Names of 15 or more characters are cut to their first 15 and get "..." added. For
		// example, "QuarterlyReport2.pdf" becomes "QuarterlyReport...", and a name of exactly 15
		// characters keeps all of them plus "...".
		String tmpFileName = packet.fileName;
		if(tmpFileName.length() >= 15)
			tmpFileName = tmpFileName.substring(0,15) + "...";
		
		holder.fileName.setText(tmpFileName);
		// Shows the formatted file size followed by the upper-cased extension, for example "PDF".
		holder.fileInfo.setText(IOManager.getFileSizeString(packet.fileSize)+" " + packet.extension.toUpperCase());
		
		return convertView;
	}
	
	/**
	 * Returns the same path as getFilePath; the setter below writes the same field as setFilePath.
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
	
	public void setStatusMessage(boolean statusMessage) { 
		isStatusMessage = statusMessage;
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
	public void setId( long id ) {
		this.id = id;
	}
	
	
	@Override
	public String toString() {
		return null;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
