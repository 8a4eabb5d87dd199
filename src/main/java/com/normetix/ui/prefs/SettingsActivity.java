/*
 * Shows a four-item settings list and acts on each tap. The first item opens a three-option
 * chooser whose index is saved under the "trans_voice" configuration key. The second item opens a
 * language list that sets both OutgoingCallPstn language fields and passes them to StreamService.
 * The third item refreshes contacts on a worker thread, but only while a network is connected. The
 * fourth item opens an image picker, and the resulting path is stored by onActivityResult, matched
 * on PICK_IMAGE. The chooser dialog's item taps and its OK button share the field selectedCh.
 */
package com.normetix.ui.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nortarex.configuration.AppDefault;
import com.nortarex.home.HomePageActivity;
import com.nortarex.utils.IOManager;
import com.normetix.db.ConfigurationsOperations;
import com.normetix.service.StreamService;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.widgets.ContactsList;
import com.talratra.R;

import java.io.IOException;

public class SettingsActivity extends Activity {
	private ListView setList;
	private Context context;
	/**
	 * Holds the index currently marked in the single-choice dialog. It is set to the initial index
	 * when the dialog opens and updated on every tap, and it is read only when OK is pressed.
	 */
	private int selectedCh = 0;
	/**
	 * Request code passed with the picker intent, so onActivityResult can recognise the returned
	 * image.
	 */
	private static final int PICK_IMAGE = 111;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.settings);
      
      context = this;
      
      setList = (ListView)findViewById(R.id.listView1);
      
      String[] settings = {"Sesli Çeviri","Dil","Rehberi Güncelle", "Arkaplanı değiştir"};
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, settings);	

      setList.setAdapter(adapter);
      
      setList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// position indexes the settings array, so 0 is the first entry, 1 the second, and so
			// on up to 3.
			if (position == 0){
				String[] sett = {"Herzaman","Yalnızca ekran açık olduğunda","Hiçbir zaman"};
				
				ConfigurationsOperations co = new ConfigurationsOperations(context);
				co.open();
				// A missing value is seeded with "1" so the re-read below normally finds it. The
				// fallback index 1 in the else branch matches that seed.
				if (co.getConfValue("trans_voice")==null){
					co.setConfiguration("trans_voice", "1");
				}
				if (co.getConfValue("trans_voice")!=null){
					// The stored value is parsed as a decimal index into sett, so "2" marks the
					// third option.
					createAndShowSingleChooserDialog(sett, Integer.valueOf(co.getConfValue("trans_voice")), "trans_voice");
				}
				else{
					createAndShowSingleChooserDialog(sett, 1, "trans_voice");
				}
				// Only this read connection is closed here; the OK button opens its own
				// ConfigurationsOperations when the choice is saved.
				co.close();
				

				
			}
			
			else if (position == 1){
				final CharSequence[] inLanList = { "tr","en", "ru", "fr", "de", "it", "ja", "ko", "pl", "es", "ar", "zh"};
				// Stays 0, the first code, when the current OUT_LANGUAGE is not in the list.
				int selected = 0;
				final String selectedLang = OutgoingCallPstn.OUT_LANGUAGE;
				for (int i = 0; i< inLanList.length; i++){
					if (inLanList[i].equals(selectedLang)){
						selected = i;
					}
				}
				AlertDialog.Builder inLanguage = new AlertDialog.Builder(context);
				inLanguage.setTitle("Dil seçin.");
				inLanguage.setSingleChoiceItems(inLanList, selected, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	// The choice applies immediately on tap, with no OK button, and both call
				    	// directions get the same code.
				    	OutgoingCallPstn.OUT_LANGUAGE = inLanList[item].toString() ;
				    	OutgoingCallPstn.IN_LANGUAGE = inLanList[item].toString() ;
				    	Context ctx = context.getApplicationContext();

						StreamService ss = new StreamService();
						ss.writeOutLanguage(ctx, OutgoingCallPstn.OUT_LANGUAGE);
				    	StreamService ssIn = new StreamService();
						ssIn.writeInLanguage(ctx, OutgoingCallPstn.IN_LANGUAGE);

				    	}
				});
				AlertDialog inLanDialog = inLanguage.create();
				inLanDialog.show();
				
			}

			else if (position == 2){
				ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			    
				NetworkInfo ni = connectivityService.getActiveNetworkInfo();
				// With no active network, or one that is not connected, the tap does nothing and
				// shows no message.
				if(ni != null){
				    if (ni.isConnected()){
				    	final ProgressDialog dialog = new ProgressDialog(context);
				    	dialog.setMessage("Kullanıcı listesi güncelleniyor...");
				    	dialog.setCancelable(false);
				    	dialog.show();
				    	
						// The refresh runs off the UI thread. When it finishes, the worker
						// dismisses the progress dialog and starts HomePageActivity.
						Thread t = new Thread(new Runnable() {

							
							public void run() {
								ContactsList.refreshFriends(context, true, false);
								dialog.dismiss();
								Intent intent = new Intent(context,
										HomePageActivity.class);
								context.startActivity(intent);
							}

						});
						t.start();
						
				    }
				}
			}
			else if (position == 3){
				Intent intent = new Intent();
		        intent.setType("image/*");
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		        // The chosen image comes back through onActivityResult with request code
		        // PICK_IMAGE.
		        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
			}
		}
      });
      
      
    }
    
	private void createAndShowSingleChooserDialog(String[] items, int selected, String confName) {
		
		System.out.println(selected);
		// Resets the shared index so that pressing OK without tapping saves the initially marked
		// option.
		selectedCh = selected;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				selectedCh = which;
			}
		}).setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
			
			
			public void onClick(DialogInterface dialog, int which) {
		
				ConfigurationsOperations co = new ConfigurationsOperations(context);
				co.open();
				System.out.println(String.valueOf(selectedCh));
				
				// Saves the index as text, so picking the third option stores "2" under confName.
				co.setConfiguration(confName, String.valueOf(selectedCh));
				
				co.close();
				return;
			}
		});
		builder.show();
		}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	if (requestCode == PICK_IMAGE) {
	            if(data!=null){
                	Uri currImageURI = data.getData();
                    if(currImageURI!=null){
                    	
                    	String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    	// Only the DATA column is requested, which is why column 0 is read below.
                    	Cursor cursor = getContentResolver().query(currImageURI, filePathColumn, null, null, null);
                    	if (cursor != null) {
                    		// An empty cursor skips saving, but the cursor is still closed.
                    		if (cursor.moveToFirst()) {
                    			String imageFilePath = cursor.getString(0);
                    			if (imageFilePath == null) // a picker that gives no file path: the picture is copied to a file
                    				try {
                    					imageFilePath = new IOManager().imageWriter(MediaStore.Images.Media.getBitmap(getContentResolver(), currImageURI));
                    				} catch (IOException e) {
                    					e.printStackTrace();
                    				}
                    			AppDefault ad = new AppDefault(context);
                    			ad.setPortalBackground2(imageFilePath);
                    		}
                    		cursor.close();
                    	}
                    	

                    }
                }
    	}
	    // The superclass is called for every request code, not only for PICK_IMAGE.
	    super.onActivityResult(requestCode, resultCode, data);
	}


}
