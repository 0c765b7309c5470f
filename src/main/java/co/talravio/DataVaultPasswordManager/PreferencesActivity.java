/*
 * Settings screen that hosts one of three preference fragments, chosen by the intent's "mode"
 * extra. Each fragment loads its XML, shows the current values read from DataController options,
 * and writes every change back at once through updateOption. Leaving by Back or Up copies LockTime
 * and TimeOut into DataVaultApp and finishes with RESULT_OK. Turning on the fingerprint switch
 * encrypts a padded copy of the password with RxFingerprint and stores the result as TouchKey. The
 * pending scan lives in the static fingerprintDisposable, which later toggles and onDestroy
 * dispose.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.mtramin.rxfingerprint.EncryptionMethod;
import com.mtramin.rxfingerprint.RxFingerprint;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

public class PreferencesActivity extends MyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The style is applied before super.onCreate so the window and preference list use it.
        setTheme(R.style.PreferenceTheme);

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a string extra "mode". "0" selects search, "1" selects
        // security, and any other value selects display. The chosen fragment replaces
        // android.R.id.content.
        String mode = extras.getString("mode");

        if (mode.equals("0")) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SearchSettingsFragment()).commit();
            setTitle(getResources().getString(R.string.search_settings));
        } else if (mode.equals("1")) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SecuritySettingsFragment()).commit();
            setTitle(getResources().getString(R.string.security_settings));
        } else {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new DisplaySettingsFragment()).commit();
            setTitle(getResources().getString(R.string.display_settings));
        }

        // With home-as-up enabled, the arrow arrives in onOptionsItemSelected as
        // android.R.id.home.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The settings list has no layout of its own: like the layouts, it keeps below the action bar.
        getFragmentManager().findFragmentById(android.R.id.content).getView().setFitsSystemWindows(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // LockTime is kept in seconds and handed to the app in milliseconds; for example, "30"
        // becomes 30000, the value MyListActivity.onResume compares with the time away. LockTime
        // must parse as an int. TimeOut is passed on only when it is non-empty; otherwise the app
        // keeps its previous timeout.
        if (item.getItemId() == android.R.id.home) {
            String sec = DataController.getInstance().getOption("LockTime");
            int lockSeconds = Integer.parseInt(sec);

            ((DataVaultApp) this.getApplication()).setLockTime(lockSeconds * 1000);

            sec = DataController.getInstance().getOption("TimeOut");
            if (sec != null && !sec.equals("")) {
                int timeout = Integer.parseInt(sec);
                ((DataVaultApp) this.getApplication()).setTimeout(timeout);
            }

            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
        // Returns true for every item, so no selection reaches the superclass.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Does the same work as the Up handler, so both ways out leave the app with the stored
            // lock time and timeout.
            String sec = DataController.getInstance().getOption("LockTime");
            int lockSeconds = Integer.parseInt(sec);

            ((DataVaultApp) this.getApplication()).setLockTime(lockSeconds * 1000);

            sec = DataController.getInstance().getOption("TimeOut");
            if (sec != null && !sec.equals("")) {
                int timeout = Integer.parseInt(sec);
                ((DataVaultApp) this.getApplication()).setTimeout(timeout);
            }

            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

            // Consuming Back here gives the caller RESULT_OK rather than the result of the default
            // back handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field starts as Disposables.empty(), so dispose works even when no scan was started.
        // Disposing stops a fingerprint encryption that is still waiting.
        fingerprintDisposable.dispose();
    }

    /**
     * Security settings: inactivity timeout, lock time, attempt limits, password masking, screen
     * capture and fingerprint unlock.
     */
    public static class SecuritySettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.security_preferences);

            // There are 11 labels: index 0 reads as disabled, and indices 1 to 10 read "i min", so
            // index 3 shows "3 min". The values stored for them come from the entry values in
            // security_preferences.
            String[] timeoutLabels = new String[11];

            timeoutLabels[0] = getResources().getString(R.string.disabled_option);

            for (int i = 1; i < 11; i++) {
                timeoutLabels[i] = i + " " + getResources().getString(R.string.min_option);
            }

            ListPreference lp = (ListPreference) findPreference("timeoutKey");

            lp.setEntries(timeoutLabels);
            // setValue selects the entry whose entry value equals the stored option; if none
            // match, nothing is selected.
            lp.setValue(DataController.getInstance().getOption("TimeOut"));

            lp.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        // The change is written at once. Returning true lets the preference keep
                        // its new value, and an exception from updateOption is dropped without
                        // notice.
                        DataController.getInstance().updateOption("TimeOut", arg1.toString());
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

            // These are seven labels from 5 seconds to 10 minutes; their entry values come from
            // the XML. LockTime has to stay an integer count of seconds, because Back and Up parse
            // it and multiply it by 1000.
            String[] lockTimeLabels = {
                    "5 " + getResources().getString(R.string.sec_option),
                    "10 " + getResources().getString(R.string.sec_option),
                    "30 " + getResources().getString(R.string.sec_option),
                    "1 " + getResources().getString(R.string.min_option),
                    "2 " + getResources().getString(R.string.min_option),
                    "5 " + getResources().getString(R.string.min_option),
                    "10 " + getResources().getString(R.string.min_option),
            };

            lp = (ListPreference) findPreference("lockKey");
            lp.setEntries(lockTimeLabels);
            lp.setValue(DataController.getInstance().getOption("LockTime"));

            lp.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        DataController.getInstance().updateOption("LockTime", arg1.toString());
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

            lp = (ListPreference) findPreference("maxAttemptsKey");
            // Entries and values are the same strings from 3 to 10, so the stored MaxAtt is the
            // number shown.
            lp.setEntries(new String[]{"3", "4", "5", "6", "7", "8", "9", "10"});
            lp.setEntryValues(new String[]{"3", "4", "5", "6", "7", "8", "9", "10"});
            lp.setValue(DataController.getInstance().getOption("MaxAtt"));

            lp.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        DataController.getInstance().updateOption("MaxAtt", arg1.toString());
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

            lp = (ListPreference) findPreference("maxHintAttemptsKey");
            lp.setEntries(new String[]{"3", "4", "5", "6", "7", "8", "9", "10"});
            lp.setEntryValues(new String[]{"3", "4", "5", "6", "7", "8", "9", "10"});
            // Uses the same 3 to 10 range and identity mapping as the attempt limit above.
            lp.setValue(DataController.getInstance().getOption("MaxHintAtt"));

            lp.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        DataController.getInstance().updateOption("MaxHintAtt", arg1.toString());
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

            SwitchPreference sp = (SwitchPreference) findPreference("mask_key");
            // Switches follow one rule: stored "0" is unchecked and any other value is checked.
            // The option must not be null here, because equals is called on it.
            if (DataController.getInstance().getOption("MaskPwd").equals("0")) {
                sp.setChecked(false);
            } else {
                sp.setChecked(true);
            }

            sp.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        // The new state arrives as a Boolean; true is stored as "1" and false as
                        // "0".
                        if (Boolean.parseBoolean(arg1.toString())) {
                            DataController.getInstance().updateOption("MaskPwd", "1");
                        } else {
                            DataController.getInstance().updateOption("MaskPwd", "0");
                        }
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

            // This mapping is inverted: a checked switch means capture is allowed and stores "0".
            // Unchecked stores "1", which makes MyListActivity set FLAG_SECURE.
            sp = (SwitchPreference) findPreference("screen_capture_key");
            if (DataController.getInstance().getOption("ScreenCapture").equals("1")) {
                sp.setChecked(false);
            } else {
                sp.setChecked(true);
            }

            sp.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        if (Boolean.parseBoolean(arg1.toString())) {
                            DataController.getInstance().updateOption("ScreenCapture", "0");
                        } else {
                            DataController.getInstance().updateOption("ScreenCapture", "1");
                        }

                        // recreate rebuilds the activity so that its creation code runs again with
                        // the new value.
                        getActivity().recreate();
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

            // Declared final so the listener can read isEnabled from it.
            final SwitchPreference keyChainSwitch = (SwitchPreference) findPreference("touch_id_key");
            if (DataController.getInstance().getOption("TouchID").equals("0")) {
                keyChainSwitch.setChecked(false);
            } else {
                keyChainSwitch.setChecked(true);
            }

            keyChainSwitch.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        // Acts only while the switch is enabled, that is, when fingerprint
                        // hardware was reported available at setup.
                        if (keyChainSwitch.isEnabled()) {
                            // A scan still waiting from an earlier toggle is dropped.
                            fingerprintDisposable.dispose();
                            // Turning off stores "0" and returns before any scan, leaving the
                            // stored TouchKey as it is. Turning on stores "1" before the scan, so
                            // TouchID reads "1" even if no scan succeeds.
                            if (Boolean.parseBoolean(arg1.toString())) {
                                DataController.getInstance().updateOption("TouchID", "1");
                            } else {
                                DataController.getInstance().updateOption("TouchID", "0");
                                return true;
                            }

                            // Wrap the password in random padding before encrypting it with the fingerprint key
                            String tokenPassword = Utils.randomString(30) + DataController.getInstance().getPwd().substring(0, 3) + Utils.randomString(20) + DataController.getInstance().getPwd().substring(3) + Utils.randomString(25);

                            // The password is split after its third character, so it needs at
                            // least three; a shorter one makes substring throw, which the catch
                            // below absorbs. For "abcdef" the token is pad30 + "abc" + pad20 +
                            // "def" + pad25. RSA encryption runs under the alias "DataVault_Key".
                            // FAILED and HELP show a dialog while the scan goes on, and
                            // AUTHENTICATED stores the result.
                            fingerprintDisposable = RxFingerprint.encrypt(EncryptionMethod.RSA, getActivity(), "DataVault_Key", tokenPassword)
                                            .subscribe(fingerprintEncryptionResult -> {
                                                switch (fingerprintEncryptionResult.getResult()) {
                                                    case FAILED:
                                                        showMessage("Fingerprint not recognized, try again!");
                                                        break;
                                                    case HELP:
                                                        showMessage(fingerprintEncryptionResult.getMessage());
                                                        break;
                                                    case AUTHENTICATED:
                                                        // Store the encrypted password for later decryption

                                                        String encryptedPassword = fingerprintEncryptionResult.getEncrypted();
                                                        // A later decryption needs this ciphertext together
                                                        // with the same key alias.
                                                        DataController.getInstance().updateOption("TouchKey", encryptedPassword);
                                                        break;
                                                }
                                            }, throwable -> {
                                                // Error handling
                                                RxFingerprint.keyInvalidated(throwable);
                                                // An error ends the stream after the dialog; the
                                                // switch and TouchID stay on.
                                                showMessage("Error: " + throwable.getMessage());
                                            });
                        }
                    } catch (Exception ex) {
                    }

                    // True is returned on every path, including after a caught exception, so the
                    // switch always takes the new state.
                    return true;
                }

                // Builds the dialog on getActivity(), because the static fragment has no enclosing
                // activity instance to call.
                void showMessage(String msg) {
                    AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
                    ad.setTitle("DataVault");
                    ad.setMessage(msg);
                    ad.setIcon(R.drawable.appicon);

                    ad.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    ad.show();
                }
            });

            // A disabled switch cannot be toggled, which keeps the listener's isEnabled check
            // consistent with fingerprint availability.
            if(RxFingerprint.isAvailable(getActivity())){
                keyChainSwitch.setEnabled(true);
            }else {
                keyChainSwitch.setEnabled(false);
            }
        }
    }

    /**
     * Search settings: five switches, each mapped to one option with the "0"/"1" rule.
     */
    public static class SearchSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.search_preferences);

            final SwitchPreference captionSwitch = (SwitchPreference) findPreference("search_caption_key");
            // SearchInCaption "0" unchecks the switch; any other stored value checks it.
            if (DataController.getInstance().getOption("SearchInCaption").equals("0")) {
                captionSwitch.setChecked(false);
            } else {
                captionSwitch.setChecked(true);
            }

            captionSwitch.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        // Stores "1" when the switch turns on and "0" when it turns off.
                        if (Boolean.parseBoolean(arg1.toString())) {
                            DataController.getInstance().updateOption("SearchInCaption", "1");
                        } else {
                            DataController.getInstance().updateOption("SearchInCaption", "0");
                        }
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

            final SwitchPreference labelsSwitch = (SwitchPreference) findPreference("search_labels_key");
            // SearchInLabels uses the same "0" is off rule.
            if (DataController.getInstance().getOption("SearchInLabels").equals("0")) {
                labelsSwitch.setChecked(false);
            } else {
                labelsSwitch.setChecked(true);
            }

            labelsSwitch.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        if (Boolean.parseBoolean(arg1.toString())) {
                            DataController.getInstance().updateOption("SearchInLabels", "1");
                        } else {
                            DataController.getInstance().updateOption("SearchInLabels", "0");
                        }
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

            final SwitchPreference fieldsSwitch = (SwitchPreference) findPreference("search_fields_key");
            // The fields switch is bound to the SearchInValues option.
            if (DataController.getInstance().getOption("SearchInValues").equals("0")) {
                fieldsSwitch.setChecked(false);
            } else {
                fieldsSwitch.setChecked(true);
            }

            fieldsSwitch.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        if (Boolean.parseBoolean(arg1.toString())) {
                            DataController.getInstance().updateOption("SearchInValues", "1");
                        } else {
                            DataController.getInstance().updateOption("SearchInValues", "0");
                        }
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

            final SwitchPreference memoSwitch = (SwitchPreference) findPreference("search_memo_key");
            // SearchInMemo uses the same "0"/"1" mapping.
            if (DataController.getInstance().getOption("SearchInMemo").equals("0")) {
                memoSwitch.setChecked(false);
            } else {
                memoSwitch.setChecked(true);
            }

            memoSwitch.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        if (Boolean.parseBoolean(arg1.toString())) {
                            DataController.getInstance().updateOption("SearchInMemo", "1");
                        } else {
                            DataController.getInstance().updateOption("SearchInMemo", "0");
                        }
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

            SwitchPreference quickSearchSwitch = (SwitchPreference) findPreference("quick_search_key");
            // QuickSearch uses the same "0"/"1" mapping.
            if (DataController.getInstance().getOption("QuickSearch").equals("0")) {
                quickSearchSwitch.setChecked(false);
            } else {
                quickSearchSwitch.setChecked(true);
            }

            quickSearchSwitch.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        if (Boolean.parseBoolean(arg1.toString())) {
                            DataController.getInstance().updateOption("QuickSearch", "1");
                        } else {
                            DataController.getInstance().updateOption("QuickSearch", "0");
                        }
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });

        }
    }

    /**
     * Display settings: a single theme list.
     */
    public static class DisplaySettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.display_preferences);

            ListPreference lp = (ListPreference) findPreference("themeSettingKey");
            // The light theme with a dark action bar maps to "0" and the dark device default maps
            // to "1". This matches MyListActivity.onCreate, where only "1" selects the dark theme.
            lp.setEntries(new String[]{getResources().getString(R.string.device_default_light2_theme), getResources().getString(R.string.device_default_theme)});
            lp.setEntryValues(new String[]{"0", "1"});
            lp.setValue(DataController.getInstance().getOption("DisplayTheme"));

            lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    try {
                        // The option is stored before recreate, so the rebuilt activity and later
                        // list screens read the new DisplayTheme. The app's theme field is set to
                        // the same number.
                        if (arg1.toString().equals("0")) {
                            getActivity().setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
                            ((DataVaultApp) getActivity().getApplication()).theme = 0;
                            DataController.getInstance().updateOption("DisplayTheme", "0");
                            getActivity().recreate();
                        } else {
                            getActivity().setTheme(android.R.style.Theme_DeviceDefault);
                            ((DataVaultApp) getActivity().getApplication()).theme = 1;
                            DataController.getInstance().updateOption("DisplayTheme", "1");
                            getActivity().recreate();
                        }
                    } catch (Exception ex) {
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Static so the static fragment's listener and the activity's onDestroy share one handle. It
     * starts empty so it can be disposed before any scan.
     */
    private static Disposable fingerprintDisposable = Disposables.empty();

    /**
     * Returns 0 when the platform has no status_bar_height dimension, since getIdentifier then
     * yields 0.
     */
    private int getStatusBarHeight(){
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0){
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
