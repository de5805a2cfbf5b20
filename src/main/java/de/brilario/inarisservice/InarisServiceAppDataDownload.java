/*
 * Fetches two JSON catalogues, service configuration files and channel logos, from one download
 * server, then stores a chosen entry either as a local file or as a channel logo in the TV content
 * provider. Each request starts an AsyncTask: its doInBackground does the network work, and its
 * onPostExecute reports to an InvocationCallback on the main thread. Each list fetch also
 * publishes DOWNLOADING, then COMPLETE or ERROR, through a per-list state field and an optional
 * listener. The logo catalogue is fetched on the first logo request and then cached, together with
 * a parallel list of normalized names that channel names are matched against.
 */
package de.brilario.inarisservice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import de.brilario.apptvinputservice.model.TvInputChannel;
import de.brilario.common.InvocationCallback;
import de.brilario.exception.InarisException;
import de.brilario.exception.ItemDownloadFailedException;
import de.brilario.exception.ItemListDownloadFailedException;
import de.brilario.exception.LogoNotFoundException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * destroy() drops the Context, the logo cache and the listeners. A later logo request then finds
 * no cache and fetches again, and its completion returns early because the Context is null.
 */
public class InarisServiceAppDataDownload {

    /** Constants */
    private static final String TAG = "AppDataDownload";
    private static final String DOWNLOAD_SERVER = "http://download.vendor.example/satip/data.php";
    /**
     * Name of the file that downloadServicesFile writes inside the given config directory.
     */
    private static final String CONFIG_FILE_SERVICE = "services.xml";
    private static final String APP_ID = "YOUR_APP_ID";
    /**
     * The two TYPE values go in the "type" form field and select which catalogue the server
     * returns.
     */
    private static final String TYPE_LOGO = "Logo";
    private static final String TYPE_SERVICE = "Service";

    /** Attributes */
    private Context mContext;
    /**
     * Logo catalogue assigned by GetLogosListTask.onPostExecute. It stays null until the first
     * successful fetch, so a failed fetch is retried on the next logo request.
     */
    private List<LogoFile> mLogoFilesList;
    /**
     * Normalized logo names in the same order as mLogoFilesList, so index i in this list refers to
     * entry i in that one.
     */
    private List<String> mLogoFilesNames;
    /**
     * Last state of each catalogue fetch, written only by the notify methods. It is UNKNOWN until
     * a fetch starts and again after destroy().
     */
    private DownloadState mDownloadServicesListState = DownloadState.DOWNLOAD_STATE_UNKNOWN;
    private DownloadState mDownloadLogosListState = DownloadState.DOWNLOAD_STATE_UNKNOWN;
    private OnDownloadStateChanged mOnDownloadServicesListStateChanged;
    private OnDownloadStateChanged mOnDownloadLogosListStateChanged;

    /** enum with possible download states */
    public enum DownloadState{
        /**
         * UNKNOWN means no fetch has run yet. Each list task then sets DOWNLOADING, followed by
         * COMPLETE or ERROR.
         */
        DOWNLOAD_STATE_UNKNOWN,
        DOWNLOAD_STATE_DOWNLOADING,
        DOWNLOAD_STATE_COMPLETE,
        DOWNLOAD_STATE_ERROR
    }

    /** public functions */

    public InarisServiceAppDataDownload(Context context) {
        mContext = context;
    }

    public void destroy(){
        mContext = null;
        mLogoFilesList = null;
        mLogoFilesNames = null;
        mDownloadServicesListState = DownloadState.DOWNLOAD_STATE_UNKNOWN;
        mDownloadLogosListState = DownloadState.DOWNLOAD_STATE_UNKNOWN;
        mOnDownloadServicesListStateChanged = null;
        mOnDownloadLogosListStateChanged = null;
    }

    public void setOnDownloadServicesListStateChanged(OnDownloadStateChanged onDownloadStateChanged){
        mOnDownloadServicesListStateChanged = onDownloadStateChanged;
    }

    public void setOnDownloadLogosListStateChanged(OnDownloadStateChanged onDownloadStateChanged){
        mOnDownloadLogosListStateChanged = onDownloadStateChanged;
    }

    public DownloadState getDownloadServicesListState(){
        return mDownloadServicesListState;
    }

    /**
     * Stores the state before calling the listener, so a listener that reads
     * getDownloadServicesListState() sees the new value. It is called from doInBackground, so the
     * listener runs on the task's worker thread.
     */
    private void notifyDownloadServicesListStateChanged(DownloadState downloadState){
        mDownloadServicesListState = downloadState;
        if(mOnDownloadServicesListStateChanged != null){
            mOnDownloadServicesListStateChanged.onStateChanged(mDownloadServicesListState);
        }
    }

    public DownloadState getDownloadLogosListState(){
        return mDownloadLogosListState;
    }

    /**
     * Same as the services variant, but for the logo catalogue; the listener also runs on the
     * worker thread.
     */
    private void notifyDownloadLogosListStateChanged(DownloadState downloadState){
        mDownloadLogosListState = downloadState;
        if(mOnDownloadLogosListStateChanged != null){
            mOnDownloadLogosListStateChanged.onStateChanged(mDownloadLogosListState);
        }
    }

    /**
     * Every call starts a new fetch; the services list is not cached. The result or the failure
     * arrives through the callback on the main thread.
     */
    public void getServicesList(final InvocationCallback<List<ServiceFile>> onGetServicesListTaskDone){
        GetServicesListTask getServicesListTask = new GetServicesListTask(onGetServicesListTaskDone);
        getServicesListTask.execute();
    }

    /**
     * configPath names a directory, and any existing services file in it is overwritten.
     */
    public void downloadServicesFile(ServiceFile serviceFile, String configPath, final InvocationCallback<Void> onDownloadFileTaskDone){
        // A missing leading slash is added so the path resolves from the root: "data/cfg" becomes
        // "/data/cfg", and the file lands at "/data/cfg/services.xml".
        if(!configPath.startsWith("/")){
            configPath = "/" + configPath;
        }
        DownloadFileTask downloadFileTask = new DownloadFileTask(serviceFile.mUrl, configPath, CONFIG_FILE_SERVICE, onDownloadFileTaskDone);
        downloadFileTask.execute();
    }

    /**
     * Matches the channel to a logo by normalized name and writes that image as the channel's
     * logo. If the catalogue is not cached yet it is fetched first, and calls made before that
     * fetch finishes each start their own fetch.
     */
    public void downloadLogoForChannel(final TvInputChannel channel, final InvocationCallback<Void> onDone){
        if(mLogoFilesList == null){
            GetLogosListTask getLogosListTask = new GetLogosListTask(new InvocationCallback<List<LogoFile>>() {
                @Override
                public void completed(List<LogoFile> logoFiles) {
                    // destroy() cleared the context while the list was loading: nothing to add it to
                    if (mContext == null) return;
                    // The names are built here, after onPostExecute has assigned mLogoFilesList,
                    // so they line up index for index with the entries whose URLs are later
                    // downloaded.
                    mLogoFilesNames = new ArrayList<>();
                    for(LogoFile logoFile : mLogoFilesList){
                        mLogoFilesNames.add(normalizeLogoName(logoFile.mName));
                    }
                    addLogoToContentProvider(channel, onDone);
                }

                @Override
                public void failed(InarisException e) {
                    // A failed catalogue fetch reaches the caller as the
                    // ItemListDownloadFailedException created by the task.
                    onDone.failed(e);
                }
            });
            getLogosListTask.execute();
        }else{
            addLogoToContentProvider(channel, onDone);
        }
    }


    /** private functions */

    private void addLogoToContentProvider(final TvInputChannel channel, final InvocationCallback<Void> onDone){
        // Scans the normalized names in order, and the first equal name wins. If no name matches,
        // the result is LogoNotFoundException. If the provider cannot open the logo URI, the
        // result is ItemDownloadFailedException.
        Uri channelLogoUri = null;
        int foundPosition = 0;
        String channelName = normalizeChannelName(channel.mDisplayName);
        if(mLogoFilesList != null){
            for(int i = 0; i < mLogoFilesNames.size(); i++){
                if(mLogoFilesNames.get(i).equals(channelName)){
                    // The logo URI comes from the channel row ID. Opening it in "rw" mode gives a
                    // descriptor that the download task writes the image bytes into.
                    channelLogoUri = TvContract.buildChannelLogoUri(channel.mId);
                    foundPosition = i;
                    break;
                }
            }
            if(channelLogoUri != null){
                try {
                    AssetFileDescriptor fd = mContext.getContentResolver().openAssetFileDescriptor(channelLogoUri, "rw");
                    // foundPosition indexes mLogoFilesList because the two lists are parallel.
                    DownloadFileTask downloadFileTask = new DownloadFileTask(mLogoFilesList.get(foundPosition).mUrl, fd, onDone);
                    downloadFileTask.execute();
                } catch (FileNotFoundException e) {
                    onDone.failed(new ItemDownloadFailedException(e.getMessage()));
                }
            }else{
                onDone.failed(new LogoNotFoundException("The given channel has no logo."));
            }
        }
    }

    /**
     * Keeps only ASCII letters and digits, then lowercases: "ORF 1" becomes "ORF1", then "orf1".
     * Umlauts are dropped here, not transliterated.
     */
    private String normalizeLogoName(String value){
        String returnValue;
        returnValue = value.replaceAll("[^A-Za-z0-9]", "");
        return returnValue.trim().toLowerCase();
    }

    /**
     * Transliterates umlauts and ß, lowercases, removes regional or quality words, then keeps only
     * ASCII letters and digits. Example: "ORF 1 Austria" becomes "orf 1 austria", then "orf 1",
     * then "orf1", which equals the logo name derived from "ORF 1".
     */
    private String normalizeChannelName(String value){
        String returnValue;
        returnValue = value.replaceAll("ü|Ü", "u");
        returnValue = returnValue.replaceAll("ö|Ö", "o");
        returnValue = returnValue.replaceAll("ä|Ä", "a");
        returnValue = returnValue.replaceAll("ß", "ss");
        returnValue = returnValue.toLowerCase();
        // Each word needs a leading space and a word boundary after it, and it matches anywhere in
        // the name. So "puls 4 at" becomes "puls 4", while "atv" or " channel" stay intact. The
        // patterns are lowercase, which is why lowercasing runs first.
        returnValue = returnValue.replaceAll("(( television)|( germany)|( austria)|( schweiz)|( deutschland)|( deutsch)|( sd)|( aut)|( ch)|( at))\\b",
                "");
        returnValue = returnValue.replaceAll("[^A-Za-z0-9]", "");
        return returnValue.trim();
    }

    /** more public data classes */

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServiceFile{
        @JsonProperty("name")
        public String mName;
        @JsonProperty("version")
        public String mVersion;
        @JsonProperty("url")
        public String mUrl;
        @JsonProperty("defaultFile")
        public Boolean mDefaultValue;

        @Override
        public String toString() {
            return "ServiceFile{" +
                    mName + " , " +
                    mVersion + " , " +
                    mUrl + "}";
        }
    }

    /**
     * mName is compared after normalizeLogoName, and mUrl is the image that DownloadFileTask
     * fetches.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LogoFile{
        @JsonProperty("name")
        public String mName;
        @JsonProperty("version")
        public String mVersion;
        @JsonProperty("url")
        public String mUrl;

        @Override
        public String toString() {
            return "LogoFile{" +
                    mName + " , " +
                    mVersion + " , " +
                    mUrl + "}";
        }
    }

    /** more public interfaces */

    public interface OnDownloadStateChanged {
        /**
         * Invoked from the list task's worker thread, not the main thread.
         */
        void onStateChanged(DownloadState newState);
    }

    /** DownloadFileTask */

    private class DownloadFileTask extends AsyncTask<Void, Void, Void>{

        /**
         * mSource is the download URL. mDestination and mFileName are set only by the file
         * constructor.
         */
        private String mSource;
        private String mDestination;
        /**
         * Set only by the descriptor constructor. When it is non-null it is used as the output
         * target instead of the destination path.
         */
        private AssetFileDescriptor mFileDescriptor;
        private String mFileName;
        /**
         * Starts true and is cleared only by a caught exception. onPostExecute reads it after
         * doInBackground has finished.
         */
        private boolean mSuccess = true;
        private String mFailMessage = "";
        private InvocationCallback<Void> mOnDownloadFileTaskDone;

        public DownloadFileTask(String source, String destination, String fileName, InvocationCallback<Void> onDownloadFileTaskDone){
            mSource = source;
            mDestination = destination;
            mFileName = fileName;
            mOnDownloadFileTaskDone = onDownloadFileTaskDone;
        }

        public DownloadFileTask(String source, AssetFileDescriptor fileDescriptor, InvocationCallback<Void> onDownloadFileTaskDone){
            mSource = source;
            mFileDescriptor = fileDescriptor;
            mOnDownloadFileTaskDone = onDownloadFileTaskDone;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // Decoding and then rebuilding with the multi-argument URI constructor quotes
                // characters that are illegal in a URI. So "…/a%20b.png" and "…/a b.png" both
                // request "…/a%20b.png".
                URL url = new URL(URLDecoder.decode(mSource, "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL().openConnection();
                connection.connect();
                connection.setInstanceFollowRedirects(true);

                InputStream in = connection.getInputStream();

                OutputStream out;
                if(mFileDescriptor != null) {
                    out = mFileDescriptor.createOutputStream();
                }else{
                    // FileOutputStream truncates an existing file of that name.
                    File outFile = new File(mDestination, mFileName);
                    out = new FileOutputStream(outFile);
                }

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];

                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                out.flush();
                out.close();
                connection.disconnect();
                mFailMessage = "";
            }catch(IOException e){
                mSuccess = false;
                mFailMessage = e.getMessage();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                mSuccess = false;
                mFailMessage = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With a null callback the outcome is dropped without notice.
            if(mOnDownloadFileTaskDone != null) {
                if (mSuccess) {
                    mOnDownloadFileTaskDone.completed(null);
                } else {
                    mOnDownloadFileTaskDone.failed(new ItemDownloadFailedException(mFailMessage));
                }
            }
        }
    }

    /** GetLogosListTask */

    private class GetLogosListTask extends AsyncTask<Void, Void, List<LogoFile>>{

        private boolean mSuccess = true;
        private String mFailMessage = "";
        private InvocationCallback<List<LogoFile>> mOnGetLogosListTaskDone;

        public GetLogosListTask(InvocationCallback<List<LogoFile>> onGetLogosListTaskDone){
            mOnGetLogosListTaskDone = onGetLogosListTaskDone;
        }

        @Override
        protected List<LogoFile> doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            List<LogoFile> logoFiles = new ArrayList<>();
            try {
                // Posts the form body "appId=…&type=Logo" and expects a JSON array of logo entries
                // back.
                notifyDownloadLogosListStateChanged(DownloadState.DOWNLOAD_STATE_DOWNLOADING);

                URL url = new URL(DOWNLOAD_SERVER);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                urlConnection.setRequestMethod("POST");
                // Needed so getOutputStream can carry the form body.
                urlConnection.setDoOutput(true);

                OutputStreamWriter wr= new OutputStreamWriter(urlConnection.getOutputStream());

                String data = URLEncoder.encode("appId", "UTF-8")
                        + "=" + URLEncoder.encode(APP_ID, "UTF-8");

                data += "&" + URLEncoder.encode("type", "UTF-8") + "="
                        + URLEncoder.encode(TYPE_LOGO, "UTF-8");

                Log.d(TAG, "Data String: " + data);
                wr.write(data);
                wr.flush();
                wr.close();

                InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with "\n", which does not affect JSON parsing.
                    sb.append(line + "\n");
                }

                Log.d(TAG, "Response: " + sb.toString());

                isr.close();
                reader.close();

                String jsonString = sb.toString();
                ObjectMapper objectMapper = new ObjectMapper();
                // Jackson's parse errors are IOExceptions, so a malformed response lands in the
                // catch block: the state becomes ERROR and the callback fails.
                logoFiles = objectMapper.readValue(jsonString, new TypeReference<ArrayList<LogoFile>>(){});

                notifyDownloadLogosListStateChanged(DownloadState.DOWNLOAD_STATE_COMPLETE);
            } catch (IOException e) {
                mSuccess = false;
                mFailMessage = e.getMessage();
                notifyDownloadLogosListStateChanged(DownloadState.DOWNLOAD_STATE_ERROR);
            } finally {
                //Close the connection
                if (urlConnection != null){
                    urlConnection.disconnect();
                }
            }
            // On failure the empty list is returned, but onPostExecute ignores it because mSuccess
            // is false.
            return logoFiles;
        }

        @Override
        protected void onPostExecute(List<LogoFile> logoFiles) {
            super.onPostExecute(logoFiles);
            if(mSuccess){
                // Cached before the callback runs, because the completed handler in
                // downloadLogoForChannel iterates mLogoFilesList.
                mLogoFilesList = logoFiles;
                mOnGetLogosListTaskDone.completed(logoFiles);
            }else{
                mOnGetLogosListTaskDone.failed(new ItemListDownloadFailedException(mFailMessage));
            }
        }
    }

    /** GetServicesListTask */

    private class GetServicesListTask extends AsyncTask<Void, Void, List<ServiceFile>>{

        private boolean mSuccess = true;
        private String mFailMessage = "";
        private InvocationCallback<List<ServiceFile>> mOnGetServicesListTaskDone;

        public GetServicesListTask(InvocationCallback<List<ServiceFile>> onGetServicesListTaskDone){
            mOnGetServicesListTaskDone = onGetServicesListTaskDone;
        }

        @Override
        protected List<ServiceFile> doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            List<ServiceFile> serviceFiles = new ArrayList<>();
            try {
                notifyDownloadServicesListStateChanged(DownloadState.DOWNLOAD_STATE_DOWNLOADING);

                URL url = new URL(DOWNLOAD_SERVER);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                OutputStreamWriter wr= new OutputStreamWriter(urlConnection.getOutputStream());

                String data = URLEncoder.encode("appId", "UTF-8")
                        + "=" + URLEncoder.encode(APP_ID, "UTF-8");

                data += "&" + URLEncoder.encode("type", "UTF-8") + "="
                        + URLEncoder.encode(TYPE_SERVICE, "UTF-8");

                Log.d(TAG, "Data String: " + data);
                wr.write(data);
                wr.flush();
                wr.close();

                InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                Log.d(TAG, "Response: " + sb.toString());

                isr.close();
                reader.close();

                String jsonString = sb.toString();
                ObjectMapper objectMapper = new ObjectMapper();
                serviceFiles = objectMapper.readValue(jsonString, new TypeReference<ArrayList<ServiceFile>>(){});

                notifyDownloadServicesListStateChanged(DownloadState.DOWNLOAD_STATE_COMPLETE);
            } catch (IOException e) {
                mSuccess = false;
                mFailMessage = e.getMessage();
                notifyDownloadServicesListStateChanged(DownloadState.DOWNLOAD_STATE_ERROR);
            } finally {
                //Close the connection
                if (urlConnection != null){
                    urlConnection.disconnect();
                }
            }
            return serviceFiles;
        }

        @Override
        protected void onPostExecute(List<ServiceFile> serviceFiles) {
            super.onPostExecute(serviceFiles);
            if(mSuccess){
                mOnGetServicesListTaskDone.completed(serviceFiles);
            }else{
                mOnGetServicesListTaskDone.failed(new ItemListDownloadFailedException(mFailMessage));
            }
        }
    }

}
