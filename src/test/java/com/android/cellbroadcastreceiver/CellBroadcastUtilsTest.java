/*
 * Robolectric tests of CellBroadcast_Utils, the helpers that work out country, region and platform
 * features and write default alert switches per subscription. Inputs come from SIMs inserted by
 * the test base, system properties, carrier config, the network-type stub and, for device profile
 * info, a wrapped context. Results are read back through the helpers, subscription properties and
 * default preferences. resetAppStatics clears the app's statics wherever a value must be worked
 * out afresh.
 */
package com.android.cellbroadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.telephony.CarrierConfigManager;
import android.telephony.CellBroadcastMessage;
import android.telephony.SmsCbCmasInfo;
import android.telephony.SmsCbLocation;
import android.telephony.SmsCbMessage;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.android.cellbroadcastreceiver.stubs.SimCardsTelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

public class CellBroadcastUtilsTest extends AppTestBase {

    /**
     * Null as default, so an unwritten property reads as null and cannot pass for an expected "0".
     */
    private String prop(int subId, String key) {
        return CB_SubscriptionManager.getStringSubscriptionProperty(subId, key, null, app);
    }

    @Test
    public void countryComesFromSimAndTaiwanWritesItsDefaults() {
        insertSims(1);
        ShadowSystemProperties.override("gsm.sim.operator.iso-country", "tw");
        // Reading phone 0's country as tw also writes the Taiwan alert defaults for subscription
        // 1.
        assertEquals("tw", CellBroadcast_Utils.getCountry(app, 0));
        assertEquals("1", prop(1, "enable_emergency_alerts"));
        assertEquals("0", prop(1, "enable_channel_50_alerts"));
        assertEquals("0", prop(1, "enable_channel_60_alerts"));
        assertEquals("1", prop(1, "enable_rmt_alerts"));
    }

    @Test
    public void countryIsKeptAcrossRestartsAndDefaultsToDisabled() throws Exception {
        insertSims(1);
        // No country property gives defaultDisable; after a statics reset nl is read, and after
        // another reset with an empty property nl still comes back, so the country outlives the
        // statics.
        assertEquals("defaultDisable", CellBroadcast_Utils.getCountry(app, 0));
        ShadowSystemProperties.override("gsm.sim.operator.iso-country", "nl");
        resetAppStatics();
        assertEquals("nl", CellBroadcast_Utils.getCountry(app, 0));
        ShadowSystemProperties.override("gsm.sim.operator.iso-country", "");
        resetAppStatics();
        assertEquals("nl", CellBroadcast_Utils.getCountry(app, 0));
        assertTrue(CellBroadcast_Utils.enableNL_req(app, 1));
        assertFalse(CellBroadcast_Utils.enableTW_req(app, 0));
    }

    @Test
    public void regionAndFeatureChecks() {
        insertSims(1, 2);
        // Comma-separated values line up with the two SIMs: tw and 46605 first, in and 310410
        // second.
        ShadowSystemProperties.override("gsm.sim.operator.iso-country", "tw,in");
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "46605,310410");
        ShadowSystemProperties.override("ro.mediatek.platform", "MT6765");
        // Only subscription 2 gets a network type; subscription 1 falls back to the stub's unknown
        // type, hence the differing isLTENetwork results.
        SimCardsTelephonyManager.setNetworkTypeForSubscription(2, TelephonyManager.NETWORK_TYPE_LTE);
        PersistableBundle config = new PersistableBundle();
        config.putString("cust_cb_add_channel", "919,920");
        // The carrier config for subscription 1 carries the extra channel list, which
        // getCustAddChannel returns unchanged.
        shadowOf(app.getSystemService(CarrierConfigManager.class)).setConfigForSubId(1, config);

        // The same argument 1 gives opposite answers to the by-subscription and plain TW and ATT
        // checks, since the plain forms index the per-SIM lists differently.
        assertTrue(CellBroadcast_Utils.enableTW_reqBySubID(app, 1));
        assertFalse(CellBroadcast_Utils.enableTW_req(app, 1));
        assertTrue(CellBroadcast_Utils.shouldShowCBOnOffUI(app, 2));
        assertFalse(CellBroadcast_Utils.shouldShowCBOnOffUI(app, 1));
        assertFalse(CellBroadcast_Utils.enableATT_reqBySubID(app, 1));
        assertTrue(CellBroadcast_Utils.enableATT_req(app, 1));
        assertTrue(CellBroadcast_Utils.isAPTSIM(app, 1));
        assertFalse(CellBroadcast_Utils.isAPTSIM(app, 2));
        assertTrue(CellBroadcast_Utils.isLTENetwork(app, 2));
        assertFalse(CellBroadcast_Utils.isLTENetwork(app, 1));
        assertTrue(CellBroadcast_Utils.isMediatekPlatform(app));
        assertEquals("919,920", CellBroadcast_Utils.getCustAddChannel(app, 1));
        assertFalse(CellBroadcast_Utils.enableIL_reqBySubID(app, 1));
        assertFalse(CellBroadcast_Utils.enableRO_reqBySubID(app, 1));
        assertFalse(CellBroadcast_Utils.enableKR_reqBySubID(app, 1));
        // With this setup every UI and customisation flag below reads false.
        assertFalse(CellBroadcast_Utils.isSimpleUI(app));
        assertFalse(CellBroadcast_Utils.isMultiSIMStyleList(app));
        assertFalse(CellBroadcast_Utils.showDescription(app));
        assertFalse(CellBroadcast_Utils.isFollowingSettingTheme(app));
        assertFalse(CellBroadcast_Utils.CustDisableCBFunc(app));
        assertFalse(CellBroadcast_Utils.isCustTypeCMAS(app));
        assertFalse(CellBroadcast_Utils.isCustTypeETWS(app));
    }

    @Test
    public void badPhoneIdsAreHarmless() {
        insertSims(1);
        ShadowSystemProperties.override("gsm.sim.operator.iso-country", "kr");
        // Index 5 lies past the single SIM and -1 is invalid; they give false and an empty country
        // rather than throwing.
        assertFalse(CellBroadcast_Utils.enableATT_req(app, 5));
        assertEquals("", CellBroadcast_Utils.getCountry(app, -1));
        // Once phone 0's country kr has been read, the same -1 query returns kr; the earlier empty
        // result was not kept.
        assertTrue(CellBroadcast_Utils.enableKR_req(app, 0));
        assertEquals("kr", CellBroadcast_Utils.getCountry(app, -1));
        ShadowSystemProperties.override("ro.mediatek.platform", "QC");
        assertFalse(CellBroadcast_Utils.isMediatekPlatform(app));
    }

    @Test
    public void taiwaneseBroadcastHasPlmn466() {
        assertTrue(CellBroadcast_Utils.isTaiwanCB(broadcast("46692")));
        assertFalse(CellBroadcast_Utils.isTaiwanCB(broadcast("31041")));
    }

    private CellBroadcastMessage broadcast(String plmn) {
        // A 3GPP PLMN-wide emergency message with id 4370 and no CMAS info; its location holds
        // only the PLMN, with area and cell codes -1.
        SmsCbMessage message = new SmsCbMessage(SmsCbMessage.MESSAGE_FORMAT_3GPP,
                SmsCbMessage.GEOGRAPHICAL_SCOPE_PLMN_WIDE, 1, new SmsCbLocation(plmn, -1, -1), 4370,
                "zh", "alert", SmsCbMessage.MESSAGE_PRIORITY_EMERGENCY, null, (SmsCbCmasInfo) null, 0, 1);
        return new CellBroadcastMessage(message);
    }

    @Test
    public void simSwapResetsAlertSwitchesOnce() {
        // Subscription 3 has no inserted SIM; the first call writes defaults, the state and local
        // test switch as the text false rather than 0.
        CellBroadcast_Utils.SetDefaultIfSimSwap(app, 3);
        assertEquals("1", prop(3, "enable_cmas_amber_alerts"));
        assertEquals("0", prop(3, "enable_cmas_test_alerts"));
        assertEquals("false", prop(3, "enable_state_local_test_alerts"));
        CB_SubscriptionManager.setSubscriptionProperty(3, "enable_cmas_amber_alerts", "0", app);
        // A repeat call for the same subscription keeps the user's 0; switching to 4 writes
        // defaults again and stores 4 as pre_sub_id.
        CellBroadcast_Utils.SetDefaultIfSimSwap(app, 3);
        assertEquals("0", prop(3, "enable_cmas_amber_alerts"));
        CellBroadcast_Utils.SetDefaultIfSimSwap(app, 4);
        assertEquals("1", prop(4, "enable_cmas_amber_alerts"));
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString("pre_sub_id", ""));
    }

    @Test
    public void navigationBarTakesTheAppColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CellBroadcast_Utils.setNavigationBarColor(activity);
        assertEquals(app.getColor(R.color.fih_navigation_bar_color), activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void deviceProfileWithoutResourcesOrProfileIsEmpty() {
        // The app's own resources yield no profile locale, so the result is empty.
        assertEquals("", CellBroadcast_Utils.GetCDALocaleString(app));
    }

    /** A device whose profile resources hold the given one-image profile info. */
    private Context deviceWithProfileInfo(String info) {
        // Every name resolves to a string: one ending in isCDAValid gives true, any other gives
        // the supplied info.
        Resources appResources = app.getResources();
        Resources device = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(),
                appResources.getConfiguration()) {
            @Override
            public void getValue(String name, TypedValue outValue, boolean resolveRefs) {
                outValue.type = TypedValue.TYPE_STRING;
                outValue.string = name.endsWith("isCDAValid") ? "true" : info;
            }
        };
        // Only getResources is replaced; everything else comes from the app.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return device;
            }
        };
    }

    @Test
    public void deviceProfileInfoGivesTheLocaleUnlessItIsMalformed() throws Exception {
        // An unclosed Locale tag makes the info malformed and the result empty; after a statics
        // reset, well-formed info gives INDIA.
        assertEquals("", CellBroadcast_Utils.GetCDALocaleString(deviceWithProfileInfo("<Info><Locale>INDIA</Info>")));
        resetAppStatics();
        assertEquals("INDIA", CellBroadcast_Utils.GetCDALocaleString(
                deviceWithProfileInfo("<Info><Locale>INDIA</Locale></Info>")));
    }
}
