/*
 * Stores and reads the service's settings in one private SharedPreferences file named by
 * PREFERENCES_NAME. Each getter reads one key and falls back to a fixed default when the key is
 * absent; the DVB type and player selection defaults come from string resources and are looked up
 * on every call. Each setter opens an editor, writes one key and calls apply(), which updates the
 * in-memory values at once and saves to disk in the background, so a later getter in the same
 * process sees the new value. Every getter and setter throws NullPointerException with a message
 * if the preferences field is null, and the string setters also reject a null argument.
 */
package de.brilario.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import de.brilario.apptvinputservice.R;

public class TvInputPreferences {
    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    private final Resources mResources;
    /**
     * The file name and the key strings below are what gets written to storage. Renaming any of
     * them makes values saved under the old name unreadable, so the getters fall back to their
     * defaults.
     */
    public static final String PREFERENCES_NAME = "tvolution_settings";
    public static final String DVB_TYPE = "setDvbType";
    public static final String SAT_IP_SERVER = "setSatIPServer";
    public static final String SAT_IP_ADDRESS = "setSatIPAddress";
    public static final String SAT_IP_NAME = "setSatIPServerName";
    public static final String SERVICE_LIST = "setServiceList";
    public static final String SERVER_IP_ADDRESS = "setServerIPAddress";
    public static final String TELETEXT_DISPLAY = "setTeletextDisplay";
    public static final String PLAYER_SELECTION = "setPlayerSelection";
    public static final String PRIMARY_LANGUAGE = "setPrimaryLanguage";
    public static final String SECONDARY_LANGUAGE = "setSecondaryLanguage";
    public static final String INARIS_CHANNEL_CHANGE_TEST = "setInarisChannelChangeTest";
    public static final String CHANNEL_LOGO_LOAD = "setChannelLogoLoad";
    public static final String PLAYER_INFO = "setPlayerInfo";
    public static final String INARIS_DVB_SUBTITLE = "setInarisDvbSubtitle";
    public static final String INARIS_CHANNEL_CHANGE_PASSES = "setInarisChannelChangePasses";
    public static final String FIRST_INSTALL_PASSED = "firstInstallPassed";
    public static final String SERVICE_FILE_CHANGED = "serviceFileChanged";
    public static final String LOGOS_ADDED = "logos_added";

    public TvInputPreferences(Context context) {
        this.mContext = context;
        // MODE_PRIVATE keeps the file readable only by this app. Instances built from any context
        // of the same app open the same named file and share its values.
        this.mSharedPreferences = this.mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Resources are fetched once here and used later to resolve the default strings for DVB
        // type and player selection.
        this.mResources = this.mContext.getResources();
    }

    public String getDvbType() {
        // The default comes from R.string.dvb_type_default, so it can differ between resource
        // configurations such as locale qualifiers.
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getString(DVB_TYPE, mResources.getString(R.string.dvb_type_default));
    }

    /**
     * An absent key returns an empty string, the same default used by the address, name, service
     * list and language getters.
     */
    public String getSatIpServer() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getString(SAT_IP_SERVER, "");
    }
    public String getSatIpAddress() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getString(SAT_IP_ADDRESS, "");
    }

    public String getSatIpName() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getString(SAT_IP_NAME, "");
    }

    public String getServiceList() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getString(SERVICE_LIST, "");
    }

    /**
     * Unlike the other address settings, an unset server address falls back to "localhost" rather
     * than to an empty string.
     */
    public String getServerIpAddress() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getString(SERVER_IP_ADDRESS, "localhost");
    }

    /**
     * The default "OFF" is returned as plain text; any other stored value is passed through
     * unchanged.
     */
    public String getTeletextDisplay() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getString(TELETEXT_DISPLAY, "OFF");
    }

    /**
     * The default is resolved from R.string.player_selection_default on each call through the
     * stored resources.
     */
    public String getPlayerSelection() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getString(PLAYER_SELECTION, mResources.getString(R.string.player_selection_default));
    }

    public String getPrimaryLanguage() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getString(PRIMARY_LANGUAGE, "");
    }

    public String getSecondaryLanguage() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getString(SECONDARY_LANGUAGE, "");
    }

    /**
     * If a value of a different type, such as a string, is stored under this key, getBoolean
     * throws ClassCastException; the same holds for every typed getter here.
     */
    public boolean getInarisChannelChangeTest() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getBoolean(INARIS_CHANNEL_CHANGE_TEST, false);
    }
    /**
     * This is the only boolean setting that defaults to true, so logo loading stays on until false
     * is explicitly stored.
     */
    public boolean getChannelLogoLoad() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getBoolean(CHANNEL_LOGO_LOAD, true);
    }
    /**
     * Defaults to false, so a fresh install reports no logos added until setLogosAdded(true) is
     * called.
     */
    public boolean getLogosAdded() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getBoolean(LOGOS_ADDED, false);
    }
    public boolean getPlayerInfo() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getBoolean(PLAYER_INFO, false);
    }

    public boolean getInarisDvbSubtitle() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getBoolean(INARIS_DVB_SUBTITLE, false);
    }

    /**
     * An absent count reads as 0; the value is a plain int with no range check on read or write.
     */
    public int getInarisChannelChangePasses() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getInt(INARIS_CHANNEL_CHANGE_PASSES, 0);
    }

    /**
     * Returns a boxed Boolean built from the primitive lookup, so the result is never null even
     * when the key is missing.
     */
    public Boolean getFirstInstallPassed() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getBoolean(FIRST_INSTALL_PASSED, false);
    }

    public Boolean getServiceFileChanged() {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else return mSharedPreferences.getBoolean(SERVICE_FILE_CHANGED, false);
    }

    /**
     * Null is rejected before the editor is opened. Passing null to putString would instead remove
     * the key, and the getter would then return the resource default.
     */
    public void setDvbType(String dvbType) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else if(dvbType == null) throw new NullPointerException("dvbType variable was null.");
        else mSharedPreferences.edit().putString(DVB_TYPE, dvbType).apply();
    }

    public void setSatIpServer(String satIpServer) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else if(satIpServer == null) throw new NullPointerException("satIpServer variable was null.");
        else  mSharedPreferences.edit().putString(SAT_IP_SERVER, satIpServer).apply();
    }
    public void setSatIpAddress(String satIpAddress) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else if(satIpAddress == null) throw new NullPointerException("satIpAddress variable was null.");
        else  mSharedPreferences.edit().putString(SAT_IP_ADDRESS, satIpAddress).apply();
    }
    public void setSatIpName(String satIpName) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else if(satIpName == null) throw new NullPointerException("satIpName variable was null.");
        else  mSharedPreferences.edit().putString(SAT_IP_NAME, satIpName).apply();
    }

    public void setServiceList(String serviceList) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else if(serviceList == null) throw new NullPointerException("serviceList variable was null.");
        else  mSharedPreferences.edit().putString(SERVICE_LIST, serviceList).apply();
    }

    /**
     * Writing an empty string is allowed and kept as it is, so the getter then returns "" rather
     * than the "localhost" default.
     */
    public void setServerIpAddress(String serverIpAddress) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else if(serverIpAddress == null) throw new NullPointerException("serverIpAddress variable was null.");
        else  mSharedPreferences.edit().putString(SERVER_IP_ADDRESS, serverIpAddress).apply();
    }

    public void setTeletextDisplay(String teletextDisplay) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else if(teletextDisplay == null) throw new NullPointerException("teletextDisplay variable was null.");
        else  mSharedPreferences.edit().putString(TELETEXT_DISPLAY, teletextDisplay).apply();
    }

    public void setPlayerSelection(String playerSelection) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else if(playerSelection == null) throw new NullPointerException("playerSelection variable was null.");
        else  mSharedPreferences.edit().putString(PLAYER_SELECTION, playerSelection).apply();
    }

    public void setPrimaryLanguage(String primaryLanguage) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else if(primaryLanguage == null) throw new NullPointerException("primaryLanguage variable was null.");
        else  mSharedPreferences.edit().putString(PRIMARY_LANGUAGE, primaryLanguage).apply();
    }

    public void setSecondaryLanguage(String secondaryLanguage) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else if(secondaryLanguage == null) throw new NullPointerException("secondaryLanguage variable was null.");
        else  mSharedPreferences.edit().putString(SECONDARY_LANGUAGE, secondaryLanguage).apply();
    }
    /**
     * Primitive arguments cannot be null, so the boolean and int setters check only the
     * preferences field.
     */
    public void setInarisChannelChangeTest(boolean inarisChannelChangeTest) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else mSharedPreferences.edit().putBoolean(INARIS_CHANNEL_CHANGE_TEST, inarisChannelChangeTest).apply();
    }
    public void setChannelLogoLoad(boolean channelLogoLoad) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else mSharedPreferences.edit().putBoolean(CHANNEL_LOGO_LOAD, channelLogoLoad).apply();
    }
    public void setLogosAdded(boolean logosAdded) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else mSharedPreferences.edit().putBoolean(LOGOS_ADDED, logosAdded).apply();
    }
    public void setPlayerInfo(boolean playerInfo) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else mSharedPreferences.edit().putBoolean(PLAYER_INFO, playerInfo).apply();
    }
    public void setInarisDvbSubtitle(boolean inarisDvbSubtitle) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else mSharedPreferences.edit().putBoolean(INARIS_DVB_SUBTITLE, inarisDvbSubtitle).apply();
    }
    /**
     * Any int is stored, including negatives, with no bounds applied.
     */
    public void setInarisChannelChangePasses(int inarisChannelChangePasses) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else mSharedPreferences.edit().putInt(INARIS_CHANNEL_CHANGE_PASSES, inarisChannelChangePasses).apply();
    }
    /**
     * apply() returns before the write reaches disk and gives no result, so a caller cannot tell
     * from here whether saving succeeded.
     */
    public void setFirstInstallPassed(boolean firstInstallPassed) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else mSharedPreferences.edit().putBoolean(FIRST_INSTALL_PASSED, firstInstallPassed).apply();
    }
    /**
     * Storing false writes an explicit value, which reads the same as an absent key because the
     * default is also false.
     */
    public void setServiceFileChanged(boolean serviceFileChanged) {
        if ( mSharedPreferences == null ) throw new NullPointerException("SharedPreferences variable was null.");
        else mSharedPreferences.edit().putBoolean(SERVICE_FILE_CHANGED, serviceFileChanged).apply();
    }
}
