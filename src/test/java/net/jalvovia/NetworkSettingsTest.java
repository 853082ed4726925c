package net.jalvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Xml;

import java.io.InputStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsTest {

    private static XmlPullParser atNetworkSettings(XmlPullParser xpp) throws Exception {
        while (!(xpp.getEventType() == XmlPullParser.START_TAG && NetworkSettings.rootTag.equals(xpp.getName()))) {
            xpp.next();
        }
        return xpp;
    }

    @Test
    public void shippedConfigPointsAtThisMachine() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("config.xml")) {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(in, "UTF-8");
            NetworkSettings.parse(atNetworkSettings(xpp));
        }
        assertEquals("127.0.0.1", NetworkSettings.host);
        assertEquals("18080", NetworkSettings.port);
    }

    @Test
    public void localhostIsRejected() throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new StringReader("<networkSettings host=\"localhost\"/>"));
        assertThrows(IllegalArgumentException.class, () -> NetworkSettings.parse(atNetworkSettings(xpp)));
    }
}
