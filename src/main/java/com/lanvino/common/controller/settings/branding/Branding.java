/*
 * Reads the branding XML resource once, in the constructor, with a pull parser, and keeps global
 * setting values, their force data, GUI keys by name and account templates. Any parse problem,
 * including an unknown enum name or a bad number, becomes an IllegalStateException, and the parser
 * is closed either way. Setting tags inside a template go to that template as account settings,
 * while those outside go to the global map. Getters return fresh copies of values and a read-only
 * view of the key map.
 */
package com.lanvino.common.controller.settings.branding;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.kerio.voip.R;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The product's defaults: setting values, GUI keys and account templates from res/xml/branding.xml. */
public class Branding {

	/** Always: forced on every new build; Upgrade: forced when the settings version changes. */
	public enum EForceType {
		Always,
		Upgrade
	}

	/**
	 * Parsed from a tag's force and forceInVersion attributes by forceData; kept per setting for
	 * the upgrade steps to query.
	 */
	public static class ForceData {
		final EForceType mForceType;
		private final Integer mForceInVersion;

		ForceData(EForceType aForceType, Integer aForceInVersion) {
			mForceType = aForceType;
			mForceInVersion = aForceInVersion;
		}

		/** The settings version whose upgrade forces the value; null for every upgrade. */
		public Integer getForceInVersion() {
			return mForceInVersion;
		}
	}

	private final EnumMap<ESetting, SettingValue> mSettings = new EnumMap<>(ESetting.class);
	private final EnumMap<ESetting, ForceData> mForceData = new EnumMap<>(ESetting.class);
	private final Map<String, IGuiKey> mGuiKeyMap = new LinkedHashMap<>();
	private final List<AccTemplate> mTemplates = new ArrayList<>();

	public Branding(Context aContext) {
		XmlResourceParser parser = aContext.getResources().getXml(R.xml.branding);
		try {
			parse(parser);
		} catch (Exception e) {
			throw new IllegalStateException("Invalid branding data", e);
		} finally {
			parser.close();
		}
	}

	private void parse(XmlPullParser aParser) throws Exception {
		AccTemplate template = null;
		// Visits every pull event until the document ends; only start tags and the template end
		// tag matter.
		for (int event = aParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = aParser.next()) {
			String tag = aParser.getName();
			// This check comes before the START_TAG filter, so a template's scope ends at its own
			// end tag and later setting tags go to the global map again.
			if (event == XmlPullParser.END_TAG && "template".equals(tag))
				template = null;
			if (event != XmlPullParser.START_TAG)
				continue;
			if ("template".equals(tag)) {
				// The account attribute is required: if it is missing, valueOf(null) throws, and
				// the constructor reports that as invalid branding data.
				template = new AccTemplate(EAccountType.valueOf(attr(aParser, "account")), attr(aParser, "type"),
						"true".equals(attr(aParser, "generic")));
				mTemplates.add(template);
			} else if ("setting".equals(tag) && template != null) {
				// Inside a template, the name must be an EAccSetting; outside, it must be an
				// ESetting.
				template.putSetting(EAccSetting.valueOf(attr(aParser, "name")), attr(aParser, "value"), forceData(aParser));
			} else if ("setting".equals(tag)) {
				ESetting setting = ESetting.valueOf(attr(aParser, "name"));
				SettingValue value = setting.getType().getInstance();
				value.deserialize(new String[] { attr(aParser, "value") });
				mSettings.put(setting, value);
				ForceData force = forceData(aParser);
				if (force != null)
					mForceData.put(setting, force);
			} else if ("visibility".equals(tag) && template != null) {
				// Visibility tags outside a template fall through every branch and are ignored.
				template.mVisibilities.put(attr(aParser, "key"), EGuiVisibility.valueOf(attr(aParser, "value")));
				if ("true".equals(attr(aParser, "force")))
					template.mForcedVisibilities.add(attr(aParser, "key"));
			} else if ("guikey".equals(tag)) {
				String account = attr(aParser, "account");
				String accSetting = attr(aParser, "accSetting");
				// Account and accSetting are optional and stay null when absent.
				GuiKey key = new GuiKey(attr(aParser, "name"), account == null ? null : EAccountType.valueOf(account),
						accSetting == null ? null : EAccSetting.valueOf(accSetting));
				// A repeated key name replaces the earlier key object, but the LinkedHashMap keeps
				// the position where that name was first inserted.
				mGuiKeyMap.put(key.mName, key);
			}
		}
	}

	private static String attr(XmlPullParser aParser, String aName) {
		return aParser.getAttributeValue(null, aName);
	}

	private static ForceData forceData(XmlPullParser aParser) {
		String force = attr(aParser, "force");
		String version = attr(aParser, "forceInVersion");
		// force="Upgrade" with forceInVersion="3" gives ForceData(Upgrade, 3). Without
		// forceInVersion the version is null, and without force the result is null even if a
		// version is given.
		return force == null ? null : new ForceData(EForceType.valueOf(force), version == null ? null : Integer.valueOf(version));
	}

	public SettingValue getSettingValue(ESetting aSetting) {
		SettingValue value = mSettings.get(aSetting);
		if (value == null)
			return null;
		// Builds a new instance for every call and assigns the branded value into it, rather than
		// handing out the stored one.
		SettingValue copy = aSetting.getType().getInstance();
		copy.assign(value);
		return copy;
	}

	public ESetting[] getForcedSettings(EForceType aForceType) {
		return mForceData.keySet().stream().filter(s -> mForceData.get(s).mForceType == aForceType).toArray(ESetting[]::new);
	}

	public ForceData getForceData(ESetting aSetting) {
		return mForceData.get(aSetting);
	}

	public List<AccTemplate> getAccountTemplates(EAccountType aAccountType, String aTemplateType) {
		String templateType = aTemplateType == null ? "" : aTemplateType;
		// Matching is exact: a template stored with type "" is found only by a "" or null query.
		return mTemplates.stream().filter(t -> t.mAccountType == aAccountType && t.mTemplateType.equals(templateType)).collect(Collectors.toList());
	}

	public AccTemplate getGenericTemplate(EAccountType aAccountType) {
		// Returns the first generic template in XML order, or null if the type has none.
		return mTemplates.stream().filter(t -> t.mAccountType == aAccountType && t.mGeneric).findFirst().orElse(null);
	}

	public Map<String, IGuiKey> getGuiKeyMap() {
		return Collections.unmodifiableMap(mGuiKeyMap);
	}

	private static class GuiKey implements IGuiKey {
		private final String mName;
		private final EAccountType mAccountType;
		private final EAccSetting mAccSetting;

		GuiKey(String aName, EAccountType aAccountType, EAccSetting aAccSetting) {
			mName = aName;
			mAccountType = aAccountType;
			mAccSetting = aAccSetting;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public EAccountType getAccountType() {
			return mAccountType;
		}

		@Override
		public EAccSetting getAccSetting() {
			return mAccSetting;
		}

		@Override
		public String toString() {
			return mName;
		}
	}
}
