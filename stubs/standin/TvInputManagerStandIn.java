package standin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host's TV input manager service (Robolectric publishes none): knows the TV
 * inputs this package declares, built from their manifest meta-data, and holds the parental
 * controls switch and the blocked ratings, sending the broadcasts Android sends when they change.
 * The start and the tests register its service as the TV_INPUT_SERVICE binder.
 */
public class TvInputManagerStandIn implements InvocationHandler {

    private final Context mContext;
    private final List<TvInputInfo> mInputs = new ArrayList<>();
    private final Set<String> mBlockedRatings = new HashSet<>();
    private boolean mParentalControlsEnabled = false;

    public TvInputManagerStandIn(Context context) throws Exception {
        mContext = context;
        Intent inputs = new Intent(TvInputService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(inputs, PackageManager.GET_META_DATA)) {
            ComponentName component = new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name);
            mInputs.add(new TvInputInfo.Builder(context, component).build());
        }
    }

    /**
     * The service binder's interface, which TvInputManager talks to.
     */
    public ITvInputManager getService() {
        return (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                new Class<?>[]{ITvInputManager.class}, this);
    }

    public void setParentalControlsEnabled(boolean enabled) {
        mParentalControlsEnabled = enabled;
        mContext.sendBroadcast(new Intent(TvInputManager.ACTION_PARENTAL_CONTROLS_ENABLED_CHANGED));
    }

    public void addBlockedRating(TvContentRating rating) {
        mBlockedRatings.add(rating.flattenToString());
        mContext.sendBroadcast(new Intent(TvInputManager.ACTION_BLOCKED_RATINGS_CHANGED));
    }

    public void removeBlockedRating(TvContentRating rating) {
        mBlockedRatings.remove(rating.flattenToString());
        mContext.sendBroadcast(new Intent(TvInputManager.ACTION_BLOCKED_RATINGS_CHANGED));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getTvInputList":
                return mInputs;
            case "getTvInputInfo":
                for (TvInputInfo input : mInputs) {
                    if (input.getId().equals(args[0])) {
                        return input;
                    }
                }
                return null;
            case "isParentalControlsEnabled":
                return mParentalControlsEnabled;
            case "isRatingBlocked":
                return mBlockedRatings.contains((String) args[0]);
            case "getBlockedRatings":
                return new ArrayList<>(mBlockedRatings);
            default:
                // Every other call through the binder interface does nothing here and answers
                // false, 0 or null, while Android's service carries it out. This includes
                // TvInputManager's own setParentalControlsEnabled and addBlockedRating, so tests
                // change those settings through this class's methods instead.
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                }
                if (type == int.class) {
                    return 0;
                }
                return null;
        }
    }
}
