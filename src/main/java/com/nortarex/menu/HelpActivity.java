/*
 * Shows a fixed help screen: it sets a block of plain product text into the layout's text view and
 * styles the action bar with themed drawables and a white title.
 */
package com.nortarex.menu;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.nortarex.utils.ThemeManager;
import com.talratra.R;

public class HelpActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		// The help layout must contain a TextView with the platform id text1, or this lookup
		// returns null and the setText call below fails.
		TextView text = (TextView)findViewById(android.R.id.text1);
		// Plain text rather than HTML, so each newline shows as a line break in the TextView.
		String aboutText = 
		"Talratra v6.2 Beta\n\n\n" +
		"Talratra, android tabanlı akıllı telefonlarda, uygulamayı yükleyen herkesle internetinizi kullanarak ücretsiz konuşmanızı ve mesajlaşmanızı sağlayan bir akıllı telefon uygulamasıdır.\n" +
		"Talratra, kişisel bilgilerinizin ve görüşme kayıtlarınızın güvenliği için görüşmelerinizde şifreli bağlantı kullanmaktadır. Ayrıca uygulama hiçbir şekilde bilgilerinizi ve görüşme kayıtlarını saklamamaktadır.\n\n" +
		"TALRATRA'un diğer muadili ürünlerinden farkı;\n" +
		"* Mobil iletişimde, anlık tercüme hizmeti verilmektedir.\n" + 
		"* Telefon rehberi ve diğer bilgilerin sunucuda tutulmamaktadır.\n" + 
		"* Her görüşmede değişen farklı key, paketler 128Bit ile kriptolanmaktadır.\n" + 
		"* Duvar hizmeti ile tüm kontaklarınız ile iletişim ve bilgilendirme DUVAR portalı.\n" + 
		"* Şirket / Kurum 'a özel fix kontak servisi gruplar ile verilebilmektedir.\n" + 
		"* Tüm Acil aramalar hizmeti.\n" + 
		"* Tüm iletişim hizmetinde; 1-Sesli, 2-Translate, 3-Mesajlı, 4-Dosyalı, 5-Resimli hizmet verilmektedir.\n\n" +
		"www.vendor.example\n" +
		"Made in Türkiye";
		
		text.setText(aboutText);
		
		// ThemeManager turns a drawable name into a resource id, so the bar background and icon
		// follow the current theme.
		getActionBar().setBackgroundDrawable(getResources().getDrawable(ThemeManager.getDrawableId(this, "action_bar_background"))); 
        getActionBar().setIcon(getResources().getDrawable(ThemeManager.getDrawableId(this, "talratra_ico_reverse")));
        // The font tag, parsed by Html.fromHtml, is what makes the title white.
        getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Talratra </font>"));
	}
}
