/*
 * Builds the chat-list row for a voice-recording attachment and drives its upload or download
 * progress through the shared FileUpDownloader. For an outgoing recording still waiting to send,
 * it shows a cancel button while an upload runs or a resend button otherwise. For an incoming
 * recording whose packet body is empty, it starts the download on its own when allowed, or offers
 * a download button. Progress arrives through a listener registered under this message object.
 * That listener stores the percentage in fields on the message, so later getView calls can rebuild
 * the progress bar when the adapter redraws. Tapping the voice icon opens the local file in a
 * viewer activity.
 */
package com.nortarex.models.portal;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortarex.message.PortalAdapter;
import com.nortarex.models.ComPacket;
import com.nortarex.models.MessageHelperPojo;
import com.nortarex.utils.FileUpDownloader;
import com.nortarex.utils.IOManager;
import com.nortarex.utils.MessageSender;
import com.nortarex.utils.ThemeManager;
import com.normetix.db.MessageOperations;
import com.normetix.widgets.ContactsList;
import com.talratra.R;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class VoiceRecordMessage extends PortalRow{
	/**
	 * Set on the image view only when a row is first inflated.
	 */
	Bitmap imgBitmap=null;
	/**
	 * Non-null only for group recordings; it makes getView show the sender's name above the icon.
	 */
	String groupFromNumber=null;
	boolean isMine;
	boolean isStatusMessage;
	/**
	 * Kept on the message rather than the view, so a redraw triggered by notifyDataSetChanged
	 * still shows the progress bar while a transfer runs.
	 */
	private boolean isUpDownloaderStarted = false;
	/**
	 * Last percentage reported by FileUpDownloader; the progress bar shows at least 10 even when
	 * this is lower.
	 */
	private int upDownPercent=0;
	/**
	 * Local path of the recording, copied from packet.body; the icon's click handler opens it.
	 */
	String filePath;
	/**
	 * Used as the progress bar's tag and as the key for FileUpDownloader listeners, so callbacks
	 * can tell whether a bar still belongs to this message.
	 */
	private PortalRow instance;
	
	//Voice record message
	public VoiceRecordMessage(long id, ComPacket packet, boolean isMine,long date, int lifeSpan) {
		this.packet=packet;
		this.filePath=packet.body;
		this.isMine=isMine;
		this.isStatusMessage=false;
		this.date=new Date(date);	
		this.id=id;
		this.lifeSpan=lifeSpan;
		instance=this;
	}
	
	//Group voice record message
	public VoiceRecordMessage(long id, ComPacket packet, boolean isMine,long date, String groupFromNumber, int lifeSpan) {
		this.packet=packet;
		this.filePath=packet.body;
		this.isMine=isMine;
		this.isStatusMessage=false;
		this.date=new Date(date);
		this.groupFromNumber=groupFromNumber;
		this.id=id;
		this.lifeSpan=lifeSpan;
		instance=this;
	}
	
	
	@Override
	public View getView(final Context mContext,View convertView, ViewGroup parent, PortalAdapter.ViewHolder holder) {
		// Read from the incoming holder before it may be replaced by the recycled view's tag, so
		// the click and progress callbacks can refresh the list.
		final PortalAdapter adapter=holder.adapter;
		// A row is only inflated when there is no view to recycle; the holder stored as the tag is
		// reused otherwise.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sms_row, parent, false);

			holder.text = (TextView) convertView.findViewById(R.id.message_text);
			holder.text.setText("");
			
			holder.mesageTime = (TextView) convertView
					.findViewById(R.id.message_time);
			holder.messageImage=(ImageView) convertView.findViewById(R.id.message_image);
			SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy HH:mm");
			holder.lifeSpan=(TextView) convertView.findViewById(R.id.message_lifespan);
			holder.messageImage.setImageBitmap(imgBitmap);
			holder.fileInfo=(TextView) convertView.findViewById(R.id.message_file_info);
			holder.messageRowImageLayout=(RelativeLayout) convertView.findViewById(R.id.message_row_image_layout);
			holder.fileName=(TextView) convertView.findViewById(R.id.message_file_name);
			holder.mesageTime.setText(sdf.format(date));
			MessageOperations mo=new MessageOperations(mContext);
			MessageHelperPojo storedMessage=mo.getMessage((int) id);
			if(storedMessage!=null){
				holder.mesageTime.setText(storedMessage.getLocationStr()+"  "+holder.mesageTime.getText());
			}

			convertView.setTag(holder);
		} else {
			holder = (PortalAdapter.ViewHolder) convertView.getTag();
		}
		final ProgressBar progressBar=(ProgressBar) convertView.findViewById(R.id.message_progressbar);
		progressBar.setVisibility(ProgressBar.GONE);
		// A recycled view gets a new tag, so runnables posted for an earlier message return
		// without touching it.
		progressBar.setTag(instance);
		final ImageButton processButton=(ImageButton) convertView.findViewById(R.id.message_process_button);
		processButton.setVisibility(View.GONE);
		holder.text.setText("");

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) convertView
				.findViewById(R.id.message_row_layout).getLayoutParams();
		LinearLayout.LayoutParams lp_image = (LinearLayout.LayoutParams) convertView
				.findViewById(R.id.message_row_image_layout).getLayoutParams();
		
		if (isMine()) {
			convertView.findViewById(R.id.message_row_layout)
					.setBackgroundResource(ThemeManager.getDrawableId(mContext,"chat_bubble_outgoing"));
			
			lp.gravity = Gravity.RIGHT;
			lp_image.gravity=Gravity.RIGHT;
			LinearLayout.LayoutParams lpMessageTime = (LinearLayout.LayoutParams) holder.mesageTime
					.getLayoutParams();
			lpMessageTime.gravity=Gravity.RIGHT;
			LinearLayout.LayoutParams lpLifeSpan = (LinearLayout.LayoutParams) holder.lifeSpan
					.getLayoutParams();
			lpLifeSpan.gravity=Gravity.RIGHT;
			MessageOperations mo=new MessageOperations(mContext);
			// Only sent messages with a stored record get a state icon; without a record the time
			// keeps whatever icon it had.
			if(mo.getMessage((int) id)!=null){
				int state=mo.getMessage((int) id).getState();
				Drawable image;
				
				if(state == MessageHelperPojo.STATE_SERVER_RECEIVED){
					 image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "one_tick"));
					 image.setBounds(0, 0, 17, 25);
					 holder.mesageTime.setCompoundDrawables(null, null, image, null);
				}else if(state == MessageHelperPojo.STATE_REMOTE_RECEIVED){
					 image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "two_tick"));
					 image.setBounds(0, 0, 25, 25);
					 holder.mesageTime.setCompoundDrawables(null, null, image, null);
				}else if(state == MessageHelperPojo.STATE_REMOTE_READ){
					 image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "two_tick_green"));
					 image.setBounds(0, 0, 25, 25);
					 holder.mesageTime.setCompoundDrawables(null, null, image, null);
				}else if(state == MessageHelperPojo.STATE_WAITING_FOR_SEND){
					image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "clock"));
					 image.setBounds(0, 0, 19, 19);
					 holder.mesageTime.setCompoundDrawables(null, null, image, null);
					 
					 final FileUpDownloader fileUpDownloader=FileUpDownloader.getInstance();
					 // An upload is already running for this id, so the current percentage is
					 // taken over and the listener updates the bar as it advances.
					 if(fileUpDownloader.isProcessing(id)){
						 this.upDownPercent=fileUpDownloader.getProcess(id);
						 isUpDownloaderStarted=true;
						 fileUpDownloader.setOnChangeListener(instance,new FileUpDownloader.OnStateChangeListener() {
							@Override
							public void onChanged(final int lastPercent,final int currentPercent) {
								upDownPercent=currentPercent;
								// Reaching 100 clears the started flag, so the next redraw hides
								// the progress bar.
								if(currentPercent==100){
									isUpDownloaderStarted=false; 
								}
								progressBar.post(new Runnable() {
									@Override
									public void run() {
										if (progressBar.getTag() != instance) return;
										// Animates only above 10, because the redraw code shows 10
										// as the lowest progress; the bar moves from the previous
										// to the new percentage over 3000 ms, slowing near the
										// end.
										if(upDownPercent>10){
											ObjectAnimator animation = ObjectAnimator.ofInt (progressBar, 
													"progress", lastPercent, upDownPercent); // animation for progress gradually increasing
											animation.setDuration (3000); //in milliseconds
											animation.setInterpolator (new DecelerateInterpolator());
											animation.start ();
										}
									}
								});
							}
						 });

						 processButton.setVisibility(View.VISIBLE);
						 processButton.setImageResource(R.drawable.portal_cancel);
						 // Cancelling hides the bar and button, resets the percentage and redraws
						 // the list, after which isProcessing should no longer hold for this id.
						 processButton.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
								 progressBar.clearAnimation();
								 progressBar.setVisibility(ProgressBar.GONE);
								 v.setVisibility(View.GONE);
								 fileUpDownloader.cancelProcess(id);
								 upDownPercent=0;
								 adapter.notifyDataSetChanged();
							 }
						 });
					}else{
						// A waiting message with no running upload is offered a resend, which
						// sends the packet again under this row's id and marks the transfer as
						// started so the bar appears on redraw.
						isUpDownloaderStarted=false;
						processButton.setVisibility(View.VISIBLE);
						processButton.setImageResource(R.drawable.portal_resend);
						processButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								packet.id=(int) id;
								MessageSender messageSender=new MessageSender(mContext, adapter.getSipService());
								messageSender.resendAttachedMessage(packet);
								isUpDownloaderStarted=true;
								adapter.notifyDataSetChanged();
							}
						});
					}
					 
				}else{
					holder.mesageTime.setCompoundDrawables(null, null, null, null);
				}
			}
		} else {

			// A non-empty body means the recording is already on the device, so no download
			// controls are shown.
			if(!packet.body.equals("")){
				progressBar.setVisibility(ProgressBar.GONE);
				processButton.setVisibility(View.GONE);
			}else{
				/************** Download Process ***************/
				final FileUpDownloader fileUpDownloader=FileUpDownloader.getInstance();
				 final View.OnClickListener download = new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 fileUpDownloader.download(id, packet.fileServerPath, mContext);
						 isUpDownloaderStarted=true;
						 v.setVisibility(View.GONE);
						 adapter.notifyDataSetChanged();
					 }
				 };
				 // With no running download, the stored percentage is read, then the download
				 // starts on its own if canAutoStart allows it; otherwise the user must press the
				 // download button.
				 if(!fileUpDownloader.isProcessing(id)){
					 this.upDownPercent=fileUpDownloader.getProcess(id);
					 if(FileUpDownloader.canAutoStart(packet, mContext)){
						 fileUpDownloader.download(id, packet.fileServerPath, mContext);
						 isUpDownloaderStarted=true;
					 }else{
						 processButton.setVisibility(View.VISIBLE);
						 processButton.setImageResource(R.drawable.portal_download);
						 processButton.setOnClickListener(download);
					 }
				 }else{
					 // While a download runs, the button cancels it and swaps back to the download
					 // image and handler; no list refresh is requested here.
					 processButton.setVisibility(View.VISIBLE);
					 processButton.setImageResource(R.drawable.portal_cancel);
					 processButton.setOnClickListener(new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 progressBar.clearAnimation();
							 progressBar.setVisibility(ProgressBar.GONE);
							 processButton.setImageResource(R.drawable.portal_download);
							 processButton.setOnClickListener(download);
							 fileUpDownloader.cancelProcess(id);
							 isUpDownloaderStarted=false;
						 }
					 });
				 }
				 // Registered on every bind of an incoming recording without a body, whether or
				 // not a transfer is running.
				 fileUpDownloader.setOnChangeListener(instance,new FileUpDownloader.OnStateChangeListener() {
					@Override
					public void onChanged(final int lastPercent,final int currentPercent) {
						upDownPercent=currentPercent;
						if(currentPercent==100){
							isUpDownloaderStarted=false; 
							// Re-reads packet.body once the transfer is complete, so the icon
							// opens whatever path the body then holds.
							filePath=packet.body;
							progressBar.post(new Runnable() {
								@Override
								public void run() {
									
									if (progressBar.getTag() != instance) return;
									progressBar.setVisibility(ProgressBar.GONE);
									processButton.setVisibility(View.GONE);
									adapter.notifyDataSetChanged();
								}
							});
						}
						
						progressBar.post(new Runnable() {
							@Override
							public void run() {
								if (progressBar.getTag() != instance) return;
								if(upDownPercent>10){
									ObjectAnimator animation = ObjectAnimator.ofInt (progressBar,
											"progress", lastPercent, upDownPercent); // animation for progress gradually increasing
									animation.setDuration (3000); //in milliseconds
									animation.setInterpolator (new DecelerateInterpolator());
									animation.start ();
								}
							}
						});
					}
				 });
			}
			/************* Down load process end *******************/

			convertView.findViewById(R.id.message_row_layout)
					.setBackgroundResource(ThemeManager.getDrawableId(mContext,"chat_bubble_incoming"));
			
			lp.gravity = Gravity.LEFT;
			lp_image.gravity=Gravity.LEFT;
			LinearLayout.LayoutParams lpMessageTime = (LinearLayout.LayoutParams) holder.mesageTime
					.getLayoutParams();
			lpMessageTime.gravity=Gravity.LEFT;
			LinearLayout.LayoutParams lpLifeSpan = (LinearLayout.LayoutParams) holder.lifeSpan
					.getLayoutParams();
			lpLifeSpan.gravity=Gravity.LEFT;
			holder.mesageTime.setCompoundDrawables(null, null, null, null);
		}
		// While a transfer runs, the bar spins back and forth for 3000 ms per pass and shows at
		// least 10 percent: 4 percent displays as 10, 55 as 55.
		if(isUpDownloaderStarted){
			progressBar.setVisibility(ProgressBar.VISIBLE);
			ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(progressBar,
					"rotation", 0f, 360f);				
			rotationAnimator.setRepeatMode(ObjectAnimator.REVERSE);
			rotationAnimator.setDuration(3000);
			rotationAnimator.setRepeatCount(1000);
			rotationAnimator.start();
			if(upDownPercent<=10)
				progressBar.setProgress(10);
			else
				progressBar.setProgress(upDownPercent);
		}else{
			progressBar.setVisibility(ProgressBar.GONE);
		}
		
		holder.text.setTextSize(14);
		holder.messageImage.destroyDrawingCache();
		holder.messageImage.setVisibility(View.GONE);
		holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		// Group recordings show the sender's name in smaller text; other recordings hide the text
		// view so only the icon and file details remain.
		if(groupFromNumber!=null){
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(ContactsList.getName(packet.from, mContext)+":");
			holder.text.setTextSize(13);
		}else{
			holder.text.setVisibility(View.GONE);
		}
		holder.messageImage.setVisibility(View.VISIBLE);
		holder.messageImage.setImageResource(R.drawable.voice_icon);
		holder.messageImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent's data is replaced by setDataAndType, so the viewer gets a file URI
				// built from filePath with a video type.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(filePath));
						intent.setDataAndType(Uri.parse("file://" + filePath),"video/*"); 
				        mContext.startActivity(intent);
					}
				}).start();
			}
		});
		// Set again on every bind because the inflation branch runs only for new views, and a
		// recycled row would otherwise keep another message's time.
		SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy HH:mm");
		holder.mesageTime.setText(sdf.format(date));
		MessageHelperPojo storedMessage=new MessageOperations(mContext).getMessage((int) id);
		if(storedMessage!=null){
			holder.mesageTime.setText(storedMessage.getLocationStr()+"  "+holder.mesageTime.getText());
		}
		
		// -1 hides the lifespan label; any other value is shown as its number.
		if(lifeSpan!=-1){
			holder.lifeSpan.setVisibility(View.VISIBLE);
			holder.lifeSpan.setText(lifeSpan+"");
		}else{
			holder.lifeSpan.setVisibility(View.GONE);
		}
		
		holder.mesageTime.setVisibility(View.VISIBLE);
		
		holder.messageRowImageLayout.setVisibility(RelativeLayout.VISIBLE);
		holder.fileInfo.setVisibility(TextView.VISIBLE);
		holder.fileName.setVisibility(TextView.VISIBLE);
		// Names of 15 or more characters show their first 15 characters followed by "...", so even
		// a name of exactly 15 characters gets the dots.
		holder.fileName.setText(packet.fileName.length()>=15?packet.fileName.substring(0, 15)+"...":packet.fileName);
		// Shows the formatted size followed by the extension in upper case, so "amr" becomes
		// "AMR".
		holder.fileInfo.setText(IOManager.getFileSizeString(packet.fileSize)+" "+packet.extension.toUpperCase());
		
		return convertView;
	}

	@Override
	public String toString() {
		return null;
	}

	public boolean isMine() {
		return isMine;
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	/**
	 * Path the voice icon opens; a finished download may change it.
	 */
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	

}
