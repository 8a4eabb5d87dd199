/*
 * Models one chat packet (a message or notification) and converts it to and from a flat JSON
 * object whose keys are the private JSON_* constants. The no-argument and Context constructors
 * start an outgoing packet by stamping the sender number and the current time; the Context one
 * also fills in nick, language, location and client version from app settings. The String
 * constructor parses a received packet and toString serializes one, so the same key names govern
 * both directions. isGroupMessage tells group traffic from one-to-one traffic by looking only at
 * groupTo.
 */
package com.nortarex.models;

import android.content.Context;

import com.nortarex.configuration.AppDefault;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.utils.Variables;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComPacket {

    /**
     * Values carried in the type field; Contact.setLastMessageSummary compares type against
     * several of these with equals, so matching is exact and case-sensitive.
     */
    public final static String MESSAGE_TYPE_TEXT = "text";
    public final static String MESSAGE_TYPE_NOTIFICATION = "notification";

    public final static String MESSAGE_TYPE_IMAGE = "image";
    public final static String MESSAGE_TYPE_PDF = "pdf";
    public final static String MESSAGE_TYPE_EXCEL = "excel";
    public final static String MESSAGE_TYPE_WORD = "word";
    public final static String MESSAGE_TYPE_PPT = "ppt";
    public final static String MESSAGE_TYPE_GENERIC_FILE = "genericfile";

    public final static String MESSAGE_TYPE_VOICERECORD = "voicerecord";
    public final static String MESSAGE_TYPE_VOICETEXT = "voicetext";
    public final static String MESSAGE_TYPE_TRANSLATECALL = "translatecall";


    /**
     * Plain string codes with no enum behind them: a code spelled differently on the sending and
     * receiving side simply never matches.
     */
    public final static String NOTIFICATION_ACK = "ack";
    public final static String NOTIFICATION_READ = "read";
    public final static String NOTIFICATION_WRITING_START = "writingstart";
    public final static String NOTIFICATION_NEW_USER = "newuser";
    public final static String NOTIFICATION_REFRESH_CONTACT = "refreshcontact";
    public final static String NOTIFICATION_REFRESH_MANUAL_GROUPS = "refreshmanualgroups";
    public final static String NOTIFICATION_CHECK_OFFLINE_MESSAGE = "checkofflinemessage";
    public final static String NOTIFICATION_REFRESH_GROUP = "refreshgroup";
    public final static String NOTIFICATION_WEBCLIENT_INITIAL = "webclientinitial";
    public final static String NOTIFICATION_ADD_CONTACT = "addcontact";
    public final static String NOTIFICATION_ADD_GROUP = "addgroup";
    public final static String NOTIFICATION_VIDEO_CALL = "videocall";
    public final static String NOTIFICATION_CLIENT_ONLINE_CHECK = "clientonlinecheck";
    public final static String NOTIFICATION_CLIENT_ONLINE_RESPONSE = "clientonlineresponse";
    public final static String NOTIFICATION_FILE_CHECK = "filecheck";
    public final static String NOTIFICATION_REFRESH_SERVICES = "refreshservices";

    public final static String TRANSLATECALL_START = "start";
    public final static String TRANSLATECALL_STOP = "stop";
    public final static String TRANSLATECALL_SPEECHBODY = "speechbody";
    public final static String TRANSLATECALL_ISTARTI = "istarti";

    /**
     * Extensions are stored lowercase and without the leading dot.
     */
    public final static String EXTENSION_IMAGE_PNG = "png";
    public final static String EXTENSION_IMAGE_JPEG = "jpeg";
    public final static String EXTENSION_IMAGE_JPG = "jpg";
    public final static String EXTENSION_IMAGE_GIF = "gif";
    public final static String EXTENSION_IMAGE_BMP = "bmp";
    public final static String EXTENSION_AUDIO_WAV = "wav";
    public final static String EXTENSION_AUDIO_MP3 = "mp3";
    public final static String EXTENSION_AUDIO_OGG = "ogg";
    public final static String EXTENSION_VIDEO_AVI = "avi";
    public final static String EXTENSION_VIDEO_MPEG = "mpeg";
    public final static String EXTENSION_VIDEO_3GP = "3gp";
    public final static String EXTENSION_PDF = "pdf";
    public final static String EXTENSION_WORD_DOC = "doc";
    public final static String EXTENSION_WORD_DOCX = "docx";
    public final static String EXTENSION_EXCEL_XLS = "xls";
    public final static String EXTENSION_EXCEL_XLSX = "xlsx";
    public final static String EXTENSION_POWERPOINT_PPT = "ppt";
    public final static String EXTENSION_POWERPOINT_PPTX = "pptx";

    public final static String JSON_CONTACT_NAME = "contactname";
    public final static String JSON_CONTACT_NUMBER = "contactnumber";

    /**
     * Wire key names shared by the parsing constructor and toString; renaming one changes the JSON
     * format in both directions at once.
     */
    private final static String JSON_ID = "id";
    private final static String JSON_SERVER_ID = "serverid";
    private final static String JSON_TYPE = "type";
    private final static String JSON_BODY = "body";
    private final static String JSON_TRANSLATED_BODY = "translatedbody";
    private final static String JSON_LIFESPAN = "lifespan";
    private final static String JSON_OWNER_LANGUAGE = "ownerlanguage";
    private final static String JSON_OWNER_NICK = "ownernick";
    private final static String JSON_OWNER_LOCATION = "ownerlocation";
    private final static String JSON_EXTENSION = "extension";
    private final static String JSON_FILE_NAME = "filename";
    private final static String JSON_FILE_SERVER_PATH = "fileserverpath";
    private final static String JSON_FILE_SIZE = "filesize";
    private final static String JSON_FROM = "from";
    private final static String JSON_GROUP_TO = "groupto";
    private final static String JSON_TO = "to";
    private final static String JSON_DATE = "date";
    private final static String JSON_OFFLINEDATE = "offlinedate";
    private final static String JSON_NOTIFICATION_TYPE = "notificationtype";
    private final static String JSON_NOTIFICATION_ID = "notificationid";
    private final static String JSON_TRANSLATECALL_TYPE = "translatecalltype";
    private final static String JSON_REMOTE_CLIENT_VERSION = "remoteclientversion";
    private final static String JSON_CONTACTS = "contacts";

    /**
     * Strings start empty and the parser only replaces them with non-null strings, so code such as
     * Contact.setLastMessageSummary can call type.equals and body.length without null checks. id
     * and lifespan stay at -1 until set or parsed.
     */
    public int id = -1;
    public long serverId;
    public String type = "";
    public String body = "";
    public String translatedBody = "";
    public int lifespan = -1;
    public String ownerLanguage = "";
    public String ownerNick = "";
    public String ownerLocation = "";
    public String extension = "";
    public String fileName = "";
    public long fileSize;
    public String from = "";
    public String groupTo = "";
    public String to = "";
    /**
     * Milliseconds since the epoch, from Date.getTime in the building constructors or taken as
     * sent when parsed.
     */
    public long date;
    public long offlineDate;
    public String notificationType = "";
    public int notificationId;
    public String translateCallType = "";
    public String remoteClientVersion = "";
    public String fileServerPath = "";
    /**
     * Stays null unless the parsed JSON holds a contacts array or a caller sets one; toString
     * writes the key only when this is non-null.
     */
    public JSONArray contacts = null;

    /**
     * Minimal outgoing packet: only the sender and the timestamp are filled; every other field
     * keeps its default.
     */
    public ComPacket() {
        this.from = Variables.MY_NUMBER;
        this.date = new Date().getTime();
    }

    /**
     * Outgoing packet filled from the process-wide number in Variables, with AppDefault as the
     * fallback source, plus nick, language and location.
     */
    public ComPacket(Context context) {
        AppDefault appDefault = new AppDefault(context);

        this.from = Variables.MY_NUMBER;

        // The shared number may not be set yet, so the stored setting is used when it is null or
        // empty; the two checks together cover both cases.
        if (this.from == null) {
            this.from = appDefault.getMyNumber();
        }

        if (this.from != null && this.from.equals("")) {
            this.from = appDefault.getMyNumber();
        }

        this.date = new Date().getTime();

        this.ownerNick = appDefault.getMyNick();
        // Copies whatever OutgoingCallPstn.OUT_LANGUAGE holds at construction time; later changes
        // to that static do not reach this packet.
        this.ownerLanguage = OutgoingCallPstn.OUT_LANGUAGE;
        this.ownerLocation = appDefault.getLocation();

        // Fixed client version string sent with every packet built here; the other constructors
        // leave it empty unless the parsed JSON carries one.
        this.remoteClientVersion = "6.2";
    }

    /**
     * Builds a packet from received JSON text. Unlike the other constructors it stamps neither
     * sender nor time, so an absent from or date key leaves "" and 0.
     */
    public ComPacket(String data) {

        try {
            JSONObject obj = new JSONObject(data);

            if (obj != null) {


                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case keeps the field default.
                if (!obj.isNull(JSON_ID)) {
                    this.id = obj.getInt(JSON_ID);
                }

                if (!obj.isNull(JSON_SERVER_ID)) {
                    this.serverId = obj.getLong(JSON_SERVER_ID);
                }

                if (!obj.isNull(JSON_TYPE)) {
                    this.type = obj.getString(JSON_TYPE);
                }

                if (!obj.isNull(JSON_BODY)) {
                    this.body = obj.getString(JSON_BODY);
                }

                if (!obj.isNull(JSON_TRANSLATED_BODY)) {
                    this.translatedBody = obj.getString(JSON_TRANSLATED_BODY);
                }

                if (!obj.isNull(JSON_LIFESPAN)) {
                    this.lifespan = obj.getInt(JSON_LIFESPAN);
                }

                if (!obj.isNull(JSON_OWNER_LANGUAGE)) {
                    this.ownerLanguage = obj.getString(JSON_OWNER_LANGUAGE);
                }

                if (!obj.isNull(JSON_OWNER_NICK)) {
                    this.ownerNick = obj.getString(JSON_OWNER_NICK);
                }

                if (!obj.isNull(JSON_OWNER_LOCATION)) {
                    this.ownerLocation = obj.getString(JSON_OWNER_LOCATION);
                }

                if (!obj.isNull(JSON_EXTENSION)) {
                    this.extension = obj.getString(JSON_EXTENSION);
                }

                if (!obj.isNull(JSON_FILE_NAME)) {
                    this.fileName = obj.getString(JSON_FILE_NAME);
                }

                if (!obj.isNull(JSON_FILE_SIZE)) {
                    this.fileSize = obj.getLong(JSON_FILE_SIZE);
                }

                if (!obj.isNull(JSON_FROM)) {
                    this.from = obj.getString(JSON_FROM);
                }

                if (!obj.isNull(JSON_GROUP_TO)) {
                    this.groupTo = obj.getString(JSON_GROUP_TO);
                }

                if (!obj.isNull(JSON_TO)) {
                    this.to = obj.getString(JSON_TO);
                }

                if (!obj.isNull(JSON_DATE)) {
                    this.date = obj.getLong(JSON_DATE);
                }

                if (!obj.isNull(JSON_NOTIFICATION_TYPE)) {
                    this.notificationType = obj.getString(JSON_NOTIFICATION_TYPE);
                }

                if (!obj.isNull(JSON_NOTIFICATION_ID)) {
                    this.notificationId = obj.getInt(JSON_NOTIFICATION_ID);
                }

                if (!obj.isNull(JSON_TRANSLATECALL_TYPE)) {
                    this.translateCallType = obj.getString(JSON_TRANSLATECALL_TYPE);
                }

                if (!obj.isNull(JSON_REMOTE_CLIENT_VERSION)) {
                    this.remoteClientVersion = obj.getString(JSON_REMOTE_CLIENT_VERSION);
                }

                if (!obj.isNull(JSON_FILE_SERVER_PATH)) {
                    this.fileServerPath = obj.getString(JSON_FILE_SERVER_PATH);
                }

                if (!obj.isNull(JSON_OFFLINEDATE)) {
                    this.offlineDate = obj.getLong(JSON_OFFLINEDATE);
                }

                if (!obj.isNull(JSON_CONTACTS)) {
                    this.contacts = obj.getJSONArray(JSON_CONTACTS);
                }

            }

        } catch (JSONException e) {
            // Parsing stops at the first failure, either text that is not a JSON object or a value
            // that cannot be read as the needed type. Fields read before that point keep their
            // parsed values and later ones keep their defaults, so the caller gets a partly filled
            // packet and no exception.
            e.printStackTrace();
        }

    }

    /**
     * Serializes with the same keys the parsing constructor reads, always writing every scalar
     * key, even empty or -1 values.
     */
    public String toString() {
        JSONObject obj = new JSONObject();

        try {
            obj.put(JSON_ID, this.id);
            obj.put(JSON_SERVER_ID, this.serverId);
            obj.put(JSON_TYPE, this.type);
            obj.put(JSON_BODY, this.body);
            obj.put(JSON_TRANSLATED_BODY, this.translatedBody);
            obj.put(JSON_LIFESPAN, this.lifespan);
            obj.put(JSON_OWNER_LANGUAGE, this.ownerLanguage);
            obj.put(JSON_OWNER_NICK, this.ownerNick);
            obj.put(JSON_OWNER_LOCATION, this.ownerLocation);
            obj.put(JSON_EXTENSION, this.extension);
            obj.put(JSON_FILE_NAME, this.fileName);
            obj.put(JSON_FILE_SIZE, this.fileSize);
            obj.put(JSON_FROM, this.from);
            obj.put(JSON_TO, this.to);
            obj.put(JSON_GROUP_TO, this.groupTo);
            obj.put(JSON_DATE, this.date);
            obj.put(JSON_NOTIFICATION_TYPE, this.notificationType);
            obj.put(JSON_NOTIFICATION_ID, this.notificationId);
            obj.put(JSON_REMOTE_CLIENT_VERSION, this.remoteClientVersion);
            obj.put(JSON_FILE_SERVER_PATH, this.fileServerPath);
            obj.put(JSON_TRANSLATECALL_TYPE, this.translateCallType);

            // Omitting the key when contacts is null lets the parser's isNull check leave contacts
            // null on the receiving side.
            if (this.contacts != null) {
                obj.put(JSON_CONTACTS, this.contacts);
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        // If a put fails, whatever was added before the failure is still returned as JSON text.
        return obj.toString();
    }

    /**
     * A packet counts as a group message only when groupTo is neither null, "", nor a single
     * space. For example, groupTo " " gives false, while "  " (two spaces) gives true.
     */
    public boolean isGroupMessage() {

        if ((this.groupTo == null) || (this.groupTo.equals("")) || (this.groupTo.equals(" "))) {
            return false;
        }

        return true;

    }

}
