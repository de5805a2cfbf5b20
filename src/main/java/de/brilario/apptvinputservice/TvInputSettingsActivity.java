/*
 * Shows the settings screen for the TV inputs and stores what the user picks in the preferences
 * file that TvInputPreferences reads. The activity only places SettingsFragment into its content
 * view. The fragment first fetches the list of available service files from the download server
 * and only then enables the choice. Picking an entry downloads that file into the DVB config path,
 * then records the choice and raises the changed flag.
 */
package de.brilario.apptvinputservice;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.google.gson.Gson;

import de.brilario.common.InvocationCallback;
import de.brilario.common.TvInputPreferences;
import de.brilario.exception.InarisException;
import de.brilario.inarisservice.InarisServiceAppDataDownload;
import de.brilario.inarisservice.InarisServiceUtils;

import java.io.File;
import java.util.List;

/**
 * Settings of both TV inputs, stored in the preferences file that TvInputPreferences reads.
 */
public class TvInputSettingsActivity extends Activity {

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Used twice: first for the list of service files, then for downloading the chosen one.
         */
        private InarisServiceAppDataDownload mAppDataDownload;
        /**
         * Null until the service list arrives. The preference stays disabled until then, so the
         * change listener never indexes a null list.
         */
        private List<InarisServiceAppDataDownload.ServiceFile> mServiceFiles;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before addPreferencesFromResource, so the inflated preferences read and
            // write the file that TvInputPreferences opens rather than the default shared
            // preferences.
            getPreferenceManager().setSharedPreferencesName(TvInputPreferences.PREFERENCES_NAME);
            addPreferencesFromResource(R.xml.preference_screen);

            // The service list offers the files the download server lists. A chosen one is
            // downloaded into the config path and stored as JSON of its ServiceFile, as the
            // setup reads it; the setup reloads the channels when it resumes.
            final ListPreference serviceList = (ListPreference) findPreference(TvInputPreferences.SERVICE_LIST);
            // Disabled until the list has loaded. On a failed download it stays disabled, with the
            // error summary shown.
            serviceList.setEnabled(false);
            serviceList.setSummary(R.string.service_list_downloading);
            mAppDataDownload = new InarisServiceAppDataDownload(getActivity());
            mAppDataDownload.getServicesList(new InvocationCallback<List<InarisServiceAppDataDownload.ServiceFile>>() {
                @Override
                public void completed(List<InarisServiceAppDataDownload.ServiceFile> serviceFiles) {
                    mServiceFiles = serviceFiles;
                    String[] names = new String[serviceFiles.size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = serviceFiles.get(i).mName;
                    }
                    serviceList.setEntries(names);
                    // The entry values are the names themselves, so findIndexOfValue on a chosen
                    // name yields its index in mServiceFiles.
                    serviceList.setEntryValues(names);
                    serviceList.setSummary(R.string.service_list_summary);
                    serviceList.setEnabled(true);
                }

                @Override
                public void failed(InarisException exception) {
                    serviceList.setSummary(R.string.service_list_download_error);
                    showToast(R.string.service_list_download_error);
                }
            });
            serviceList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Maps the chosen name back to its ServiceFile by index and starts that file's
                    // download.
                    downloadServiceFile(serviceList,
                            mServiceFiles.get(serviceList.findIndexOfValue((String) newValue)));
                    // The ServiceFile's JSON is stored once its file is here, not the chosen name.
                    return false;
                }
            });
        }

        private void downloadServiceFile(final ListPreference serviceList,
                                         final InarisServiceAppDataDownload.ServiceFile serviceFile) {
            // Captured now because the callback may run after the fragment has left its activity.
            final TvInputPreferences preferences = new TvInputPreferences(getActivity());
            String configPath = new InarisServiceUtils(getActivity()).getDvbConfigFilePath();
            // Creates the config directory and any missing parents so the download has a place to
            // write. Nothing happens if it already exists.
            new File(configPath).mkdirs();
            serviceList.setSummary(R.string.service_list_file_downloading);
            mAppDataDownload.downloadServicesFile(serviceFile, configPath, new InvocationCallback<Void>() {
                @Override
                public void completed(Void response) {
                    // The JSON is written first and the changed flag second, so any reader that
                    // sees the flag also finds the new list. The summary then returns to its
                    // normal text.
                    preferences.setServiceList(new Gson().toJson(serviceFile));
                    preferences.setServiceFileChanged(true);
                    serviceList.setSummary(R.string.service_list_summary);
                }

                @Override
                public void failed(InarisException exception) {
                    // On failure the stored list and the flag stay as they were, so the previously
                    // chosen file stays in effect.
                    serviceList.setSummary(R.string.service_list_summary);
                    showToast(R.string.service_list_file_download_error);
                }
            });
        }

        private void showToast(int message) {
            // Download callbacks can come after the fragment is detached. There is then no
            // activity, and the toast is skipped.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity has no layout of its own. The fragment fills the window's content view.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
