/*
 * Wraps the app's private shared-preferences file with one typed getter and one putter per
 * setting. When a key is absent, the getters return fixed defaults: empty text for strings, false
 * for most flags, true for beep and vibrate, and 14 for the text size. The putters all write
 * through the single editor made in the constructor and commit after each change, so each call
 * blocks until that one value is stored.
 */
package com.nortatec.android.mobileidvmw;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * The file is named after this class's simple name, so renaming the class makes existing
     * settings unreachable. MODE_PRIVATE keeps the file readable by this app only. The one editor
     * carries no pending change between calls, because each putter commits its own change.
     */
    public AppPreferences(Context oContext) {
        m_oSharedPreferences = oContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        m_oEditor = m_oSharedPreferences.edit();
    }

    //Settings variable keys
    private static final String APP_PREFS = AppPreferences.class.getSimpleName();
    /**
     * These key strings are what is stored on the device, so editing one makes existing installs
     * lose that setting and fall back to its default; note that KEY_LOGONFINGER is stored as
     * UserVerifyFinger.
     */
    public static final String KEY_URL = "URL";
    public static final String KEY_MACHINE = "Machine";
    public static final String KEY_MACHINETYPE = "MachineType";
    public static final String KEY_DEVICEID = "DeviceId";
    public static final String KEY_DEVICETYPE = "DeviceType";
    public static final String KEY_CAPTUREASSOCIATIONPHOTO = "CaptureAssociationPhoto";
    public static final String KEY_AUTOSENDPRINTS = "AutoSendPrints";
    public static final String KEY_LOGONFINGER = "UserVerifyFinger";
    public static final String KEY_FINGERS = "FINGERS";
    public static final String KEY_REGISTRATIONCHECKED = "RegistrationChecked";
    public static final String KEY_RETENTION = "RETENTION";
    public static final String KEY_LASTUSERNAME = "LastUsername";
    public static final String KEY_RESPONSEBEEP = "RESPONSEBEEP";
    public static final String KEY_RESPONSEVIBRATE = "RESPONSEVIBRATE";
    public static final String KEY_TEXTBLOBSIZE = "TextBlobSize";
    
    private SharedPreferences m_oSharedPreferences;
    private SharedPreferences.Editor m_oEditor;
    
    //Settings accessors - each put commits the value immediately
    public String getDeviceId()
    {
        return m_oSharedPreferences.getString(KEY_DEVICEID, "");
    }

    public void putDeviceId(String strValue)
    {
        // Passing null to putString is the same as removing the key, so afterwards getDeviceId
        // returns its empty default.
        m_oEditor.putString(KEY_DEVICEID, strValue);
        m_oEditor.commit();
    }
    
    public String getDeviceType()
    {
        return m_oSharedPreferences.getString(KEY_DEVICETYPE, "");
    }

    public void putDeviceType(String strValue)
    {
        m_oEditor.putString(KEY_DEVICETYPE, strValue);
        m_oEditor.commit();
    }
    
    public String getMachine()
    {
        return m_oSharedPreferences.getString(KEY_MACHINE, "");
    }

    public void putMachine(String strValue)
    {
        m_oEditor.putString(KEY_MACHINE, strValue);
        m_oEditor.commit();
    }
    
    public String getMachineType()
    {
        return m_oSharedPreferences.getString(KEY_MACHINETYPE, "");
    }

    public void putMachineType(String strValue)
    {
        m_oEditor.putString(KEY_MACHINETYPE, strValue);
        m_oEditor.commit();
    }

    public String getURL()
    {
        return m_oSharedPreferences.getString(KEY_URL, "");
    }

    public void putURL(String strValue)
    {
        m_oEditor.putString(KEY_URL, strValue);
        m_oEditor.commit();
    }
    
    /**
     * The value is boxed from getBoolean, so this never returns null.
     */
    public Boolean getRegistrationChecked()
    {
        return m_oSharedPreferences.getBoolean(KEY_REGISTRATIONCHECKED, false);
    }

    /**
     * The value is unboxed for putBoolean, so a null Boolean throws NullPointerException before
     * anything is written; the same holds for every Boolean putter here.
     */
    public void putRegistrationChecked(Boolean blnValue)
    {
        m_oEditor.putBoolean(KEY_REGISTRATIONCHECKED, blnValue);
        m_oEditor.commit();
    }
    
    public Boolean getCaptureAssociationPhoto()
    {
        return m_oSharedPreferences.getBoolean(KEY_CAPTUREASSOCIATIONPHOTO, false);
    }

    public void putCaptureAssociationPhoto(Boolean blnValue)
    {
        m_oEditor.putBoolean(KEY_CAPTUREASSOCIATIONPHOTO, blnValue);
        m_oEditor.commit();
    }
    
    public Boolean getAutoSendPrints()
    {
        return m_oSharedPreferences.getBoolean(KEY_AUTOSENDPRINTS, false);
    }

    public void putAutoSendPrints(Boolean blnValue)
    {
        m_oEditor.putBoolean(KEY_AUTOSENDPRINTS, blnValue);
        m_oEditor.commit();
    }
    
    public float getTextBlobSize()
    {
        // Each key is read and written with one type only; a value of another type stored under
        // this key would make getFloat throw ClassCastException. When the key is absent this
        // returns 14.
        return m_oSharedPreferences.getFloat(KEY_TEXTBLOBSIZE, 14);
    }

    public void putTextBlobSize(float fValue)
    {
        m_oEditor.putFloat(KEY_TEXTBLOBSIZE, fValue);
        m_oEditor.commit();
    }
    
    public String getLogonFinger()
    {
        return m_oSharedPreferences.getString(KEY_LOGONFINGER, "");
    }

    public void putLogonFinger(String strValue)
    {
        m_oEditor.putString(KEY_LOGONFINGER, strValue);
        m_oEditor.commit();
    }
    
    public String getFingers()
    {
        return m_oSharedPreferences.getString(KEY_FINGERS, "");
    }

    public void putFingers(String strValue)
    {
        m_oEditor.putString(KEY_FINGERS, strValue);
        m_oEditor.commit();
    }
    
    public String getRetention()
    {
        return m_oSharedPreferences.getString(KEY_RETENTION, "");
    }

    public void putRetention(String strValue)
    {
        m_oEditor.putString(KEY_RETENTION, strValue);
        m_oEditor.commit();
    }
    
    public String getLastUsername()
    {
        return m_oSharedPreferences.getString(KEY_LASTUSERNAME, "");
    }

    public void putLastUsername(String strValue)
    {
        m_oEditor.putString(KEY_LASTUSERNAME, strValue);
        m_oEditor.commit();
    }
    
    public Boolean getResponseBeep()
    {
        // Beep and vibrate default to true, so a fresh install gives both until they are turned
        // off.
        return m_oSharedPreferences.getBoolean(KEY_RESPONSEBEEP, true);
    }

    public void putResponseBeep(Boolean blnValue)
    {
        m_oEditor.putBoolean(KEY_RESPONSEBEEP, blnValue);
        m_oEditor.commit();
    }
    
    public Boolean getResponseVibrate()
    {
        return m_oSharedPreferences.getBoolean(KEY_RESPONSEVIBRATE, true);
    }

    public void putResponseVibrate(Boolean blnValue)
    {
        m_oEditor.putBoolean(KEY_RESPONSEVIBRATE, blnValue);
        m_oEditor.commit();
    }
}
