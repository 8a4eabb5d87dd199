/*
 * Holds one row of a conversation list, either a person or a group, with a name, number,
 * last-message preview, unread count and photo. setLastMessageSummary turns a ComPacket into a
 * short preview line. setAvatar and getAvatarIcon draw a colored circle with initials, choosing
 * the color from the name's word initials so a given name always gets the same color. setAvatar
 * caches its drawable on the instance, while getAvatarIcon builds a fresh one on each call.
 */
package com.nortarex.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.TextView;

import java.util.ArrayList;

public class Contact {


    private String name;
    private String number;
    private String lastMessageSummary;
    private long lastConnectionDate;
    private String contactPhotoUri;
    private int unreadMessageCount = 0;
    /**
     * Cache filled on the first setAvatar call and reused afterwards, so renaming the contact
     * later does not change its initials or color.
     */
    private GradientDrawable avatarDrawable = null;
    private String avatarText = "";
    private boolean isGroup;

    private Bitmap groupPhoto;

    public Contact()
    {

    }

    /**
     * Constructor for list entries that carry a bitmap photo and an explicit group flag; the other
     * constructor leaves isGroup false and groupPhoto null.
     */
    public Contact(String name, String number, String lastMessageSummary, long lastConnectionDate, Bitmap groupPhoto,int unreadMessageCount, boolean isGroup)
    {

        this.name = name;
        this.number = number;
        this.lastMessageSummary = lastMessageSummary;
        this.setLastConnectionDate(lastConnectionDate);
        this.setContactPhotoUri(contactPhotoUri);
        this.unreadMessageCount = unreadMessageCount;
        this.groupPhoto = groupPhoto;
        setGroup(isGroup);

    }

    public Contact(String name, String number, String lastMessageSummary, long lastConnectionDate, String contactPhotoUri, int unreadMessageCount) {
        this.name = name;
        this.number = number;
        this.lastMessageSummary = lastMessageSummary;
        this.setLastConnectionDate(lastConnectionDate);
        this.setContactPhotoUri(contactPhotoUri);
        this.unreadMessageCount = unreadMessageCount;
    }


    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }
    public String getLastMessageSummary() {
        return lastMessageSummary;
    }
    /**
     * File and voice types map to a fixed label; any other type, text included, shows the body
     * itself. A null packet clears the preview to "".
     */
    public void setLastMessageSummary(ComPacket packet) {
        String messageSum = "";

        if (packet != null) {

            if (packet.type.equals(ComPacket.MESSAGE_TYPE_IMAGE)) {
                messageSum = "Image";
            } else if (packet.type.equals(ComPacket.MESSAGE_TYPE_PDF)) {
                messageSum = "PDF";
            } else if (packet.type.equals(ComPacket.MESSAGE_TYPE_EXCEL)) {
                messageSum = "Excel";
            } else if (packet.type.equals(ComPacket.MESSAGE_TYPE_WORD)) {
                messageSum = "Word";
            } else if (packet.type.equals(ComPacket.MESSAGE_TYPE_PPT)) {
                messageSum = "Power Point";
            } else if (packet.type.equals(ComPacket.MESSAGE_TYPE_GENERIC_FILE)) {
                messageSum = "File";
            } else if (packet.type.equals(ComPacket.MESSAGE_TYPE_VOICERECORD)) {
                messageSum = "Voice Message";
            } else if (packet.body.length() > 40) {
                messageSum = packet.body.substring(0, 39);
            } else {
                messageSum = packet.body;
            }

        }

        this.lastMessageSummary = messageSum;
    }
    public long getLastConnectionDate() {
        return lastConnectionDate;
    }
    public void setLastConnectionDate(long lastConnectionDate) {
        this.lastConnectionDate = lastConnectionDate;
    }
    public String getContactPhotoUri() {
        return contactPhotoUri;
    }
    public void setContactPhotoUri(String contactPhotoUri) {
        this.contactPhotoUri = contactPhotoUri;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }
    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }


    /**
     * Works out initials and color once per instance, then applies the cached text and background
     * to the given view on every call. The name must be non-null, because it is upper-cased and
     * split here.
     */
    public void setAvatar(TextView avatar){
        if(avatarDrawable == null){


            ArrayList<Integer> colors = new ArrayList<Integer>();

            colors.add(Color.parseColor("#e56555"));
            colors.add(Color.parseColor("#f28c48"));
            colors.add(Color.parseColor("#eec764"));
            colors.add(Color.parseColor("#76c84d"));
            colors.add(Color.parseColor("#5fbed5"));
            colors.add(Color.parseColor("#549cdd"));
            colors.add(Color.parseColor("#8e85ee"));
            colors.add(Color.parseColor("#f2749a"));

            // Splitting on single spaces keeps empty pieces between repeated spaces. For example,
            // "anna  bell" gives ANNA, "" and BELL, and the first and last pieces still give the
            // initials "AB".
            String splittedName[] = this.name.toUpperCase().split(" ");

            avatarText = "";

            // With two or more pieces, the initials are the first letters of the first and last
            // pieces. They stay "" if either of those pieces is empty, as with a leading space.
            if (splittedName.length > 1) {
                if ((splittedName[0].length() > 0) && (splittedName[splittedName.length - 1].length() > 0)) {
                    avatarText = splittedName[0].substring(0, 1) + splittedName[splittedName.length - 1].substring(0, 1);
                }
            } else {
                if (this.name.length() > 0) {
                    avatarText = this.name.toUpperCase().substring(0, 1);
                }
            }

            // The color index is the sum of each non-empty piece's first character code, taken
            // modulo the palette size. For example, "ANNA BELL" gives 65 + 66 = 131, and 131 % 8 =
            // 3, which selects the fourth palette entry.
            int totalChar = 0;

            for (String ch : splittedName) {
                if (ch.length() > 0) {
                    totalChar += ch.charAt(0);
                }
            }

            int colorNdx = (totalChar) % colors.size();


            GradientDrawable gd = new GradientDrawable();
            gd.setColor(colors.get(colorNdx));
            gd.setShape(GradientDrawable.OVAL);
            // Only the intrinsic size is set; how large the circle actually appears depends on the
            // view it becomes the background of.
            gd.setSize(20, 20);

            avatar.setText(avatarText);

            avatarDrawable = gd;

        }

        // Runs on both the first and the cached path, so a recycled view always receives this
        // contact's text and background.
        avatar.setText(this.avatarText);
        avatar.setBackground(avatarDrawable);

    }



    /**
     * Same initials and color rule as setAvatar, but taking any name and returning a new 100x100
     * drawable with the initials drawn in, instead of setting a view.
     */
    public static Drawable getAvatarIcon(String name){


        ArrayList<Integer> colors = new ArrayList<Integer>();

        colors.add(Color.parseColor("#e56555"));
        colors.add(Color.parseColor("#f28c48"));
        colors.add(Color.parseColor("#eec764"));
        colors.add(Color.parseColor("#76c84d"));
        colors.add(Color.parseColor("#5fbed5"));
        colors.add(Color.parseColor("#549cdd"));
        colors.add(Color.parseColor("#8e85ee"));
        colors.add(Color.parseColor("#f2749a"));

        String splittedName[] = name.toUpperCase().split(" ");

        String avatarText = "";

        if (splittedName.length > 1) {
            if ((splittedName[0].length() > 0) && (splittedName[splittedName.length - 1].length() > 0)) {
                avatarText = splittedName[0].toUpperCase().substring(0, 1) + splittedName[splittedName.length - 1].toUpperCase().substring(0, 1);
            }
        } else {
            if (name.length() > 0) {
                avatarText = name.toUpperCase().substring(0, 1);
            }
        }

        int totalChar = 0;

        for (String ch : splittedName) {
            if (ch.length() > 0) {
                totalChar += ch.toUpperCase().charAt(0);
            }
        }

        int colorNdx = (totalChar) % colors.size();


        GradientDrawable gd = new GradientDrawable();
        gd.setColor(colors.get(colorNdx));
        gd.setShape(GradientDrawable.OVAL);
        gd.setSize(100, 100);

        return createMarkerIcon(gd, avatarText, 100, 100);

    }

    /**
     * Paints the background and then centered white text onto a new ARGB bitmap of the given size.
     * The result layers the background drawable under that bitmap.
     */
    private static Drawable createMarkerIcon(Drawable backgroundImage, String text, int width, int height) {
        Bitmap canvasBitmap = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);

        Canvas imageCanvas = new Canvas(canvasBitmap);

        Paint imagePaint = new Paint();
        imagePaint.setTextAlign(Paint.Align.CENTER);
        imagePaint.setTextSize(50);
        imagePaint.setColor(Color.WHITE);

        backgroundImage.draw(imageCanvas);
        // x is the horizontal center because the paint aligns text to its center. The y value is a
        // baseline 20 pixels below the middle, which places 50-pixel text roughly centered
        // vertically.
        imageCanvas.drawText(text, width / 2, height / 2 + 20, imagePaint);

        // The bitmap already holds the painted text, so the layer order puts the text above the
        // background drawable.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundImage,new BitmapDrawable(canvasBitmap)});

        return layerDrawable;
    }


    public Bitmap getGroupPhoto() {
        return groupPhoto;
    }

    public void setGroupPhoto(Bitmap groupPhoto) {
        this.groupPhoto = groupPhoto;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }




}
