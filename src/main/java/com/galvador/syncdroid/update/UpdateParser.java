package com.galvador.syncdroid.update;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;

/**
 * Reads the update server's version file:
 * {@code <update><versionCode>2</versionCode><url>http://…/app.apk</url><name>1.1</name></update>}.
 */
public class UpdateParser {

	public static UpdateInfo parse(InputStream is) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(is, "UTF-8");
		UpdateInfo info = new UpdateInfo();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if ("versionCode".equals(parser.getName())) {
				info.setVersionCode(Integer.parseInt(parser.nextText().trim()));
			} else if ("url".equals(parser.getName())) {
				info.setUrl(parser.nextText().trim());
			} else if ("name".equals(parser.getName())) {
				info.setName(parser.nextText().trim());
			}
		}
		return info;
	}
}
