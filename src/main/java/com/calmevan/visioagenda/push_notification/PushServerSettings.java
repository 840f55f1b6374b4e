/*
 * Holds the push registration settings as one process-wide instance and builds the JSON body sent
 * to the push server. The first call to getInstanceAndInitialize creates the instance and fills it
 * from the gcm.properties resource and a SHA-256 hash of the device identifier. Later calls return
 * the same instance and ignore their context. getInstance never creates anything, so it returns
 * null until that first call. Setters record the GCM registration id, alias and group, and
 * getServerRegistrationJSON combines them with device, locale and time zone data.
 */
package com.calmevan.visioagenda.push_notification;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServerSettings {

    protected PushServerSettings(){}

    private String registrationId;
    private String deviceToken;
    private String projectNumber;
    private String projectID;
    private String apiKey;
    private String userAlias;
    private double geoloc_latitude;
    private double geoloc_longitude;
    private String deviceGroup;
    private String pushServerUrl;

    /**
     * Created lazily by getInstanceAndInitialize and null until then.
     */
    private static PushServerSettings instance;
    private Context mAppContext;

    public static PushServerSettings getInstanceAndInitialize(Context context){
        if(instance==null) {
            instance = new PushServerSettings();
            instance.initialize(context);
        }
        return instance;
    }

    public static PushServerSettings getInstance(){
        return instance;
    }

    /**
     * Any failure in the block below, such as a missing resource or a missing telephony service,
     * is swallowed. The fields it had not yet set stay null, and a property missing from the file
     * also leaves its field null.
     */
    public void initialize(Context context){

        mAppContext=context;

        Properties prop = new Properties();
        try {
        	//load a properties file
            InputStream in = mAppContext.getClass().getResourceAsStream("/assets/gcm.properties");
            prop.load(in);
            in.close();
            projectID=prop.getProperty("ProjectId");
            projectNumber=prop.getProperty("ProjectNumber");
            apiKey=prop.getProperty("apiKey");
            pushServerUrl=prop.getProperty("pushServerUrl");
           
            TelephonyManager telephonyManager = (TelephonyManager)       mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            // If telephony gives no id, the hardware serial is used instead on API 9 and above.
            if(TextUtils.isEmpty(deviceId)&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                deviceId = Build.SERIAL;
            }
            // Without either id, deviceToken stays null, and JSONObject.put then leaves the key
            // out of the registration JSON.
            if(!TextUtils.isEmpty(deviceId)) {
                deviceToken = getSHA256(deviceId);
            }

        } catch (Exception ex) {
		}
    }

    /**
     * Returns the SHA-256 digest of the input's UTF-8 bytes as 64 lowercase hex characters, or
     * null if the algorithm or the charset is unavailable.
     */
    public static String getSHA256(String input) {
        try {
            MessageDigest msgDigest = MessageDigest.getInstance( "SHA-256");
            msgDigest.reset();
            byte[] digestBytes= msgDigest.digest(input.getBytes( "UTF-8"));
            StringBuffer sb= new StringBuffer();
            for (int i= 0; i < digestBytes.length; i++) {
                // Adding 0x100 makes every byte print as three hex digits, and substring(1) drops
                // the leading 1 to zero-pad. For example, byte 0x0A gives 266, which is hex 10a
                // and is appended as 0a.
                sb.append( Integer.toString( (digestBytes[i] & 0xFF) + 0x100, 16).substring( 1));
            }
            return sb.toString();
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getRegServerUrl(){
        return pushServerUrl;
    }

    public String getRegId(){
        return registrationId;
    }

    public String getDeviceAlias() {
        return userAlias;
    }

    /**
     * Returns the ProjectId property, while register passes getProjectNumber to GCM.
     */
    public String getSenderId(){
        return projectID;
    }

    public String getApiKey(){
        return apiKey;
    }

    public String getProjectNumber(){
        return projectNumber;
    }

    public String getDeviceToken(){
        return this.deviceToken;
    }

    /**
     * Builds a readable line from the short standard-time name, the zone id and the raw offset in
     * seconds.
     */
    public String getStringTimeZone(){
        StringBuilder sb;
        TimeZone tz= TimeZone.getDefault();
        sb=new StringBuilder().append(tz.getDisplayName(false, TimeZone.SHORT));
        sb.append(",\n Timezone id : ").append(tz.getID());
        sb.append(",\n Offset : ").append(tz.getRawOffset()/1000); //offset is returned in milliseconds
        return sb.toString();
    }

    /**
     * Gives the raw offset in seconds without daylight saving. For example, UTC+1 gives 3600000
     * ms, which becomes 3600.
     */
    public long getTimeZoneOffset(){
        TimeZone tz= TimeZone.getDefault();
        return tz.getRawOffset()/1000; //offset is returned in milliseconds
    }

    public void setRegId(String mRegId){
        registrationId=mRegId;
    }

    public void setUserAlias(String userAlias){
        this.userAlias=userAlias;
    }

    public void setDeviceGroup(String deviceGroup){
        this.deviceGroup =deviceGroup;
    }

    public static final String DEVICE_TOKEN="device_token_";
    public static final String DEVICE_REG_ID="device_registrationid_";
    public static final String DEVICE_ALIAS="device_alias_";
    public static final String DEVICE_GROUP="device_group_";
    public static final String DEVICE_TAG="device_tag_";
    public static final String DEVICE_TYPE="device_type_";
    public static final String DEVICE_OS="device_os_";
    public static final String API_KEY="application_api_key_";
    public static final String USER_ALIAS="user_alias_";
    public static final String GEOLOC_LATITUDE="geolocation_data_lat_";
    public static final String GEOLOC_LONGITUDE="geolocation_data_lng_";
    public static final String TIME_ZONE="timezone_";
    public static final String ACTIVE="active_";
    public static final String ENABLED="enabled_";
    public static final String QUIET_TIME="quiet_time_";
    public static final String USER_LANGUAGE="user_language_";
    public static final String SERVER_ADDRESS="server_address_";
    public static final String SENDER_ID="project_id_";

    public static final int NONE=0;
    public static final int DAILY=1;
    public static final int WEEKLY=2;

    /**
     * Returns null if any put throws. Alias and group are added only when set, and a null token or
     * registration id is dropped by put.
     */
    public JSONObject getServerRegistrationJSON(){

        PushServerSettings s=PushServerSettings.getInstance();
        JSONObject job=null;

        try{
            job=new JSONObject();
            job.put(DEVICE_TOKEN, deviceToken);
            job.put(DEVICE_REG_ID, registrationId);
            job.put(API_KEY,apiKey);
            if(userAlias!=null)
                job.put(USER_ALIAS, userAlias);
            if(deviceGroup!=null)
                job.put(DEVICE_GROUP, deviceGroup);
            job.put(DEVICE_TAG, "data/text/etc.");
            job.put(DEVICE_TYPE, Build.MODEL);
            job.put(DEVICE_OS, Build.VERSION.RELEASE);
            job.put(USER_LANGUAGE, Locale.getDefault().getLanguage());
            // These are sent as their default 0.0, since nothing in this class assigns them.
            job.put(GEOLOC_LATITUDE, geoloc_latitude);
            job.put(GEOLOC_LONGITUDE, geoloc_longitude);
            // The active and enabled flags go out as the string 1, not as a number.
            job.put(ACTIVE, "1");
            job.put(ENABLED, "1");
            job.put(TIME_ZONE, s.getTimeZoneOffset());

        }catch (JSONException js){
            job=null;
        }
        return job;		
    }
}
