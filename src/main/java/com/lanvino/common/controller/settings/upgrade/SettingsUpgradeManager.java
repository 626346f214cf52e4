/*
 * Works out at construction whether this start is a fresh install, a general-settings upgrade, an
 * account-settings upgrade or a new build, by comparing revision values kept by SettingsPersister
 * with the current ones. upgradeSettings and upgradeAccounts then run chains of step methods. Each
 * step writes the next revision to the settings and raises the matching in-memory old version, so
 * one call can walk several versions. Type and key conversions of stored values are not done there
 * but in upgradeSettingOnRead, whose checks read the same old-version field that upgradeSettings
 * raises. The branding methods then fill in missing account values, apply forced values and reset
 * GUI visibilities, each skipping fresh installs.
 */
package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingString;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class SettingsUpgradeManager {
    private final static String LOG_TAG = "SettingsUpgradeManager";

    /**
     * Kept for the migration and database helpers that the step methods create.
     */
    private Context mContext;
    private IController mController;
    private Branding mBranding;

    private SharedPreferences mDefaultSharedPrefs;

    /**
     * Decided once in the constructor and read by every public upgrade method as a guard.
     */
    private boolean mIsNewInstall;
    private boolean mIsUpgrade;
    /**
     * Starts as the persisted revision, or 0 when none is stored, and is raised by each settings
     * step so the next step's condition matches.
     */
    private int mOldSettingsVersion;
    private int mNewSettingsVersion;
    /**
     * Starts as the persisted account revision, or 0, and is raised by each account step in the
     * same way as mOldSettingsVersion.
     */
    private int mOldAccSettingsVersion;
    private int mNewAccSettingsVersion;
    private boolean mIsAccUpgrade;
    /**
     * Set to "0" when no build revision is stored, so a first run with settings but no stored
     * build counts as a new build unless the current revision is also "0".
     */
    private String mOldBuildRevision;
    private String mNewBuildRevision;
    /**
     * Stays -1 when either revision string fails to parse, which keeps every threshold test in
     * upgradeSettings false.
     */
    private int mOldBuildRevisionInt = -1;
    private int mNewBuildRevisionInt = -1;
    private boolean mIsNewBuildRevision;


    public SettingsUpgradeManager (Context context, IController controller, Branding branding) {

        mContext = context;
        mController = controller;
        mBranding = branding;

        // The default shared preferences are checked for old-format keys and read during the
        // account 0→1 migration.
        mDefaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        mOldSettingsVersion = 0;
        if (SettingsPersister.isPersisted(ESetting.SettingsRevision)) {
            // Only the first raw element holds the revision. A stored value that is not an integer
            // throws NumberFormatException out of the constructor, because this parse is outside
            // the try below.
            mOldSettingsVersion = Integer.parseInt(SettingsPersister.readRaw(ESetting.SettingsRevision).get(0));
        }
        mNewSettingsVersion = ESetting.getSettingsVersion();

        if (mOldSettingsVersion == 0) {
            // With no stored revision, the presence of this old preference key is what separates
            // an older install from a fresh one.
            if (mDefaultSharedPrefs.contains("Ringtone_PrefKey")) {

                // Old preferences exist without a settings revision: upgrade
                mIsNewInstall = false;
                mIsUpgrade = true;
            }
            else {

                //new install
                mIsNewInstall = true;
                mIsUpgrade = false;
            }
        }
        else {

            mIsNewInstall = false;
            // Any difference counts as an upgrade, so old 3 and new 4 gives true, and old 5 with
            // new 4 also gives true.
            mIsUpgrade = (mOldSettingsVersion == mNewSettingsVersion) ? false : true;
        }


        mOldAccSettingsVersion = 0;
        if (SettingsPersister.isPersisted(ESetting.AccSettingsRevision)) {
            mOldAccSettingsVersion = Integer.parseInt(SettingsPersister.readRaw(ESetting.AccSettingsRevision).get(0));
        }
        mNewAccSettingsVersion = EAccSetting.getAccSettingsVersion();
        // This is computed without the new-install check. On a fresh install the old value is 0,
        // so the flag is true whenever the current account version is nonzero.
        mIsAccUpgrade = (mOldAccSettingsVersion == mNewAccSettingsVersion) ? false : true;

        mOldBuildRevision = "0";
        if (SettingsPersister.isPersisted(ESetting.BuildRevision))
            mOldBuildRevision = SettingsPersister.readRaw(ESetting.BuildRevision).get(0);

        mNewBuildRevision = Utils.getRevision();
        // The revisions are compared as strings, so "52854" and "052854" would count as different
        // builds.
        mIsNewBuildRevision = mOldBuildRevision.equals(mNewBuildRevision)? false : true;

        // Both parses share one try. If the old string fails, the new one is never parsed and both
        // stay -1. If only the new one fails, the new value stays -1, so every "new >= threshold"
        // test is false either way.
        try {
            mOldBuildRevisionInt = Integer.parseInt(mOldBuildRevision);
            mNewBuildRevisionInt = Integer.parseInt(mNewBuildRevision);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Invalid build revision format!");
        }
    }


    /**
     * Reflects the state at construction. It is not cleared by upgradeSettings even after the
     * chain has reached the new version.
     */
    public boolean isUpgrade() {
        return mIsUpgrade;
    }

    // Returns true if account settings version has changed (i.e. after upgrade)
    public boolean isAccUpgrade() {
        return mIsAccUpgrade;
    }

    public boolean isNewInstall() {
        return mIsNewInstall;
    }

    /**
     * Drives the branding methods below: only a changed build revision re-applies the
     * always-forced values, the missing defaults and the GUI visibilities.
     */
    public boolean isNewBuildRevision() {
        return mIsNewBuildRevision;
    }

    public int getOldSettingsRevision() {
        return mOldSettingsVersion;
    }

    public int getNewSettingsRevision() {
        return mNewSettingsVersion;
    }

    public int getOldAccSettingsRevision() {
        return mOldAccSettingsVersion;
    }

    public int getNewAccSettingsRevision() {
        return mNewAccSettingsVersion;
    }

    /**
     * Upgrades the raw value of a single setting on read. It is useful when a certain setting's type
     * or encryption changed, and thus its value needs to be deserialized from the old format
     * and serialized into the new one.
     * @param setting the setting being read
     * @param value the raw serialized value, replaced in place when converted
     * @return true if the value was changed, false otherwise
     */
    public boolean upgradeSettingOnRead(ESetting setting, ArrayList<String> value) {

        // Each step's result is ORed in, so the result is true if any step converted the value.
        boolean changed = false;

        // The encoder key is global state. It stays on the old key for the rest of this call and
        // is switched back at the end of the version 4 step (by SettingsPersister.readRaw if a step throws).
        if ((mOldSettingsVersion < 4) && (mNewSettingsVersion >= 4)) {

            // This is important: upgradeSettingOnReadForVer3 method retrieves setting values
            // with the old key, so it is important to chose the right encrypt/decrypt key here.
            SettingsStringEncoder.useOldKey();
        }

        // For example, upgrading from 2 to 4 runs this step and then the version 4 step on the
        // same list. The second step therefore re-encrypts the output of the first, which was
        // produced under the old key.
        if ((mOldSettingsVersion < 3) && (mNewSettingsVersion >= 3)) {
            // The step call sits before "|| changed", so it always runs, even when an earlier step
            // already reported a change.
            changed = upgradeSettingOnReadForVer3(setting, value) || changed;
        }

        if ((mOldSettingsVersion < 4) && (mNewSettingsVersion >= 4)) {
            changed = upgradeSettingOnReadForVer4(setting, value) || changed;

            // Return to using new key
            SettingsStringEncoder.useNewKey();
        }

        return changed;
    }


    private boolean upgradeSettingOnReadForVer3(ESetting setting, ArrayList<String> value) {

        boolean converted = false;
        // Only settings whose names begin with "Account" are touched. "Account3" (8 characters)
        // passes the length check below, while "Account3_GuiVisibilities" does not.
        if (setting.name().startsWith("Account")) {

            // Account setting type length 9 belongs to old account settings
            if (setting.name().length() < 10) {

                // Describes the old layout as a list of key/value pairs keyed by EAccSetting, so
                // the raw strings can be parsed in their old form.
                SettingType oldAccountType = SettingType.List(SettingType.KeyValuePair(SettingType.Enum(EAccSetting.class), SettingType.Container()));
                SettingValue oldValue = oldAccountType.getInstance();
                oldValue.deserialize(value.toArray(new String[value.size()]));

                // The old value is converted into an EAccSetting-to-SimpleSettingValue map, which
                // is the form the Account type accepts through assign.
                @SuppressWarnings("unchecked")
                Map<EAccSetting,SimpleSettingValue> accMap = (Map<EAccSetting,SimpleSettingValue>) oldValue.convert(null, Map.class, EAccSetting.class, SimpleSettingValue.class);

                SettingType newAccountType = SettingType.Account();
                SettingValue newValue = newAccountType.getInstance();
                newValue.assign(accMap);

                // The caller's list is replaced in place, because that list is how the converted
                // value reaches the caller; the boolean only reports that it changed.
                value.clear();
                String[] result = newValue.serialize();
                for (String s : result)
                    value.add(s);

                converted = true;
            }
        }
        return converted;
    }

    // If the setting value is an encrypted string or an account, reads it with the old key
    // and serializes it again with the new one.
    private boolean upgradeSettingOnReadForVer4(ESetting setting, ArrayList<String> value) {

        boolean converted = false;
        // Only encrypted strings and accounts hold data encoded with the key, so values of every
        // other type pass through unchanged.
        if (setting.getType().equals(SettingType.EncryptedString()) || setting.getType().equals(SettingType.Account())) {

            // First get the current value string using old (current) key
            SettingsStringEncoder.useOldKey();
            // Deserializing while the old key is active decodes the stored value into plain
            // in-memory form.
            SettingValue settingVal = setting.getType().getInstance();
            settingVal.deserialize(value.toArray(new String[value.size()]));

            // Now use new key to convert the value
            SettingsStringEncoder.useNewKey();
            // Serializing after the switch encodes the same value with the new key. The new key
            // stays active when this returns.
            String[] result = settingVal.serialize();
            value.clear();
            for (String s : result)
                value.add(s);

            converted = true;
        }

        return converted;
    }


    public void upgradeSettings(ISettings settings) {

        // On a fresh install there is nothing to convert, so the revision is stamped straight to
        // current. Raising the old version also makes later upgradeSettingOnRead calls skip their
        // conversions.
        if (mIsNewInstall) {

            Log.d(LOG_TAG, "upgradeSettings - new installation, nothing to upgrade.");
            settings.set(ESetting.SettingsRevision, mNewSettingsVersion);
            mOldSettingsVersion = mNewSettingsVersion;
        }
        else {

            // The build-revision steps run only when a settings revision was already stored, not
            // for pre-revision preferences. For example, old build 51000 and new build 53000 run
            // both steps, in ascending order.
            if (mOldSettingsVersion > 0) {

                // Need to upgrade travSTrat setting from old persister (same file as general
                // setting persister), to the new one
                if ((mOldBuildRevisionInt < 51903) && (mNewBuildRevisionInt >= 51903))
                    upgradeForRev51903(settings);

                // Same rule as the previous threshold: this runs only when the stored build is
                // below 52854 and the current build is at or above it.
                if ((mOldBuildRevisionInt < 52854) && (mNewBuildRevisionInt >= 52854))
                    upgradeForRev52854(settings);
            }

            // Each step raises mOldSettingsVersion, so these ascending ifs chain. Old 0 with new 4
            // runs 0→1, 1→2, 2→3 and 3→4 in one call. Putting them in descending order would run
            // only the first matching step.
            if ((mOldSettingsVersion == 0) && (mNewSettingsVersion >= 1)) {

                Log.d(LOG_TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings0to1(settings);
            }

            if ((mOldSettingsVersion == 1) && (mNewSettingsVersion >= 2)) {

                Log.d(LOG_TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings1to2(settings);
            }

            if ((mOldSettingsVersion == 2) && (mNewSettingsVersion >= 3)) {

                Log.d(LOG_TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings2to3(settings);
            }

            if ((mOldSettingsVersion == 3) && (mNewSettingsVersion >= 4)) {

                Log.d(LOG_TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings3to4(settings);
            }

        }
    }


    private void upgradeForRev51903(ISettings settings) {

        // Only the first raw element is used, and an empty value leaves the current
        // NetworkTravStrategy untouched.
        String travStrat = SettingsPersister.OldGlobalSettingsPersister.readRaw("TravStrategySettings_TravStrategy", true).get(0);
        if (!TextUtils.isEmpty(travStrat))
            settings.set(ESetting.NetworkTravStrategy, travStrat);
    }

    private void upgradeForRev52854(ISettings settings) {

        // Old keys are built as "CodecSettings_" plus each setting's getName(), and each one found
        // is copied into the matching new setting.
        ESetting codecs [] = { ESetting.G711uCell, ESetting.G711aCell, ESetting.GSMCell, ESetting.ILBCCell, ESetting.G729Cell, ESetting.G722Cell, ESetting.SILKNBCell, ESetting.SILKWBCell, ESetting.AMRWBCell,
                ESetting.G711uWifi, ESetting.G711aWifi, ESetting.GSMWifi, ESetting.ILBCWifi, ESetting.G729Wifi, ESetting.G722Wifi, ESetting.SILKNBWifi, ESetting.SILKWBWifi, ESetting.AMRWBWifi,
                ESetting.H264Wifi, ESetting.VP8Wifi, ESetting.H264Cell, ESetting.VP8Cell };


        for (ESetting codec : codecs) {

            String value = SettingsPersister.OldGlobalSettingsPersister.readRaw("CodecSettings_" + codec.getName(), true).get(0);
            if (!TextUtils.isEmpty(value)) {

                try {
                    // The old text is parsed as a boolean Variant. A bad value is logged for that
                    // codec only, and the loop goes on with the next one.
                    settings.set(codec, new Variant(Variant.EVariantType.eBoolean, value));
                }
                catch(Exception e) {
                    Log.e(LOG_TAG, "upgradeForRev52854 - Invalid format for setting: " + codec.getName());
                }
            }
        }

        ESetting codecPrios [] = {ESetting.CodecPrioritiesCell, ESetting.CodecPrioritiesWifi, ESetting.VideoCodecPrioritiesCell, ESetting.VideoCodecPrioritiesWifi };

        for (ESetting codecPrio : codecPrios) {

            String value = SettingsPersister.OldGlobalSettingsPersister.readRaw("CodecSettings_" + codecPrio.getName(), true).get(0);
            if (!TextUtils.isEmpty(value)) {

                // Priority settings are not booleans. A fresh instance of the setting's own type
                // parses the single old string before it is stored.
                SettingValue settingValue = codecPrio.getType().getInstance();
                try {
                    settingValue.deserialize(new String[]{value});
                    settings.set(codecPrio, settingValue);
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "upgradeForRev52854 - Invalid format for setting: " + codecPrio.getName());
                }
            }
        }
    }


    private void upgradeSettings0to1(ISettings settings) {

        // The field-by-field move from the old preferences is done by SettingsMigrationHelper, and
        // only the revision bookkeeping happens here.
        SettingsMigrationHelper migrationHelper = new SettingsMigrationHelper(mContext);
        migrationHelper.migrateOldSettings(settings);

        settings.set(ESetting.SettingsRevision, 1);
        // Raising the in-memory version lets the 1→2 check in upgradeSettings run in the same
        // call.
        mOldSettingsVersion = 1;
        Log.d(LOG_TAG, "upgradeSettings0to1 - done.");

    }


    private void upgradeSettings1to2(ISettings settings) {

        // Keep trying to read these values to make sure they are persisted from old file to new file
        String provPwd = SettingsPersister.OldGlobalSettingsPersister.readRaw(ESetting.ProvisioningPassword).get(0);
        // Unlike the build-revision steps, these values are copied without an emptiness check, so
        // an empty old password is written as empty.
        settings.set(ESetting.ProvisioningPassword, provPwd);

        String itspPwd = SettingsPersister.OldGlobalSettingsPersister.readRaw(ESetting.ItspServerPassword).get(0);
        settings.set(ESetting.ItspServerPassword, itspPwd);

        String ldapPwd = SettingsPersister.OldGlobalSettingsPersister.readRaw(ESetting.LdapPassword).get(0);
        settings.set(ESetting.LdapPassword, ldapPwd);

        String bwXsiPwd = SettingsPersister.OldGlobalSettingsPersister.readRaw(ESetting.BroadWorksXsiPassword).get(0);
        settings.set(ESetting.BroadWorksXsiPassword, bwXsiPwd);


        settings.set(ESetting.SettingsRevision, 2);
        // Moves the chain on to the 2→3 check.
        mOldSettingsVersion = 2;
        Log.d(LOG_TAG, "upgradeSettings1to2 - done.");
    }


    private void upgradeSettings2to3(ISettings settings) {

        // Values are converted on read (see upgradeSettingOnRead), only the revision is updated here

        settings.set(ESetting.SettingsRevision, 3);
        // Because conversion happens on read, a caller must read values before this chain moves
        // the old version past 3 and 4; once raised, upgradeSettingOnRead no longer converts.
        mOldSettingsVersion = 3;
        Log.d(LOG_TAG, "upgradeSettings2to3 - done.");

    }


    private void upgradeSettings3to4(ISettings settings) {

        // Values are re-encrypted on read (see upgradeSettingOnRead), only the revision is updated here

        settings.set(ESetting.SettingsRevision, 4);
        // This is the last step in the chain. After it, mOldSettingsVersion equals a current
        // version of 4.
        mOldSettingsVersion = 4;
        Log.d(LOG_TAG, "upgradeSettings3to4 - done.");

    }


    public void upgradeAccounts(ISettings settings) {

        // As with general settings, a fresh install only stamps the current account revision.
        if (mIsNewInstall) {

            Log.d(LOG_TAG, "upgradeAccounts - new installation, nothing to upgrade.");
            settings.set(ESetting.AccSettingsRevision, mNewAccSettingsVersion);
            mOldAccSettingsVersion = mNewAccSettingsVersion;
        }
        else {

            // These ifs chain like the settings steps: each account step raises
            // mOldAccSettingsVersion, so old 0 with new 4 runs all four steps in order.
            if ((mOldAccSettingsVersion == 0) && (mNewAccSettingsVersion >= 1)) {

                Log.d(LOG_TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
                upgradeAccounts0to1(settings);
            }

            if ((mOldAccSettingsVersion == 1) && (mNewAccSettingsVersion >= 2)) {

                Log.d(LOG_TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
                upgradeAccounts1to2(settings);
            }

            if ((mOldAccSettingsVersion == 2) && (mNewAccSettingsVersion >= 3)) {

                Log.d(LOG_TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
                upgradeAccounts2to3(settings);
            }

            if ((mOldAccSettingsVersion == 3) && (mNewAccSettingsVersion >= 4)) {

                Log.d(LOG_TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
                upgradeAccounts3to4(settings);
            }
        }
    }


    private void upgradeAccounts0to1(ISettings settings) {

        Log.d(LOG_TAG, "upgradeAccounts0to1 - migrating accounts from database.");

        // The old accounts come from a database, and that database is deleted at the end of this
        // method.
        AccountsDbHelper accDbHelper = new AccountsDbHelper(mContext, mBranding);
        ArrayList<AccountsDbHelper.AccountDb> oldAccounts = accDbHelper.getAllAccounts();
        // Every slot up to MaxAccounts is written. The first N slots get the N old accounts, and
        // the rest are cleared.
        for (int i =0; i < settings.getInt(ESetting.MaxAccounts); i++) {

            String accSettingName = "Account" + i;
            String guiVisSettingName = accSettingName + "_GuiVisibilities";

            // ESetting.valueOf throws IllegalArgumentException if MaxAccounts is larger than the
            // number of AccountN constants.
            ESetting accSetting = ESetting.valueOf(accSettingName);
            ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);

            if (i < oldAccounts.size()) {
                Log.d(LOG_TAG, "upgradeAccounts0to1 - migrating account: " + oldAccounts.get(i).account.getNickname());
                settings.set(accSetting, oldAccounts.get(i).account.getAccountSettings());

                // Copy gui visibilities, if there are any
                settings.set(guiVisSetting, oldAccounts.get(i).visibilities);
            }
            else {
                // The casts select the map-typed set overload for the null value, which clears the
                // slot.
                settings.set(accSetting, (Map<EAccSetting,SimpleSettingValue>) null);
                settings.set(guiVisSetting, (Map<String,EGuiVisibility>) null);
            }
        }

        // Deletion comes only after every slot is written, so a failure in the loop leaves the
        // database in place.
        accDbHelper.deleteDatabase();
        Log.d(LOG_TAG, "upgradeAccounts0to1 - database deleted.");

        // Migrate primary account nickname
        String primaryAccountNickname = mDefaultSharedPrefs.getString("PrimaryAccountNick", "");
        // Falls back to an empty string when the old preference is missing.
        settings.set(ESetting.PrimaryAccountNickname, primaryAccountNickname);
        // commit writes synchronously, so the old key is gone before the revision is stamped
        // below.
        mDefaultSharedPrefs.edit().remove("PrimaryAccountNick").commit();
        Log.d(LOG_TAG, "upgradeAccounts0to1 - primary account nickname migrated: " + primaryAccountNickname);

        settings.set(ESetting.AccSettingsRevision, 1);
        mOldAccSettingsVersion = 1;
        Log.d(LOG_TAG, "upgradeAccounts0to1 - done.");
    }


    private void upgradeAccounts1to2(ISettings settings) {

        // Unlike the 0→1 step, this loop reads each slot back from the new settings.
        for (int i =0; i < settings.getInt(ESetting.MaxAccounts); i++) {

            String accSettingName = "Account" + i;
            String guiVisSettingName = accSettingName + "_GuiVisibilities";

            ESetting accSetting = ESetting.valueOf(accSettingName);
            ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);

            Map<EAccSetting,SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            // Stops at the first empty slot, so slots after a gap are not visited.
            if (accSettings == null)
                break;

            // Wrapping the map in Account gives typed setters. The map is written back through
            // getAccountSettings below.
            Account acc = new Account(accSettings);

            // Create a new key for account name using old nickname value
            acc.setAccountName(acc.getNickname());

            // Need to take the DTMFType value from the old callsettings persister and set it in current (new)
            // account instance
            String dtmfTypeStr = SettingsPersister.OldGlobalSettingsPersister.readRaw("CallSettings_DtmfType", true).get(0);
            // The same global DtmfType value from the old call settings is read for every account.
            // If it does not parse, the account keeps its existing value.
            try {
                acc.set(EAccSetting.DtmfType, EDtmfType.valueOfIgnoreCase(dtmfTypeStr));
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "upgradeAccounts1to2 - invalid DtmfType value: " + dtmfTypeStr);
            }


            // Need to take the AlsoSendInband value from the old callsettings persister and set it in current (new)
            // account instance
            String alsoSendInbandStr = SettingsPersister.OldGlobalSettingsPersister.readRaw("CallSettings_AlsoSendInband", true).get(0);
            try {
                // The old text is parsed through a boolean Variant. A failure is logged, and
                // AlsoSendInband stays as it was.
                acc.set(EAccSetting.AlsoSendInband, (new Variant(Variant.EVariantType.eBoolean, alsoSendInbandStr)).getBoolean());
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "upgradeAccounts1to2 - invalid AlsoSendInband value: " + alsoSendInbandStr);
            }

            settings.set(accSetting, acc.getAccountSettings());

            // The stored visibilities are converted to the branding's GUI keys, repaired for
            // missing entries and for the account type, and then converted back to strings for
            // storage.
            Map<String,EGuiVisibility> guiVisibilities = settings.getMap(guiVisSetting, String.class, EGuiVisibility.class);
            Map<IGuiKey,EGuiVisibility> guiKeyVisibilities = VisibilitiesHelper.toKeyMap(mBranding.getGuiKeyMap(), guiVisibilities);
            VisibilitiesHelper.fixMissingAccountVisibilities(mBranding.getGuiKeyMap(), acc, mBranding, guiKeyVisibilities);
            VisibilitiesHelper.fixAccountTypeVisibilities(mBranding.getGuiKeyMap(), acc, mBranding, guiKeyVisibilities);
            settings.set(guiVisSetting, VisibilitiesHelper.toStringMap(guiKeyVisibilities));
        }

        settings.set(ESetting.AccSettingsRevision, 2);
        mOldAccSettingsVersion = 2;
        Log.d(LOG_TAG, "upgradeAccounts1to2 - done.");
    }


    private void upgradeAccounts2to3(ISettings settings) {

        // The BroadWorks password was stored in clear text and is now an encrypted string.
        // Read the old clear text value and replace it with an encrypted one.

        for (int i =0; i < settings.getInt(ESetting.MaxAccounts); i++) {

            String accSettingName = "Account" + i;
            ESetting accSetting = ESetting.valueOf(accSettingName);
            // Same stop rule as above: the first empty account slot ends the loop.
            Map<EAccSetting,SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            if (accSettings == null)
                break;

            // Assumes the old BwPassword entry is a plain SettingString. A different type or a
            // missing entry throws here.
            String bwPasswordStr = ((SettingString) accSettings.get(EAccSetting.BwPassword)).getValue();
            // Assigning the plain text to an encrypted-string value means the password is
            // encrypted when the account is next serialized.
            SettingEncryptedString settingVal = new SettingEncryptedString(SettingType.EncryptedString());
            settingVal.assign(bwPasswordStr);
            // The entry is replaced in the map itself, and the whole map is then stored back into
            // the slot.
            accSettings.put(EAccSetting.BwPassword, settingVal);
            settings.set(accSetting, accSettings);
        }

        settings.set(ESetting.AccSettingsRevision, 3);
        mOldAccSettingsVersion = 3;
        Log.d(LOG_TAG, "upgradeAccounts2to3 - done.");
    }


    private void upgradeAccounts3to4(ISettings settings) {

        for (int i =0; i < settings.getInt(ESetting.MaxAccounts); i++) {

            String accSettingName = "Account" + i;
            String guiVisSettingName = accSettingName + "_GuiVisibilities";

            ESetting accSetting = ESetting.valueOf(accSettingName);
            ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);

            Map<EAccSetting,SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            if (accSettings == null)
                break;

            Account acc = new Account(accSettings);

            // The global ICE flags are copied into each account, so every account starts with the
            // values that used to be global.
            acc.set(EAccSetting.MediaIce, settings.getBool(ESetting.UseIce));
            acc.set(EAccSetting.MediaIce3G, settings.getBool(ESetting.UseIce3G));

            settings.set(accSetting, acc.getAccountSettings());

            // Visibilities are repaired after the account change because the fix-up helpers take
            // the updated Account.
            Map<String,EGuiVisibility> guiVisibilities = settings.getMap(guiVisSetting, String.class, EGuiVisibility.class);
            Map<IGuiKey,EGuiVisibility> guiKeyVisibilities = VisibilitiesHelper.toKeyMap(mBranding.getGuiKeyMap(), guiVisibilities);
            VisibilitiesHelper.fixMissingAccountVisibilities(mBranding.getGuiKeyMap(), acc, mBranding, guiKeyVisibilities);
            VisibilitiesHelper.fixAccountTypeVisibilities(mBranding.getGuiKeyMap(), acc, mBranding, guiKeyVisibilities);
            settings.set(guiVisSetting, VisibilitiesHelper.toStringMap(guiKeyVisibilities));
        }

        settings.set(ESetting.AccSettingsRevision, 4);
        mOldAccSettingsVersion = 4;
        Log.d(LOG_TAG, "upgradeAccounts3to4 - done.");
    }


    public void addMissingAccSettingDefaultValuesFromBranding(ISettings settings) {

        // Runs only for an existing install on a changed build, because new EAccSetting values can
        // appear only with a new build.
        if (isNewInstall() || !isNewBuildRevision())
            return;

        Log.d(LOG_TAG, "addMissingAccSettingDefaultValuesFromBranding executing.");

        for (int i =0; i < settings.getInt(ESetting.MaxAccounts); i++) {

            String accSettingName = "Account" + i;
            ESetting accSetting = ESetting.valueOf(accSettingName);
            Map<EAccSetting,SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            // Returns at the first empty slot, so later slots are not checked.
            if (accSettings == null)
                return;

            Account acc = new Account(accSettings);
            // The first template matching the account's type and template type is used. When none
            // matches, the branding's generic template for the type is used instead.
            List<AccTemplate> accTemplates = mBranding.getAccountTemplates(acc.getType(), acc.getTemplateType());

            AccTemplate template;
            if (accTemplates != null && accTemplates.size() > 0)
                template = accTemplates.get(0);
            else
                template = mBranding.getGenericTemplate(acc.getType());

            if (template != null) {

                // Each EAccSetting missing from the stored map is filled in; keys already present
                // are never overwritten.
                for (EAccSetting setting : EAccSetting.values()) {

                    if (!accSettings.containsKey(setting)) {

                        SimpleSettingValue value;
                        if (template.containsSetting(setting)) {
                            // The template value is cloned so that the account does not share the
                            // branding's instance.
                            value = (SimpleSettingValue) template.getSettingValue(setting).clone();
                        }
                        else {
                            // Without a template value, a blank instance of the setting's type is
                            // used. It gets the hardcoded default only when the setting defines
                            // one.
                            value = (SimpleSettingValue) setting.getType().getInstance();

                            if (setting.hasHardcodedDefaultValue()) {
                                value.assign(setting.getHardcodedDefaultValue());
                            }
                        }
                        acc.set(setting, value);
                    }

                    settings.set(accSetting, acc.getAccountSettings());
                }
            }
        }
    }

    public void applyForcedSettingValuesFromBranding(ISettings settings) {

        if (isNewInstall())
            return;

        // An EnumSet removes duplicates, so a setting listed under both Always and Upgrade is set
        // only once.
        EnumSet<ESetting> forcedSettings = EnumSet.noneOf(ESetting.class);
        // "Always" settings are forced on every new build, "Upgrade" settings only during an upgrade
        if (isNewBuildRevision()) {
            ESetting[] alwaysForced = mBranding.getForcedSettings(Branding.EForceType.Always);
            for (ESetting setting : alwaysForced)
                forcedSettings.add(setting);
        }

        if (isUpgrade()) {
            ESetting[] upgradeForced = mBranding.getForcedSettings(Branding.EForceType.Upgrade);
            for (ESetting setting : upgradeForced) {
                Branding.ForceData fdata = mBranding.getForceData(setting);
                if (fdata != null) {
                    // A null version means "force on any upgrade"; otherwise the value is forced
                    // only when the upgrade ends at that version. For example, forceInVersion 4
                    // applies when upgrading from 3 to 4 but not when the target is 5.
                    if (fdata.getForceInVersion() == null || fdata.getForceInVersion() == mNewSettingsVersion) {
                        forcedSettings.add(setting);
                    }
                }
            }
        }

        Log.d(LOG_TAG, "applyForcedSettingValuesFromBranding - forcing " + forcedSettings.size() + " settings.");
        for (ESetting setting : forcedSettings) {
            // Forced values overwrite whatever the user had stored.
            settings.set(setting, mBranding.getSettingValue(setting));
        }
    }

    public void applyForcedAccountSettingValuesFromBranding(ISettings settings) {

        if (isNewInstall())
            return;

        for (int i =0; i < settings.getInt(ESetting.MaxAccounts); i++) {

            String accSettingName = "Account" + i;
            ESetting accSetting = ESetting.valueOf(accSettingName);
            Map<EAccSetting,SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            // Like the missing-defaults pass, this stops at the first empty account slot.
            if (accSettings == null)
                return;

            Account acc = new Account(accSettings);
            List<AccTemplate> accTemplates = mBranding.getAccountTemplates(acc.getType(), acc.getTemplateType());
            // An account with no matching template is written back unchanged and skipped. The
            // generic template is not used in this method.
            if (accTemplates == null || accTemplates.size() == 0) {
                settings.set(accSetting, acc.getAccountSettings());
                continue;
            }

            // Only the first matching template supplies the forced values.
            AccTemplate template = accTemplates.get(0);

            EnumSet<EAccSetting> forcedSettings = EnumSet.noneOf(EAccSetting.class);

            // "Always" settings are forced on every new build, "Upgrade" settings only during an upgrade

            if (isNewBuildRevision()) {
                EAccSetting[] alwaysForced = template.getForcedSettings(Branding.EForceType.Always);
                for (EAccSetting setting : alwaysForced)
                    forcedSettings.add(setting);
            }

            if (isUpgrade()) {

                EAccSetting[] upgradeForced = template.getForcedSettings(Branding.EForceType.Upgrade);
                for (EAccSetting setting : upgradeForced) {
                    Branding.ForceData fdata = template.getForceData(setting);
                    if (fdata != null) {
                        // Same version rule as for global settings: null, or equal to the current
                        // settings version. Note that the account template's rule is compared with
                        // the general settings version, not the account version.
                        if (fdata.getForceInVersion() == null || fdata.getForceInVersion() == mNewSettingsVersion) {
                            forcedSettings.add(setting);
                        }
                    }
                }
            }

            Log.d(LOG_TAG, "applyForcedAccountSettingValuesFromBranding - forcing " + forcedSettings.size() + " account settings for account: " + acc.getAccountName());
            for (EAccSetting setting : forcedSettings) {
                // Forced values replace the account's stored values before the map is written back
                // below.
                acc.set(setting, template.getSettingValue(setting));
            }

            settings.set(accSetting, acc.getAccountSettings());
        }
    }


    public void forceAllAccountGuiVisibilitiesFromBranding(ISettings settings, ISettingsCtrlActions settingsCtrl) {

        // Same guard as the missing-defaults pass: skipped on fresh installs and when the build is
        // unchanged.
        if (isNewInstall() || !isNewBuildRevision())
            return;

        Log.d(LOG_TAG, "forceAllAccountGuiVisibilitiesFromBranding - forcing all acount GUI visibilities.");
        // Visibilities are forced on every existing account, not only on accounts that changed, so
        // any user changes to account GUI visibilities are reset on each new build.
        VisibilitiesHelper.forceVisibilitiesFromBrandingOnAllExistingAccounts(settings, settingsCtrl);
    }

}
