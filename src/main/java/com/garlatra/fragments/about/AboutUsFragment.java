/*
 * A support-library fragment for the about screen, with buttons to visit websites, phone, email
 * and open the translation info activity. onCreateView inflates the layout, binds the views,
 * labels and shows or hides the buttons, attaches one shared click listener and refreshes text
 * sizing. refresh(), from IFragment, repeats the button and sizing setup and then fills or hides
 * the content text. What is shown depends on AppSettings.isCanadianApp and on the current language
 * from Settings. Clicks are routed by view id to helpers that start intents, and the phone path
 * first asks for the CALL_PHONE permission.
 */
package com.garlatra.fragments.about;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlatra.R;
import com.garlatra.activities.about.AboutTranslationActivity;
import com.garlatra.customViews.FontTextSizeButton;
import com.garlatra.customViews.FontTextSizeTextView;
import com.garlatra.customViews.FontTextSizeTitleTextView;
import com.garlatra.data.model.settings.AppSettings;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.helpers.Validation;
import com.garlatra.helpers.utility.GarlatraUtil;
import com.garlatra.interfaces.Fragments.IFragment;

import java.util.Locale;

public class AboutUsFragment extends Fragment implements IFragment {

    /*****************************************
    * Local Variables
    ******************************************/

    public static final String FRAG_NAME = AboutUsFragment.class.getSimpleName();
    /**
     * Request code that tags the CALL_PHONE permission request made from the call dialog.
     */
    private static final int REQUEST_CODE_CALL_PERMISSION = 1022;
    /**
     * These view fields are null until getPageControls runs from onCreateView, and every other
     * helper here dereferences them.
     */
    ImageView mAboutTitle;
    FontTextSizeButton mVisitWebsiteApp;
    FontTextSizeButton mPhone;
    FontTextSizeButton mEmail;
    FontTextSizeButton mVisitWebsiteGarlatra;
    FontTextSizeButton mAboutTranslation;
    FontTextSizeTitleTextView mContentTitle;
    FontTextSizeTextView mContentText;
    FontTextSizeTextView mContactTitle;
    FontTextSizeTextView mContactText;

    /*****************************************
    * Initializing
    ******************************************/

    public static AboutUsFragment newInstance() {
        // No arguments bundle is set; everything shown comes from settings when the view is built.
        return new AboutUsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);

        // Order matters: the views must be bound before setUpButtons, setOnClickListeners and
        // setTextSizing touch them.
        getPageControls(view);
        setUpButtons();
        setOnClickListeners();
        setTextSizing();

        // The title image bar is shown only in the Canadian app, in the same way that setUpButtons
        // hides the phone button otherwise.
        if(!AppSettings.isCanadianApp(getActivity())) {
            mAboutTitle.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance is kept across configuration changes such as rotation, but its
        // views are still rebuilt through onCreateView.
        setRetainInstance(true);
    }

    /*****************************************
    * Private Methods
    ******************************************/

    private void getPageControls(View view) {
        // These four text views are bound here, but their content is set only in refresh().
        mContentTitle = (FontTextSizeTitleTextView) view.findViewById(R.id.about_us_title);
        mContentText = (FontTextSizeTextView) view.findViewById(R.id.about_us_text);
        mContactTitle = (FontTextSizeTextView) view.findViewById(R.id.about_us_contact_title);
        mContactText = (FontTextSizeTextView) view.findViewById(R.id.about_us_contact_text);

        mAboutTitle = (ImageView) view.findViewById(R.id.about_us_title_bar);
        mVisitWebsiteApp = (FontTextSizeButton) view.findViewById(R.id.about_us_website_app);
        mPhone = (FontTextSizeButton) view.findViewById(R.id.about_us_phone);
        mEmail = (FontTextSizeButton) view.findViewById(R.id.about_us_email);
        mVisitWebsiteGarlatra = (FontTextSizeButton) view.findViewById(R.id.about_us_visit);
        mAboutTranslation = (FontTextSizeButton) view.findViewById(R.id.about_us_about_translation);
    }

    /*****************************************
    * Click Events
    ******************************************/

    private void setOnClickListeners(){
        // All five buttons share one listener, which branches on the clicked view's id.
        mVisitWebsiteApp.setOnClickListener(onClickListener);
        mPhone.setOnClickListener(onClickListener);
        mEmail.setOnClickListener(onClickListener);
        mVisitWebsiteGarlatra.setOnClickListener(onClickListener);
        mAboutTranslation.setOnClickListener(onClickListener);
    }

    private void setUpButtons() {
        // getActivity() must be non-null here, so this runs only while the fragment is attached.
        Resources res = getActivity().getResources();


        if(AppSettings.isCanadianApp(getActivity())) {
            // The label is built as label + " 1-" + number, so "Phone" and "555-0100" give "Phone
            // 1-555-0100".
            mPhone.setText(res.getString(R.string.about_us_phone_text) + " 1-" + res.getString(R.string.about_us_phone_number));
        } else {
            mPhone.setVisibility(View.GONE);
        }

        mVisitWebsiteApp.setText(res.getString(R.string.about_us_visit_text));

        String emailString = res.getString(R.string.about_us_email_text);
        // A trailing colon is dropped from the label, so "Email:" becomes "Email".
        if(!Validation.isStringNullOrEmpty(emailString) && emailString.trim().endsWith(":")) {
            emailString = emailString.substring(0, emailString.length()-1);
        }
        mEmail.setText(emailString);
        mVisitWebsiteGarlatra.setText(res.getString(R.string.tab_about_us));

        // The explicit VISIBLE branch matters because refresh() calls this again after a language
        // change, so a hidden button can come back.
        if(!Settings.getInstance().currentLangShowsAboutTranslation()) {
            mAboutTranslation.setVisibility(View.GONE);
        } else {
            mAboutTranslation.setVisibility(View.VISIBLE);
            mAboutTranslation.setText(res.getString(R.string.about_translation_title));
        }
    }

    private void phoneClicked(final String number) {
        // Asks for confirmation first; the message is the dialog_call text followed by the number,
        // and Cancel just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.dialog_call) + " " + number);
        builder.setPositiveButton(getResources().getString(R.string.dialog_call), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Hyphens are stripped for the tel: URI, so "1-555-555-0100" becomes
                // "15555550100". ACTION_CALL dials directly and needs the CALL_PHONE permission,
                // which is asked for first; once given, the next tap calls.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CODE_CALL_PERMISSION);
                    return;
                }
                String numToCall = number.replace("-", "");      //Trim hyphen
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + numToCall));
                startActivity(callIntent);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
        AlertDialog about = builder.create();
        about.show();
    }

    private void emailClicked(String email) {
        // An address that fails Validation.validateEmail makes the click do nothing.
        if(Validation.validateEmail(email)) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the choice to email apps, and createChooser shows
            // the picker every time.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_intent_title)));
            // Passing 0 for both animations suppresses the transition when the new activity opens.
            getActivity().overridePendingTransition(0,0);
        }
    }

    private void visitClicked(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(webIntent);
        getActivity().overridePendingTransition(0,0);
    }

    private void aboutTranslationClicked() {
        // Open the about translation window
        Intent intent = new Intent(getActivity(), AboutTranslationActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(0,0);
    }

    // Click events
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.about_us_website_app:
                    visitClicked("www.scripture-reader.example");
                    break;
                case R.id.about_us_phone:
                    phoneClicked("1-555-555-0100");
                    break;
                case R.id.about_us_email:
                    // The Canadian and international builds send mail to different support
                    // addresses.
                    if (AppSettings.isCanadianApp(getActivity())) {
                        emailClicked("support@north-ministry.example");
                    } else {
                        emailClicked("support@world-ministry.example");
                    }
                    break;
                case R.id.about_us_visit:
                    String url;
                    if (AppSettings.isCanadianApp(getActivity())) {
                        url = "www.north-ministry.example";
                        // With the "fr" language code, the French section path is added to the
                        // Canadian site before visitClicked adds the scheme.
                        if (Settings.getInstance().getCurrentLangCode().equals("fr")) {
                            url = url + "/francais/";
                        }
                    } else {
                        url = "www.world-ministry.example";
                    }
                    visitClicked(url);
                    break;
                case R.id.about_us_about_translation:
                    aboutTranslationClicked();
                    break;
            }
        }
    };

    private void setTextSizing() {
        // Only the four content text views are refreshed here, not the buttons. This runs at view
        // creation and again from refresh().
        mContentTitle.refresh();
        mContentText.refresh();
        mContactTitle.refresh();
        mContactText.refresh();
    }


    /*****************************************
     * IFragment Interface
     ******************************************/

    @Override
    public boolean refresh() {
        // Button setup and text sizing are rerun first, so labels and visibility follow the
        // current language. Content is then loaded, and true is always returned.
        Log.i("AboutFragment.refresh()", "Refreshing about fragment! Language: " + Locale.getDefault());
        setUpButtons();
        setTextSizing();
        if(AppSettings.isCanadianApp(getActivity())) {
            mContentTitle.setText(R.string.about_us_title);
            // The body texts are built through GarlatraUtil.buildStringForKey by resource key name
            // instead of a direct string id.
            mContentText.setText(GarlatraUtil.buildStringForKey(getActivity(), "about_us_text", null));
            mContactTitle.setText(R.string.about_us_contact_title);
            mContactText.setText(GarlatraUtil.buildStringForKey(getActivity(), "about_us_contact_text", null));
            // The image is cleared and then reloaded from resources, so the bar shows the drawable
            // resolved for the current resource configuration.
            mAboutTitle.setImageDrawable(null);
            mAboutTitle.setImageDrawable(getResources().getDrawable(R.drawable.about_us_title));
        } else {
            // Outside the Canadian app the whole content block is hidden, leaving only the buttons
            // visible.
            mContentTitle.setVisibility(View.GONE);
            mContentText.setVisibility(View.GONE);
            mContactTitle.setVisibility(View.GONE);
            mContactText.setVisibility(View.GONE);
            mAboutTitle.setVisibility(View.GONE);
        }
        return true;
    }
}
