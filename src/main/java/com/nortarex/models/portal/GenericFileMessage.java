/*
 * Renders one file-attachment message as a row in the chat list, inflating or reusing a row view
 * through the adapter's view holder. getView picks a placeholder image from the file name, fills
 * the name and size labels, and then branches on direction. Outgoing rows show a delivery-state
 * icon and, while waiting to send, a cancel or resend button; incoming rows with an empty body
 * start or offer a download. Transfer progress comes from the shared FileUpDownloader singleton
 * through a change listener keyed by this row object. The fields imgBitmap, shapedBitmap,
 * upDownPercent and isUpDownloaderStarted carry state between getView calls, so the redraw that
 * follows notifyDataSetChanged shows the latest transfer state.
 */
package com.nortarex.models.portal;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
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

/**
 * The packet, id, date and lifeSpan fields are assigned here but declared outside this class; the
 * fields below are the attachment-specific state that persists across rebinds of the row.
 */
public class GenericFileMessage extends PortalRow{
	    
	/**
	 * Starts as packet.body, the local path of the file. An empty body marks an incoming file that
	 * is not yet on the device. A finished download copies packet.body back into this field.
	 */
	String filePath;
        boolean isMine;
        boolean isStatusMessage;
	boolean isImageFitToScreen;
	/**
	 * imgBitmap is the image put into the row's ImageView. shapedBitmap caches the finished image
	 * (the generic icon or a masked video thumbnail), so later binds reuse it instead of decoding
	 * or building it again.
	 */
	Bitmap imgBitmap=null;
	String groupFromNumber=null;
	Bitmap shapedBitmap=null;
	/**
	 * isUpDownloaderStarted decides whether the progress bar is shown near the end of getView.
	 * upDownPercent holds the last percentage reported by FileUpDownloader.
	 */
	private boolean isUpDownloaderStarted=false;
	private int upDownPercent=0;
	/**
	 * Self reference that keys the listener registered with FileUpDownloader and is stored as the
	 * progress bar's tag. Posted runnables compare the two and do nothing once the recycled view
	 * is bound to another row.
	 */
	private PortalRow instance;
	                
	/**
	 * Constructor for a one-to-one message. groupFromNumber stays null, so getView hides the text
	 * line and shows no sender name.
	 */
	public GenericFileMessage(long id, ComPacket packet, boolean isMine, long date, int lifeSpan) {
		this.packet = packet;
		this.filePath = packet.body;
		this.isMine = isMine;
                this.isStatusMessage = false;
                this.date = new Date(date);
                this.id = id;
                this.lifeSpan = lifeSpan;
			instance=this;

	}
	
	/**
	 * Constructor for a group message. A non-null groupFromNumber makes getView keep the text line
	 * visible and prefix the sender's contact name.
	 */
	public GenericFileMessage(long id, ComPacket packet, boolean isMine, long date, String groupFromNumber, int lifeSpan) {
		this.packet = packet;
		this.filePath = packet.body;
		this.isMine = isMine;
                this.isStatusMessage = false;
                this.date = new Date(date);
		this.groupFromNumber=groupFromNumber;
                this.id = id;
                this.lifeSpan = lifeSpan;
			instance=this;

	}
	
        
        
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final Context mContext, View convertView, ViewGroup parent, PortalAdapter.ViewHolder holder) {
            
                final PortalAdapter adapter = holder.adapter;
		// A new row inflates sms_row and looks up its child views once, storing them in the holder
		// kept as the view's tag. A recycled row takes its holder back from the tag, replacing the
		// holder passed in.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.sms_row, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.message_text);
			holder.mesageTime = (TextView) convertView.findViewById(R.id.message_time);
			holder.messageImage = (ImageView)convertView.findViewById(R.id.message_image);
	                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	                holder.messageRowImageLayout = (RelativeLayout) convertView.findViewById(R.id.message_row_image_layout);
			holder.fileName = (TextView) convertView.findViewById(R.id.message_file_name);
			holder.fileInfo = (TextView) convertView.findViewById(R.id.message_file_info);
			holder.messageImage.setImageBitmap(imgBitmap);
                        holder.lifeSpan = (TextView)convertView.findViewById(R.id.message_lifespan);
                        holder.mesageTime.setText(sdf.format(date));
			convertView.setTag(holder);
		} else {
			holder = (PortalAdapter.ViewHolder) convertView.getTag();
		}
		
		// Runs on the first bind only. Video names get the video border and leave shapedBitmap
		// null so a thumbnail can be built further down. Other files get the generic icon in both
		// fields, so later binds reuse it. The checks use contains, so an extension matches
		// anywhere in the name.
		if(imgBitmap==null && shapedBitmap==null){
			if(packet.fileName.contains(".mp4") || packet.fileName.contains(".3gp") 
			          	|| packet.fileName.contains(".avi") || packet.fileName.contains(".mkv")){
				imgBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.videomessage_border);
			}else{
				imgBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.genericfile);
				shapedBitmap= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.genericfile);
			}
			
		}
			holder.fileInfo.setVisibility(View.VISIBLE);
			holder.fileName.setVisibility(View.VISIBLE);
			// Names of 15 or more characters are cut to their first 15 plus "...". For example,
			// "quarterly_report.pdf" shows as "quarterly_repor...", and a name of exactly 15
			// characters keeps all of them with "..." appended.
			holder.fileName.setText(packet.fileName.length()>=15?packet.fileName.substring(0,15)+"...":packet.fileName);
			holder.fileInfo.setText(IOManager.getFileSizeString(packet.fileSize)+" "+packet.extension.toUpperCase());
			
		
			// A video with an empty body is not downloaded yet, so it keeps the border and the
			// name and size labels. Once the body holds a path, the labels are hidden and the
			// thumbnail stands alone.
			if(packet.fileName.contains(".mp4") || packet.fileName.contains(".3gp") 
					|| packet.fileName.contains(".avi") || packet.fileName.contains(".mkv")){
				if(packet.body.equals("")){
					imgBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.videomessage_border);
					holder.messageImage.setImageResource(R.drawable.videomessage_border);
				}else{
					holder.fileInfo.setVisibility(View.GONE);
									holder.fileName.setVisibility(View.GONE);
				}
			}else{
				holder.fileInfo.setVisibility(View.VISIBLE);
				holder.fileName.setVisibility(View.VISIBLE);
			}
			// The bar and button start hidden on every bind and are shown again only by the
			// branches below. The tag is reset to this row, so callbacks left from a previous
			// binding of the view are ignored.
			final ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.message_progressbar);
			progressBar.setVisibility(View.GONE);
			progressBar.setTag(instance);
			final ImageButton processButton = (ImageButton)convertView.findViewById(R.id.message_process_button);
			processButton.setVisibility(View.GONE);
                if (!isMine){
			holder.text.setText(filePath);
                } else {
                    holder.text.setText("");
                }
                // Replaces the HH:mm time set at inflation with a full date and time, for example
                // "05-03-2021 14:07".
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                holder.mesageTime.setText(sdf.format(date));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) convertView.findViewById(R.id.message_row_layout).getLayoutParams();
		LinearLayout.LayoutParams lp_image = (LinearLayout.LayoutParams) convertView.findViewById(R.id.message_row_image_layout).getLayoutParams();
                // Status messages get no bubble background, are aligned left and use the
                // text-field colour.
                if (isStatusMessage()){
                    holder.text.setBackgroundDrawable(null);
                    lp.gravity = Gravity.LEFT;
                    holder.text.setTextColor(mContext.getResources().getColor(R.color.textFieldColor));
                }else {
                if (isMine()) {
                    convertView.findViewById(R.id.message_row_layout).setBackgroundResource(ThemeManager.getDrawableId(mContext, "chat_bubble_outgoing"));
                    lp.gravity = Gravity.RIGHT;
			lp_image.gravity = Gravity.RIGHT;
                    LinearLayout.LayoutParams lpMessageTime = (LinearLayout.LayoutParams)holder.mesageTime.getLayoutParams();
                    lpMessageTime.gravity = Gravity.RIGHT;
                    holder.text.setVisibility(View.GONE);
                   
                    LinearLayout.LayoutParams lpLifeSpan = (LinearLayout.LayoutParams) holder.lifeSpan.getLayoutParams();
                    lpLifeSpan.gravity = Gravity.RIGHT;
				
                    // The stored message is looked up by id cast to int. Its state selects the
                    // icon to the right of the time: one tick for server received, two ticks for
                    // remote received, green ticks for read, a clock for waiting to send. Icon
                    // bounds are fixed pixel sizes.
                    MessageOperations mo = new MessageOperations(mContext);
                    if (mo.getMessage((int) id) != null){
		    int state = mo.getMessage((int) id).getState();
		    if (state == MessageHelperPojo.STATE_SERVER_RECEIVED) {			    
			    Drawable image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "one_tick"));

			    image.setBounds(0, 0, 17, 25);
			    holder.mesageTime.setCompoundDrawables(null, null, image, null);
		    } else if (state == MessageHelperPojo.STATE_REMOTE_RECEIVED) {
			    Drawable image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "two_tick"));
			    image.setBounds(0, 0, 25, 25);
			    holder.mesageTime.setCompoundDrawables(null, null, image, null);
		    } else if (state == MessageHelperPojo.STATE_REMOTE_READ){
			    Drawable image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "two_tick_green"));
			    image.setBounds(0, 0, 25, 25);
			    holder.mesageTime.setCompoundDrawables(null, null, image, null);
		    } else if (state == MessageHelperPojo.STATE_WAITING_FOR_SEND) {
			    Drawable image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "clock"));
			    image.setBounds(0, 0, 19, 19);
			    holder.mesageTime.setCompoundDrawables(null, null, image, null);
					// Only an outgoing row waiting to send deals with the uploader. If a transfer
					// for this id is running, the row picks up its percentage, listens for changes
					// and offers cancel; otherwise it offers resend.
					final FileUpDownloader fileUpDownloader=FileUpDownloader.getInstance();
					if(fileUpDownloader.isProcessing(id)){
						upDownPercent=fileUpDownloader.getProcess(id);
						isUpDownloaderStarted=true;
							fileUpDownloader.setOnChangeListener(instance,new FileUpDownloader.OnStateChangeListener() {
	
								@Override
								public void onChanged(final int lastPercent, int currentPercent) {
									upDownPercent=currentPercent;
									if(currentPercent==100){
										isUpDownloaderStarted=false;
									}
									progressBar.post(new Runnable() {
	
									@Override
									public void run() {
										if (progressBar.getTag() != instance) return;
										if(upDownPercent>10){
											ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress",lastPercent, upDownPercent);
								            animation.setDuration (3000);
								            animation.setInterpolator (new DecelerateInterpolator());
								            animation.start ();											
										}
	
									}
									});
	
								}
							});
							processButton.setVisibility(View.VISIBLE);
							processButton.setImageResource(R.drawable.portal_cancel);
							// Cancel stops the animation, hides the bar and button, cancels the
							// transfer for this id, resets the percentage and asks the adapter to
							// redraw.
							processButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									progressBar.clearAnimation();
									progressBar.setVisibility(View.GONE);
									v.setVisibility(View.GONE);
									fileUpDownloader.cancelProcess(id);
									upDownPercent=0;
									adapter.notifyDataSetChanged();
								}
							});									
					}else{
						isUpDownloaderStarted=false;

						processButton.setVisibility(View.VISIBLE);
						processButton.setImageResource(R.drawable.portal_resend);
						processButton.setOnClickListener(new View.OnClickListener() {
							
							 @Override
								public void onClick(View v) {
								 	// The packet is tagged with the row id before resending so the
								 	// sender works on the same stored message. Setting the started
								 	// flag makes the redraw show the progress bar.
								 	packet.id=(int)id;
									MessageSender messageSender=new MessageSender(mContext,adapter.getSipService());
									messageSender.resendAttachedMessage(packet);
									isUpDownloaderStarted=true;
								 	adapter.notifyDataSetChanged();
								}
						});
						}
			    }
			    else {
					// Sent, failed or unknown states other than the four above show no icon.
					holder.mesageTime.setCompoundDrawables(null, null, null, null);
			    }
                        
			}
                }else{
				// An incoming row with an empty body has not been downloaded. The shared download
				// listener starts the transfer from the server path, hides the clicked button and
				// redraws so the progress bar appears.
				if(packet.body.equals("")){
					final FileUpDownloader fileUpDownloader=FileUpDownloader.getInstance();
					final View.OnClickListener download = new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							fileUpDownloader.download(id, packet.fileServerPath,mContext);
							isUpDownloaderStarted=true;
							v.setVisibility(View.GONE);
							adapter.notifyDataSetChanged();
						}
					};
					// When no transfer is running, the row starts one itself if canAutoStart
					// allows it for this packet; otherwise it shows the download button. A running
					// transfer gets a cancel button instead, which cancels it and restores the
					// download button and listener in place.
					if(!fileUpDownloader.isProcessing(id)){
						upDownPercent=fileUpDownloader.getProcess(id);
						if(FileUpDownloader.canAutoStart(packet,mContext)){
							fileUpDownloader.download(id, packet.fileServerPath,mContext);
							isUpDownloaderStarted=true;
						}else{
							 processButton.setVisibility(View.VISIBLE);
							 processButton.setImageResource(R.drawable.portal_download);
							 processButton.setOnClickListener(download);
						}
					}else{
						 processButton.setVisibility(View.VISIBLE);
						 processButton.setImageResource(R.drawable.portal_cancel);
						 processButton.setOnClickListener(new View.OnClickListener() {
							
								@Override
								public void onClick(View v) {
									progressBar.clearAnimation();
									progressBar.setVisibility(View.GONE);
									processButton.setImageResource(R.drawable.portal_download);
									processButton.setOnClickListener(download);
									fileUpDownloader.cancelProcess(id);
									isUpDownloaderStarted=false;
								}
							});
				    }
					
					
				
					
// Registered on every bind of an undownloaded incoming row, keyed by this row. At 100 percent the
// flag is cleared, filePath is refreshed from packet.body, the bar and button are hidden and the
// list is redrawn. Every update also animates progress from the previous to the current value.
fileUpDownloader.setOnChangeListener(instance,new FileUpDownloader.OnStateChangeListener() {
						
						@Override
						public void onChanged(final int lastPercent, int currentPercent) {
							upDownPercent=currentPercent;
							if(currentPercent==100){
								isUpDownloaderStarted=false;
								filePath=packet.body;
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
									if(upDownPercent>10){
										ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress",lastPercent, upDownPercent);
							            animation.setDuration (3000);
							            animation.setInterpolator (new DecelerateInterpolator());
							            animation.start ();											
									}								
								}
							});	
									
								
						}
					});	
				}else{
					// The file is already on the device, so no transfer controls are needed.
					progressBar.setVisibility(View.GONE);
					processButton.setVisibility(View.GONE);
				}
                    convertView.findViewById(R.id.message_row_layout).setBackgroundResource(ThemeManager.getDrawableId(mContext, "chat_bubble_incoming"));
                    lp.gravity = Gravity.LEFT;
			lp_image.gravity= Gravity.LEFT;
                        LinearLayout.LayoutParams lpMessageTime = (LinearLayout.LayoutParams)holder.mesageTime.getLayoutParams();
                        lpMessageTime.gravity = Gravity.LEFT;
                       LinearLayout.LayoutParams lpLifeSpan = (LinearLayout.LayoutParams) holder.lifeSpan.getLayoutParams();
                       lpLifeSpan.gravity = Gravity.LEFT;
                       holder.mesageTime.setCompoundDrawables(null, null, null, null);
                       holder.text.setVisibility(View.VISIBLE);
                }
			// While a transfer runs, the bar rotates back and forth over 3-second cycles, repeated
			// 1000 times. Its progress is floored at 10, so 4 percent shows as 10 and 37 percent
			// shows as 37.
			if(isUpDownloaderStarted){
				progressBar.setVisibility(View.VISIBLE);
				 ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(progressBar,
						 "rotation", 0f, 360f);
				 	rotationAnimator.setRepeatMode(ObjectAnimator.REVERSE);
					rotationAnimator.setDuration (3000);
				    rotationAnimator.setRepeatCount (1000);
					rotationAnimator.start ();

					if(upDownPercent<=10){
						progressBar.setProgress(10);
						}else{
							progressBar.setProgress(upDownPercent);
					}

			}else{
				progressBar.setVisibility(View.GONE);
			}
		
			// If the message is stored, its location string is prefixed to the time text with two
			// spaces between them.
			MessageOperations mo = new MessageOperations(mContext);
			MessageHelperPojo storedMessage = mo.getMessage((int)id);

			if(storedMessage!=null){
				holder.mesageTime.setText(storedMessage.getLocationStr() + "  "+holder.mesageTime.getText());
			}
			
			if (shapedBitmap==null && packet.fileName.contains(".mp4") || packet.fileName.contains(".3gp") 
					|| packet.fileName.contains(".avi") || packet.fileName.contains(".mkv")){

				// Builds a mini thumbnail from the video at filePath. It stays null when no frame
				// can be read, for example for an undownloaded video, and then the rest of the
				// block is skipped.
				imgBitmap =
						ThumbnailUtils.createVideoThumbnail(filePath,MediaStore.Video.Thumbnails.MINI_KIND);
				
				if(imgBitmap!=null){
					// The thumbnail is scaled to 400 pixels wide, keeping its aspect ratio. A
					// 512x384 frame gives a rate of 0.78125 and a height of 300. A negative height
					// is flipped, and a zero height falls back to the frame's own height.
					int imageWidth=400;
					Bitmap original=imgBitmap;
					float rate = (float)imageWidth / imgBitmap.getWidth();
					float imgHeight = rate * imgBitmap.getHeight();;
					if(imgHeight<0){
	            		 imgHeight=imgHeight*-1;
	            	 }else if(imgHeight==0){
	            		 imgHeight=imgBitmap.getHeight();
 	            	 }
		            // Clip the thumbnail to the bubble background and overlay the video border
		            Bitmap mask = Bitmap.createBitmap(imageWidth,(int)imgHeight, Bitmap.Config.ARGB_8888);

					// The row's bubble background is drawn into the mask at the mask's size.
					// DST_IN then keeps the scaled thumbnail only where the mask is opaque, giving
					// the video the bubble's shape.
					Drawable drawable = convertView.findViewById(R.id.message_row_layout).getBackground();

					Canvas canvas = new Canvas(mask);
					drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drawable.draw(canvas);
					original = Bitmap.createScaledBitmap(original,mask.getWidth(), mask.getHeight(), true);

					Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas mCanvas = new Canvas(result);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			        
		            mCanvas.drawBitmap(original, 0, 0, null);
		            mCanvas.drawBitmap(mask, 0, 0, paint);
		            paint.setXfermode(null);
		            // The border is drawn at ((width - 150) / 2, (height - 150) / 2), for example
		            // (125, 75) on a 400x300 result, which would centre a 150x150 image.
		            mCanvas.drawBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.videomessage_border),(result.getWidth()-150)/2,(result.getHeight()-150)/2,null);
		            imgBitmap = result;
		            // Caching the composed image lets non-rebuilding binds show it through the
		            // else branch below.
		            shapedBitmap=imgBitmap;
				}
			}else{
					// Rows that skip the thumbnail step show the cached shapedBitmap, which is the
					// generic icon for non-video files.
					imgBitmap = shapedBitmap;
			}
			
			if(imgBitmap!=null){
				holder.messageImage.setImageBitmap(imgBitmap);
			    holder.messageImage.setScaleType(ImageView.ScaleType.FIT_XY);
			    convertView.findViewById(R.id.message_row_layout).setLayoutParams(lp);
				
				// Group rows show the sender's contact name, a newline and the file path above the
				// image.
				if(groupFromNumber!=null){
						holder.text.setVisibility(View.VISIBLE);
						String mMessage=ContactsList.getName(packet.from,mContext)+":\n"+filePath;
						holder.text.setText(mMessage);
						holder.text.setTextSize(13);
					}else{
						holder.text.setVisibility(View.VISIBLE);
					}
					holder.text.setTextSize(9);
				holder.messageImage.setVisibility(View.VISIBLE);
			}
		}
                
                if(packet.fileName.contains(".mp4") || packet.fileName.contains(".3gp") 
                    	|| packet.fileName.contains(".avi") || packet.fileName.contains(".mkv")){
                	holder.messageImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(filePath)); 
	                        i.setDataAndType(Uri.parse("file://"+filePath), "video/*"); 
	                        mContext.startActivity(i); 
						}

					});}
		
		// A lifeSpan of -1 means none and hides the label; any other value is shown as a plain
		// number.
		if(lifeSpan!=-1){
			holder.lifeSpan.setVisibility(TextView.VISIBLE);
			holder.lifeSpan.setText(lifeSpan+"");	
		}else{
			holder.lifeSpan.setVisibility(TextView.GONE);
		}
		holder.mesageTime.setVisibility(TextView.VISIBLE);
		holder.messageRowImageLayout.setVisibility(TextView.VISIBLE);
		// One-to-one rows hide the text line here, overriding the VISIBLE settings above; group
		// rows keep the sender label.
		if(groupFromNumber==null)
			holder.text.setVisibility(TextView.GONE);
		return convertView;
	}

	/**
	 * getMessage and setMessage read and write the same filePath as getFilePath and setFilePath.
	 */
	public String getMessage() {
		return filePath;
	}

	public void setMessage(String message) {
		this.filePath = message;
	}
        
        public boolean isMine(){
            return isMine;
        }
        
        public void setMine(boolean isMine){this.isMine=isMine;}
        
        public boolean isStatusMessage(){
            return isStatusMessage;
        }
        
        public void setStatusMessage(boolean isStatusMessage){this.isStatusMessage=isStatusMessage;}
        
	@Override
	public Date getDate(){
            return date;
        }
        
        @Override
        public void setDate(Date date){
            this.date=date;
        }
        
        public void setGroupFromNumber(String groupFromNumber){
			this.groupFromNumber=groupFromNumber;
		}
		
		public String getGroupFromNumber(){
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
    	public String toString(){
    		return null;
    	}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

}
