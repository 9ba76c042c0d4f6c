/*
 * The page fills its controls through refresh, which runs once when the view is built and again
 * after each change made here. Night mode is stored at once and handed to the listener to redraw.
 * A text size is stored, saved through the listener and redrawn on this page. A language change
 * sets the new locale first, asks the server for versions on a background task, then downloads or
 * installs the database. Settings is the one shared store that every step reads and writes.
 */
package com.garlatra.fragments.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.garlatra.R;
import com.garlatra.customViews.FontTextSizeButton;
import com.garlatra.customViews.FontTextSizeTextView;
import com.garlatra.data.model.DataModel;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.handlers.AsyncDatabaseResponseHandler;
import com.garlatra.helpers.FileManager;
import com.garlatra.helpers.api.DatabaseClient;
import com.garlatra.helpers.utility.AndroidUtil;
import com.garlatra.interfaces.Fragments.IFragment;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Night mode, text size and language. The activity is the listener: it saves the settings and
 * redraws itself in the night-mode colours.
 */
public class SettingsFragment extends Fragment implements IFragment {

    /**
     * Log tag for unreadable text sizes and failed language changes.
     */
    private static final String TAG = "SettingsFragment";

    /*****************************************
    * Local Variables
    ******************************************/

    private SettingsFragmentListener mListener;

    /**
     * The page's root layout; refresh also treats null here as "view not built yet".
     */
    View mLayout;
    CheckBox mNightMode;
    FontTextSizeTextView mNightModeLabel;
    FontTextSizeTextView mTextSizeLabel;
    FontTextSizeTextView mLanguageLabel;
    FontTextSizeButton mTextSize;
    FontTextSizeButton mLanguage;

    /*****************************************
    * Initializing
    ******************************************/

    public SettingsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SettingsFragmentListener, or this cast throws
        // ClassCastException when the fragment is attached.
        mListener = (SettingsFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Controls are found first, because the listeners and refresh both use these fields.
        getPageControls(view);
        setOnClickListeners();
        refresh();

        return view;
    }

    /**
     * Shows the current settings in the current mode's colours, text size and language.
     */
    @Override
    public boolean refresh() {
        // Returns false before getPageControls has run or while detached, since the colours and
        // stored settings need the activity as context.
        if (mLayout == null || getActivity() == null) {
            return false;
        }
        Settings settings = Settings.getInstance();
        Context context = getActivity();

        mLayout.setBackgroundColor(settings.getCurrentModeBackgroundColor(context));
        mNightMode.setChecked(settings.isNightMode(context));

        int textColor = settings.getCurrentModeTextColor(context);
        refreshLabel(mNightModeLabel, R.string.settings_night_mode, textColor);
        refreshLabel(mTextSizeLabel, R.string.settings_text_size, textColor);
        refreshLabel(mLanguageLabel, R.string.settings_language, textColor);

        // Formatted with the same default-locale NumberFormat as in showTextSizeChoices, where
        // this text is matched against the offered sizes.
        mTextSize.setText(NumberFormat.getInstance().format(settings.getTextSize(context)));
        mTextSize.refresh();
        // The button names the current language as Settings.getListFormatFor renders its locale,
        // matching the names in the language dialog.
        mLanguage.setText(Settings.getListFormatFor(settings.getCurrentLangLocale()));
        mLanguage.refresh();
        return true;
    }

    /*****************************************
    * Private Methods
    ******************************************/

    private void getPageControls(View view) {
        mLayout = view.findViewById(R.id.settings_layout);
        mNightMode = (CheckBox) view.findViewById(R.id.settings_night_mode);
        mNightModeLabel = (FontTextSizeTextView) view.findViewById(R.id.settings_night_mode_label);
        mTextSizeLabel = (FontTextSizeTextView) view.findViewById(R.id.settings_text_size_label);
        mLanguageLabel = (FontTextSizeTextView) view.findViewById(R.id.settings_language_label);
        mTextSize = (FontTextSizeButton) view.findViewById(R.id.settings_text_size);
        mLanguage = (FontTextSizeButton) view.findViewById(R.id.settings_language);
    }

    /**
     * Text and colour are set before the label's own refresh is called.
     */
    private void refreshLabel(FontTextSizeTextView label, int textResId, int textColor) {
        label.setText(textResId);
        label.setTextColor(textColor);
        label.refresh();
    }

    /*****************************************
    * Click Events
    ******************************************/

    private void setOnClickListeners() {
        mNightMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when the click arrives, so isChecked is the new
                // value, and it is stored before the listener redraws.
                Settings.getInstance().setNightMode(getActivity(), mNightMode.isChecked());
                mListener.didUpdateNightMode();
            }
        });
        mTextSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextSizeChoices();
            }
        });
        mLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageChoices();
            }
        });
    }

    private void showTextSizeChoices() {
        final Settings settings = Settings.getInstance();
        // The sizes are numbers formatted for the current locale, so they are read back the same way.
        final String[] textSizes = settings.availableTextSizes();
        // indexOf gives -1 when the current size is not among the choices, and the dialog then
        // opens with no item checked.
        int checked = Arrays.asList(textSizes).indexOf(NumberFormat.getInstance().format(settings.getTextSize(getActivity())));

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_text_size)
                .setSingleChoiceItems(textSizes, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap both chooses and closes; the dialog has no confirm button.
                        dialog.dismiss();
                        try {
                            // Parses with the same NumberFormat that produced the strings, e.g.
                            // "18" gives 18; intValue drops any fraction.
                            int textSize = NumberFormat.getInstance().parse(textSizes[which]).intValue();
                            settings.setTextSize(getActivity(), textSize);
                            // The size is stored, then saved through the listener, and only then
                            // is this page redrawn with it.
                            mListener.saveSettings();
                            refresh();
                        } catch (ParseException e) {
                            // Nothing is stored or saved on a parse failure, so the old size
                            // stays.
                            Log.e(TAG, "Unreadable text size " + textSizes[which], e);
                        }
                    }
                })
                .show();
    }

    private void showLanguageChoices() {
        final Settings settings = Settings.getInstance();
        final List<String> langCodes = settings.getAvailableLangCodes();
        // langNames follows the order of langCodes, so the dialog's which index picks the code for
        // the name tapped.
        String[] langNames = new String[langCodes.size()];
        for (int i = 0; i < langNames.length; i++) {
            langNames[i] = Settings.getListFormatFor(new Locale(langCodes.get(i)));
        }

        // The current code's index checks its item, or no item (-1) when it is not in the list.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_language)
                .setSingleChoiceItems(langNames, langCodes.indexOf(settings.getCurrentLangCode()),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        changeLanguage(getActivity(), langCodes.get(which));
                    }
                })
                .show();
    }

    /**
     * Sets the language, then downloads its database when there is no zip for it or the server has
     * a newer one, and otherwise installs the zip in storage. If that fails, the previous language
     * is set again.
     */
    private void changeLanguage(final Activity activity, String langCode) {
        final Settings settings = Settings.getInstance();
        // Kept so that onFailure can put the old language back.
        final Locale previousLocale = settings.getCurrentLangLocale();
        settings.setCurrentLangLocale(new Locale(langCode));
        settings.fixCurrentLocale(activity);

        // Read back after fixCurrentLocale rather than built again from langCode, so the task and
        // handler use what Settings holds.
        final Locale locale = settings.getCurrentLangLocale();
        // The application context is used for the data and file work, since it outlives the
        // activity.
        final Context appContext = activity.getApplicationContext();

        final AsyncDatabaseResponseHandler handler = new AsyncDatabaseResponseHandler() {
            @Override
            public void onSuccess() {
                // The locale is applied only once the new database is in place.
                settings.updateLocale(activity);
                // Categories and definitions come from the database just installed.
                DataModel.getInstance().loadCategories(appContext);
                DataModel.getInstance().loadDefinitions(appContext);
                refresh();
            }

            @Override
            public void onFailure(Exception ex) {
                Log.e(TAG, "Unable to change the language to " + locale, ex);
                // Only the stored locale is put back; the dialog names both the language that
                // failed and the one kept.
                settings.setCurrentLangLocale(previousLocale);
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.settings_language_change_failed,
                                Settings.getListFormatFor(locale), Settings.getListFormatFor(previousLocale)))
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
                // Redraws the page so the language button shows the restored language.
                refresh();
            }
        };

        // Asking the server for its versions is network work, so it runs off the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The locale's language part, e.g. "fr" for fr_FR, is the database code.
                String code = locale.getLanguage();
                // The versions come first, so that a download records the version it brings.
                boolean versionsKnown = AndroidUtil.isNetworkAvailable(appContext)
                        && DatabaseClient.downloadOnlineDBVersions(appContext, code);
                // Downloads when no zip is stored for the code, or when the versions were fetched
                // and Settings reports a newer one. E.g. zip present and no network: versionsKnown
                // is false, the result is false and changeDatabase installs the stored zip.
                return !FileManager.doesDBZipFileExist(appContext, code)
                        || (versionsKnown && settings.hasDBFileUpdate(code));
            }

            @Override
            protected void onPostExecute(Boolean needsDownload) {
                // onPostExecute runs on the main thread, so both Settings calls start there with
                // the handler that reports back.
                if (needsDownload) {
                    settings.downloadNewDatabase(activity, handler);
                } else {
                    settings.changeDatabase(activity, handler);
                }
            }
        }.execute();
    }

    /*****************************************
    * Listener
    ******************************************/

    public interface SettingsFragmentListener {
        /** Saves the settings and redraws what shows text in the chosen size. */
        void saveSettings();

        /** Redraws the screen in the colours of the night mode now set. */
        void didUpdateNightMode();
    }
}
