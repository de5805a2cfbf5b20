/*
 * Copies the bundled APK assets into a per-device config directory under the app's files
 * directory, and copies a platform-specific teletext engine asset into the app's data directory as
 * an executable. copyAssets starts the recursive walk in copyFileOrDir. That walk mirrors asset
 * directories and ends in copyFile for each plain asset. copyFile picks the destination by
 * checking whether the name equals the teletext asset name. Both the config path and the teletext
 * name depend on Build.MANUFACTURER. getDvbConfigFilePath adds a subfolder chosen by the DVB type
 * stored in the preferences.
 */
package de.brilario.inarisservice;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import de.brilario.common.TvInputPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InarisServiceUtils {

    /**
     * Platform suffixes appended to TELETEXT_FILE_NAME in getTeletextFileName; INTEL_PLATFORM is
     * used for every manufacturer not matched there.
     */
    private static final String INTEL_PLATFORM = "AndroidIntelx86";
    private static final String MARVELL_MANUFACTURER = "marvell";
    private static final String MARVELL_PLATFORM = "AndroidMVL88DE3214BG2Q4K";
    private static final String TELETEXT_FILE_NAME = "AppTeletextEngine";
    private static final String BROADCOM_MANUFACTURER = "BROADCOM";
    private static final String BROADCOM_PLATFORM = "AndroidBCM7252";
    public static final String TAG = "InarisServiceUtils";

    private final Context mContext;
    private final TvInputPreferences mTvInputPreferences;

    public InarisServiceUtils(Context context){
        mContext = context;
        mTvInputPreferences = new TvInputPreferences(mContext);
    }

    /**
     * Copies the bundled assets into the config directory only when it does not exist yet or is
     * empty (on Broadcom it is the files directory, which always exists); with aForceOverwrite the
     * directory is deleted first, so everything is copied again.
     */
    public void copyAssets(boolean aForceOverwrite) {
        String path = getConfigFilePath();
        File dir = new File(path);
        if (aForceOverwrite) deleteDirectory(dir);
        if(!dir.exists() || dir.list().length == 0){
            Log.i(TAG, "Creating directory Tvolution...");
            copyFileOrDir(""); // call function to copy all files and folders from asset into internal directory
        }
    }

    /**
     * Walks the asset tree from a path relative to the asset root, where "" is the root.
     * AssetManager.list returns an empty array for a plain file, and that case is copied directly.
     * Otherwise the matching directory is created under the config path and each child is handled
     * by a recursive call.
     */
    public void copyFileOrDir(String path) {
        AssetManager assetManager = mContext.getAssets();
        String assets[];
        try {
            Log.i(TAG, "copyFileOrDir " + path);
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(path);
            } else {
                // For the root, path is "", so this is the config path with a trailing slash.
                String fullPath = getConfigFilePath() + "/" + path;
                File dir = new File(fullPath);
                // Subtrees under images, sounds and webkit are skipped, and an existing directory
                // other than the root is not descended into, so its files are never refreshed here.
                if ((!dir.exists() || path.equals("")) && !path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit"))
                    if (dir.mkdir() || dir.isDirectory()) {
                        for (String asset : assets) {
                            // The prefix avoids a leading slash: root child "a" stays "a", while
                            // child "a" of "config_DVB-T" becomes "config_DVB-T/a".
                            String p;
                            if (path.equals(""))
                                p = "";
                            else
                                p = path  + "/";

                            if (!path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit"))
                                copyFileOrDir(p + asset);
                        }
                    }
            }
        } catch (IOException ex) {
            // A listing failure is logged and that subtree is skipped; copy failures are caught
            // inside copyFile instead.
            Log.i(TAG, "copyFileOrDir failed " + ex.getMessage());
        }
    }


    /**
     * Copies only the teletext engine, e.g. "AppTeletextEngineAndroidIntelx86" on an unmatched
     * manufacturer, into the data directory and marks it executable.
     */
    public void copyTeletextEngineFile() {
        copyFile(getTeletextFileName());
    }

    /**
     * The destination mirrors the asset's relative path under the config path, so parent
     * directories must already exist; copyFileOrDir creates them before recursing. Any exception
     * is logged and swallowed.
     */
    private void copyFile(String filename) {
        AssetManager assetManager = mContext.getAssets();

        try {
            String teletextFileName = getTeletextFileName();
            String teletextPath = mContext.getApplicationInfo().dataDir;                  // get data directory of APK
            boolean setFileExecutable = false;
            InputStream in = assetManager.open(filename);
            String newFileName;
            // Only an exact match with the teletext asset name at the asset root goes to the data
            // directory.
            if (filename.equals(teletextFileName)) {
                newFileName = teletextPath + "/" + filename;
                setFileExecutable = true;
            } else {
                newFileName = getConfigFilePath() + "/" + filename;
            }
            OutputStream out = new FileOutputStream(newFileName);
            byte[] buffer = new byte[1024];
            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.flush();
            out.close();

            // Done after the stream is closed, so the flag is set on the complete file.
            if (setFileExecutable) {
                File outFile = new File(teletextPath, filename);
                boolean result = outFile.setExecutable(true);
                Log.i(TAG, "Result of file " + outFile.toString() + " executable setting: " + result);
            }

        } catch (Exception e) {
            Log.i(TAG, "copyFile failed " + e.getMessage());
        }

    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. Only the result for
     * the top path is returned; a null listing returns true without deleting anything.
     */
    private static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for(File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    boolean result = file.delete();
                    Log.i(TAG, file.getName() + " " + result);
                }
            }
        }
        return(path.delete());
    }

    public String getDvbType() {
        String dvbType = mTvInputPreferences.getDvbType();
        Log.i(TAG,"DvbType requested: " + dvbType);
        return dvbType;
    }

    public String getConfigFilePath(){
        String path;
        if (Build.MANUFACTURER.equals(BROADCOM_MANUFACTURER)) {
            path = mContext.getFilesDir().getPath();
        } else
            path = mContext.getFilesDir().getPath() + "/Tvolution";
        return path;
    }

    /**
     * DVB-S and DVB-S2 share one folder. An unknown type is logged and the bare config path is
     * returned; e.g. "DVB-C" gives ".../config_DVB-C". A null type throws NullPointerException
     * from the switch.
     */
    public String getDvbConfigFilePath(){
        String dvb = getDvbType();
        String dvbConfigString = getConfigFilePath();
        switch (dvb) {
            case "DVB-T":
                dvbConfigString += "/config_DVB-T";
                break;
            case "DVB-C":
                dvbConfigString += "/config_DVB-C";
                break;
            case "DVB-S":
                // Fall through
            case "DVB-S2":
                dvbConfigString += "/config_DVB-S";
                break;
            default:
                Log.e(TAG, "Tuner type " + dvb + " not supported!");
        }
        return dvbConfigString;
    }

    private String getTeletextFileName() {
        String teletextFileName;
        // The match is exact and case-sensitive against Build.MANUFACTURER.
        switch (Build.MANUFACTURER) {

            case MARVELL_MANUFACTURER:
                teletextFileName = TELETEXT_FILE_NAME + MARVELL_PLATFORM;
                break;
            case BROADCOM_MANUFACTURER:
                teletextFileName = TELETEXT_FILE_NAME + BROADCOM_PLATFORM;
                break;
            default:
                teletextFileName = TELETEXT_FILE_NAME + INTEL_PLATFORM;
        }
        return teletextFileName;

    }
}
