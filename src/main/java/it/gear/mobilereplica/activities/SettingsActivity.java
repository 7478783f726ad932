/*
 * Hosts a preference screen inside a fragment and reports to the caller whether the page curl
 * option was toggled during this visit. The activity and its nested fragment share state through
 * static fields. While resumed, the fragment listens for shared preference changes, and a change
 * to the curl key sets the shared flag and writes Global.def_view. The back and up paths read that
 * flag and put VIEW_MODE_CHANGED into the result. The fragment also wires the info entries to
 * English asset pages outside Italy, the feedback entry to an email with a bug report, and the
 * version entry to the package version name.
 */
package it.gear.mobilereplica.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.radaee.pdf.Global;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.utils.EmailHandler;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends ActionBarActivity {
    
	/**
	 * Found in handlePreferencesActions and read in onSharedPreferenceChanged; it is static so the
	 * static nested fragment can reach it.
	 */
	private static CheckBoxPreference mCurlEffectPreference;
	/**
	 * Set by the fragment's change listener and read in onBackPressed, which turns it into the
	 * VIEW_MODE_CHANGED result extra.
	 */
	private static boolean mPdfViewModeChanged = false;
	/**
	 * Only used to remove the whole reader options group when curl settings are disabled by
	 * resource.
	 */
	private static PreferenceCategory mPdfReaderOptionsPreferenceCategory;
    
	/**
	 * Gate checked before the fragment reacts to a preference change; it starts true.
	 */
	private static boolean handleChange = true;
	
    /**
     * Analytics start and stop run only when the use_easy_tracker resource is true, and the same
     * check guards onStop.
     */
    protected void onStart() {
		super.onStart();
		if (getResources().getBoolean(R.bool.use_easy_tracker)) EasyTracker.getInstance(this).activityStart(this);
	}

	protected void onStop() {
		super.onStop();
		if (getResources().getBoolean(R.bool.use_easy_tracker)) EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * The result must be set before super.onBackPressed finishes the activity. With no change the
	 * caller gets the default result, RESULT_CANCELED with no data.
	 */
	@Override
	public void onBackPressed() {
		if (mPdfViewModeChanged) {
			Intent intent = new Intent();
			intent.putExtra("VIEW_MODE_CHANGED", true);
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset when a visit begins, not when it is recreated or comes back from a page it opened,
        // so the result reports a curl change made at any time during this visit.
        if (savedInstanceState == null) mPdfViewModeChanged = false;
        setContentView(R.layout.settings_layout);
        
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // With readAgain false, the defaults in settings.xml are written only if they have not
        // been applied before, so user choices are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	boolean handled = false;
    	
    	// Up is routed through onBackPressed so that it sets the same VIEW_MODE_CHANGED result as
    	// the back key.
    	if (item.getItemId() == android.R.id.home) {
        	onBackPressed();
        	handled = true;
        } else {
        	handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);            
            addPreferencesFromResource(R.xml.settings);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.settings, false);
            
            // Must follow addPreferencesFromResource, because every findPreference lookup inside
            // needs the inflated hierarchy.
            handlePreferencesActions();
        }
        
        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			ListView lv = (ListView) view.findViewById(android.R.id.list);
		    // Pads the preference list by 10 pixels on each side.
		    lv.setPadding(10,10,10,10);
			return view;
		}
        
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
     
        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only between onResume and onPause, so changes made while
            // the fragment is paused do not set the flag.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			try {
				if (handleChange) {
			        // Switch the PDF view mode when the page curl preference changes
					if (key.equals(getString(R.string.page_curl_effect))) {
						mPdfViewModeChanged = true;
						// Checked gives def_view 2 and unchecked gives 3.
						if (mCurlEffectPreference.isChecked())
							Global.def_view = 2;
						else
							Global.def_view = 3;
					}
				}
			} catch (Exception e) {}
		}
    
        /**
         * A single outer try covers all of the setup. For example, if pref_send_feedback is
         * absent, customPref is null and setOnPreferenceClickListener throws, so the curl group
         * removal and the version summary are both skipped without notice.
         */
        private void handlePreferencesActions() {
			try {
				mCurlEffectPreference = (CheckBoxPreference) this.findPreference(this.getString(R.string.page_curl_effect));
				mPdfReaderOptionsPreferenceCategory = (PreferenceCategory) findPreference(this.getString(R.string.reader_options_title));
	    	   
				Preference.OnPreferenceClickListener infoActionListener;
				   
		    	// Each info entry gets a listener only if it exists. The listener needs a Title
		    	// extra on the entry's intent. When the locale country is not "it" in any case
		    	// (for example "US"), it replaces ContentUrl with the English asset. It returns
		    	// false so the preference still launches its intent with the changed extra.
		    	if (this.findPreference(this.getString(R.string.pref_info_privacy)) != null) {
			    	infoActionListener = new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (preference.getIntent().getStringExtra("Title").equals(getString(R.string.pref_info_privacy))) {
								if (!getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("it")) {
									preference.getIntent().putExtra("ContentUrl", "file:///android_asset/privacy/mr_privacy_en.html");
								}
							}
							return false;
						}
					};
					this.findPreference(this.getString(R.string.pref_info_privacy)).setOnPreferenceClickListener(infoActionListener);
		    	}
		    	// Same pattern for the FAQ entry, with its English asset.
		    	if (this.findPreference(this.getString(R.string.faq)) != null) {
			    	infoActionListener = new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (preference.getIntent().getStringExtra("Title").equals(getString(R.string.faq))) {
								if (!getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("it")) {
									preference.getIntent().putExtra("ContentUrl", "file:///android_asset/faq/faq_en.html");
								}
							}
							return false;
						}
					};
					this.findPreference(this.getString(R.string.faq)).setOnPreferenceClickListener(infoActionListener);
		    	}
		    	if (this.findPreference(this.getString(R.string.pref_info_copyright)) != null) {
			    	infoActionListener = new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (preference.getIntent().getStringExtra("Title").equals(getString(R.string.pref_info_copyright))) {
								if (!getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("it")) {
									preference.getIntent().putExtra("ContentUrl", "file:///android_asset/license/license_en.html");
								}
							}
							return false;
						}
					};
					this.findPreference(this.getString(R.string.pref_info_copyright)).setOnPreferenceClickListener(infoActionListener);
		    	}
		    	// Same pattern for the SDK notices entry, with its English asset.
		    	if (this.findPreference(this.getString(R.string.pref_info_sdk)) != null) {
			    	infoActionListener = new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (preference.getIntent().getStringExtra("Title").equals(getString(R.string.pref_info_sdk))) {
								if (!getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("it")) {
									preference.getIntent().putExtra("ContentUrl", "file:///android_asset/notices/pdf_en.html");
								}
							}
							return false;
						}
					};
					this.findPreference(this.getString(R.string.pref_info_sdk)).setOnPreferenceClickListener(infoActionListener);
		    	}
		    	// Same pattern for the contact entry, with its English asset.
		    	if (this.findPreference(this.getString(R.string.contact_us)) != null) {
			    	infoActionListener = new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (preference.getIntent().getStringExtra("Title").equals(getString(R.string.contact_us))) {
								if (!getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("it")) {
									preference.getIntent().putExtra("ContentUrl", "file:///android_asset/about/contact_en.html");
								}
							}
							return false;
						}
					};
					this.findPreference(this.getString(R.string.contact_us)).setOnPreferenceClickListener(infoActionListener);
		    	}

				// Builds a one-item attachment list from the controller's bug report and sends it
				// by email as message/rfc822. Returning true marks the click as handled, so no
				// intent is launched.
				Preference customPref = findPreference(this.getString(R.string.pref_send_feedback));
				customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						List<String> reportFile = new ArrayList<String>();
						reportFile.add(PDFController.getInstance().createBugReport(getActivity()));
					
						EmailHandler.sendEmail(getActivity(),getString(R.string.feedback_email_to),"",getString(R.string.feedback_email_subject),getString(R.string.feedback_email_body), "message/rfc822", reportFile);
						return true;
					}
				});
		    	
				// Removal depends on the curl checkbox being found; if it is missing, the category
				// stays on screen.
				if (mCurlEffectPreference!=null){
					if (! getResources().getBoolean(R.bool.enable_curl_effect_settings)) getPreferenceScreen().removePreference(mPdfReaderOptionsPreferenceCategory);
				}
				
				// A missing package leaves the summary as defined in the XML. The nested catch
				// keeps this failure from reaching the outer one.
				try {
					Preference version = this.findPreference(this.getString(R.string.pref_app_version));
					version.setSummary(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
				} catch (PackageManager.NameNotFoundException e) {}
			} catch (Exception e1) {}
        }
    }
}
