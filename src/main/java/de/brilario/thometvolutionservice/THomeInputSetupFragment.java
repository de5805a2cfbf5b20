/*
 * Setup fragment that gives the base setup flow the input ID built from THomeInputService's
 * component, together with a channel offset of zero.
 */
package de.brilario.thometvolutionservice;

import android.app.Activity;
import android.content.ComponentName;
import android.media.tv.TvContract;
import android.os.Bundle;
import android.util.Log;

import de.brilario.apptvinputservice.TvInputSetupFragment;

public class THomeInputSetupFragment extends TvInputSetupFragment {

    public static final String TAG = "KabelTvSetupActivity";

    private Activity mActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate, so mActivity is already set while the base class's
        // onCreate runs.
        mActivity = getActivity();
        super.onCreate(savedInstanceState);
    }


    @Override
    protected int getChannelsOffset() {
        return 0;
    }


    @Override
    protected String getInputId() {
        Log.i(TAG, "Getting input id...");
        // The ID is derived from the component name of THomeInputService within this activity's
        // package.
        return TvContract.buildInputId(new ComponentName(mActivity, THomeInputService.class));
    }

}
