/*
 * Shows teletext as a PNG image polled from a local HTTP server and forwards remote-control keys
 * to that server as GET requests. All state is static, so only one session exists at a time.
 * showTeletext stores the view, sets the running flag, creates the page selector dialog and starts
 * a Handler loop that launches a DownloadImageTask every 500 ms to fetch and display a fresh
 * image. Key codes come in through changeTeletext and become names for changeByKey, and the
 * dialog's three values go through changePage; both build query strings for sendRequest, which
 * runs each request on a background thread. closeTeletext stops the loop and clears the shared
 * state, so it has to follow showTeletext.
 */
package de.brilario.apptvinputservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import de.brilario.ui.TeletextPageSelectorDialog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TvInputTeletext {
    private static final String TAG = "TvInputTeletext";

    /**
     * The image endpoint and the base for key requests point at the same local server; sendRequest
     * appends a query string such as ?key=red right after the trailing slash.
     */
    private static final String TELETEXT_PNG_URL = "http://localhost:26431/teletext.png";
    private static final String TELETEXT_URL = "http://localhost:26431/";
    /**
     * Delay in milliseconds between image downloads, so a new frame is requested about twice a
     * second; each refresh reposts itself with this delay whether or not the previous download has
     * finished.
     */
    private static final int TELETEXT_REFRESH_TIME = 500;
    private static final int TELETEXT_UPDATE_TIME = 100;

    /**
     * Every key path and the dialog callback check this flag, so input arriving after
     * closeTeletext is dropped.
     */
    private static boolean sRunning = false;
    /**
     * The dialog, view, handler and refresh task are set in showTeletext and used by
     * closeTeletext; closeTeletext nulls the dialog and the view.
     */
    private static TeletextPageSelectorDialog sTeletextPageSelectorDialog;
    private static View sView;

    private static Handler sHandler;
    private static Runnable sRefreshTask;

    /**
     * Must be called on a thread with a Looper, normally the main thread, because new Handler()
     * binds to the calling thread's looper and the dialog is a UI object. The given view must
     * contain the teletextView image.
     */
    protected static void showTeletext(View view) {
        sView = view;
        sRunning = true;
        final ImageView teletext = (ImageView) sView.findViewById(R.id.teletextView);
        teletext.setVisibility(View.VISIBLE);
        sTeletextPageSelectorDialog = new TeletextPageSelectorDialog(sView.getContext());
        sTeletextPageSelectorDialog.setOnValueChange(new TeletextPageSelectorDialog.OnValueChange() {
            @Override
            public void onValueChange(String newValue1, String newValue2, String newValue3) {
                // Guarded so that a value reported by the dialog after closeTeletext sends no
                // request.
                if(isRunning()) {
                    changePage(newValue1, newValue2, newValue3);
                }
            }
        });
        try  {
            final URL url = new URL(TELETEXT_PNG_URL);
            sHandler = new Handler();
            // The task reposts itself after each run, forming a loop that lasts until
            // closeTeletext removes the pending callback; each run starts a new AsyncTask instead
            // of waiting for the previous download.
            sRefreshTask = new Runnable() {
                @Override
                public void run() {
                    new DownloadImageTask(teletext).execute(url);
                    sHandler.postDelayed(sRefreshTask, TELETEXT_REFRESH_TIME);
                }
            };
            // The first download happens only after one full delay, not immediately.
            sHandler.postDelayed(sRefreshTask,TELETEXT_REFRESH_TIME);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Runs after sRunning is set, because changeByKey drops the clear request while the flag
        // is false.
        resetTeletext();
    }

    /**
     * The flag is cleared first so key paths and the dialog callback stop sending, then the
     * pending refresh is removed so no new download is scheduled. A download already in flight
     * still holds the image view and can set its bitmap on the hidden view.
     */
    protected static void closeTeletext() {
        sRunning = false;
        sHandler.removeCallbacks(sRefreshTask);
        final ImageView teletext = (ImageView) sView.findViewById(R.id.teletextView);
        teletext.setVisibility(View.INVISIBLE);
        sTeletextPageSelectorDialog.dismiss();
        sTeletextPageSelectorDialog = null;
        sView = null;
    }

    /**
     * Maps each supported key code to a key name and sends it; for example KEYCODE_PROG_RED
     * becomes the request ?key=red and KEYCODE_5 becomes ?key=5. Key codes not listed fall through
     * the switch and do nothing.
     */
    protected static void changeTeletext(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                Log.i(TAG, "onKeyDown called: KEYCODE_0");
                if (isRunning()) {
                    changeByKey("0");
                }
                break;
            case KeyEvent.KEYCODE_1:
                Log.i(TAG, "onKeyDown called: KEYCODE_1");
                if (isRunning()) {
                    changeByKey("1");
                }
                break;
            case KeyEvent.KEYCODE_2:
                Log.i(TAG, "onKeyDown called: KEYCODE_2");
                if (isRunning()) {
                    changeByKey("2");
                }
                break;
            case KeyEvent.KEYCODE_3:
                Log.i(TAG, "onKeyDown called: KEYCODE_3");
                if (isRunning()) {
                    changeByKey("3");
                }
                break;
            case KeyEvent.KEYCODE_4:
                Log.i(TAG, "onKeyDown called: KEYCODE_4");
                if (isRunning()) {
                    changeByKey("4");
                }
                break;
            case KeyEvent.KEYCODE_5:
                Log.i(TAG, "onKeyDown called: KEYCODE_5");
                if (isRunning()) {
                    changeByKey("5");
                }
                break;
            case KeyEvent.KEYCODE_6:
                Log.i(TAG, "onKeyDown called: KEYCODE_6");
                if (isRunning()) {
                    changeByKey("6");
                }
                break;
            case KeyEvent.KEYCODE_7:
                Log.i(TAG, "onKeyDown called: KEYCODE_7");
                if (isRunning()) {
                    changeByKey("7");
                }
                break;
            case KeyEvent.KEYCODE_8:
                Log.i(TAG, "onKeyDown called: KEYCODE_8");
                if (isRunning()) {
                    changeByKey("8");
                }
                break;
            case KeyEvent.KEYCODE_9:
                Log.i(TAG, "onKeyDown called: KEYCODE_9");
                if (isRunning()) {
                    changeByKey("9");
                }
                break;
            case KeyEvent.KEYCODE_PROG_RED:
                Log.i(TAG, "onKeyDown called: KEYCODE_PROG_RED");
                if (isRunning()) {
                    changeByKey("red");
                }
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                Log.i(TAG, "onKeyDown called: KEYCODE_PROG_GREEN");
                if (isRunning()) {
                    changeByKey("green");
                }
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                Log.i(TAG, "onKeyDown called: KEYCODE_PROG_YELLOW");
                if (isRunning()) {
                    changeByKey("yellow");
                }
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                Log.i(TAG, "onKeyDown called: KEYCODE_PROG_BLUE");
                if (isRunning()) {
                    changeByKey("blue");
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // The center key opens the page selector instead of sending a request.
                Log.i(TAG, "onKeyDown called: KEYCODE_DPAD_CENTER");
                if (isRunning()) {
                    // The selection reaches the server only through the dialog's callback, which
                    // calls changePage.
                    sTeletextPageSelectorDialog.show();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                Log.i(TAG, "onKeyDown called: KEYCODE_DPAD_UP");
                if(isRunning()) {
                    changeByKey("up");
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.i(TAG, "onKeyDown called: KEYCODE_DPAD_DOWN");
                if(isRunning()) {
                    changeByKey("down");
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Log.i(TAG, "onKeyDown called: KEYCODE_DPAD_RIGHT");
                if(isRunning()) {
                    changeByKey("right");
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.i(TAG, "onKeyDown called: KEYCODE_DPAD_LEFT");
                if(isRunning()) {
                    changeByKey("left");
                }
                break;
            case KeyEvent.KEYCODE_INFO:
                Log.i(TAG, "onKeyDown called: KEYCODE_INFO");
                if(isRunning()) {
                    changeByKey("info");
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Log.i(TAG, "onKeyDown called: KEYCODE_MEDIA_PAUSE");
                if(isRunning()) {
                    changeByKey("pause");
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_MODE:
                Log.i(TAG, "onKeyDown called: KEYCODE_BUTTON_MODE");
                if(isRunning()) {
                    changeByKey("mode");
                }
                break;
            case KeyEvent.KEYCODE_CLEAR:
                Log.i(TAG, "onKeyDown called: KEYCODE_CLEAR");
                if (isRunning()) {
                    changeByKey("clear");
                }
                break;
        }
    }

    /**
     * Sends all three values in one request as repeated key parameters, so 1, 0, 0 gives
     * ?key=1&key=0&key=0; if any value is null, nothing is sent.
     */
    private static void changePage(String value1, String value2, String value3) {
        if (value1 != null && value2 != null && value3 != null && isRunning()) {
            sendRequest("?key=" + value1 + "&key=" + value2 + "&key=" + value3);
        }
    }

    private static void changeByKey(String key) {
        if (key != null && isRunning()) {
            sendRequest("?key=" + key);
        }
    }

    /**
     * Each call starts its own AsyncTask so the network call stays off the main thread; an
     * IOException is only printed, and no result is returned to the caller.
     */
    private static void sendRequest(final String requestString) {
        new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        URL url = new URL(TELETEXT_URL + requestString);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        // Opening the input stream is what sends the GET; the response body is not
                        // read.
                        conn.getInputStream();
                        conn.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
        }.execute();
    }

    protected static boolean isRunning() {
        return sRunning;
    }

    /**
     * Sends the same request as the clear key in changeTeletext, so it is also dropped when the
     * session is not running.
     */
    protected static void resetTeletext() {
        changeByKey("clear");
    }

    /**
     * Downloads one frame in the background; onPostExecute then runs on the main thread, where the
     * bitmap can be set on the view.
     */
    private static class DownloadImageTask extends AsyncTask<URL, Void, Bitmap> {
        private ImageView mTeletextImage;

        public DownloadImageTask(ImageView teletextImage) {
            mTeletextImage = teletextImage;
        }

        @Override
        protected Bitmap doInBackground(URL... urls) {
            Bitmap teletext = null;
            try {
                // urls[0] is the single URL that the refresh loop passes. A failed connection
                // skips decoding and leaves teletext null.
                BufferedInputStream bis = new BufferedInputStream(urls[0].openStream());
                // BitmapFactory.decodeStream returns null when the data cannot be decoded as an
                // image.
                teletext = BitmapFactory.decodeStream(bis);
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return teletext;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result from a failed download or decode leaves the previous frame on screen.
            if (result != null) {
                mTeletextImage.setImageBitmap(result);
            }
        }
    }
}
