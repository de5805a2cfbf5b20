package de.brilario;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputService;
import android.text.TextUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's TvInputInfo as on the Android versions the app is written for (5 to 7), which read
 * the input's settings activity from its meta-data; from Android 8 on createSettingsIntent
 * always answers null.
 */
@Implements(TvInputInfo.class)
public class ShadowTvInputInfo {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    @RealObject
    private TvInputInfo mRealInfo;

    @Implementation
    protected Intent createSettingsIntent() throws Exception {
        ServiceInfo service = mRealInfo.getServiceInfo();
        try (XmlResourceParser parser = service.loadXmlMetaData(
                RuntimeEnvironment.getApplication().getPackageManager(), TvInputService.SERVICE_META_DATA)) {
            // Skips the document start and any text before the first element, which must be the
            // tv-input element.
            while (parser.next() != XmlPullParser.START_TAG) {
                // skip to the tv-input element
            }
            String settingsActivity = parser.getAttributeValue(ANDROID_NS, "settingsActivity");
            // A missing or empty attribute gives null, as newer platforms always do.
            if (TextUtils.isEmpty(settingsActivity)) {
                return null;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // The attribute is used as given, so it must be a full class name. A name starting
            // with "." is not expanded here.
            intent.setClassName(service.packageName, settingsActivity);
            // Tells the settings activity which input it belongs to.
            intent.putExtra(TvInputInfo.EXTRA_INPUT_ID, mRealInfo.getId());
            return intent;
        }
    }
}
