package keyvalue;

import static org.junit.Assert.assertEquals;

import app.profile.Profile;

import com.lordevex.blood.pressure.TestHost;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.Measurement;
import com.lordevex.blood.pressure.data.database.RawTagsArray;
import com.lordevex.blood.pressure.data.database.UrlEncodedMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startup.AppInitializer;

/** The values of a reading as the database keeps them (ValueEncoded), written and read back. */
@RunWith(RobolectricTestRunner.class)
public class ValuesCodecTest {

    @Before
    public void setUp() {
        TestHost.newProcess();
        AppInitializer.init(TestHost.context());
    }

    @Test
    public void valuesComeBackWithEscapedCharacters() {
        BloodPressureMeasurement m = new BloodPressureMeasurement(Profile.getCurrent()).withSystolic(121.5f).withDiastolic(80)
                .withGlucose(5.4f).withDizziness(true)
                .withTags(RawTagsArray.fromStrings(new String[]{"Mood", "up^down|sideways\\", "Medication", "a;b"}));
        // A trailing backslash, an escaped ';' and a lone ';' check that both the separator and
        // the escape character come back unchanged.
        for (String comment : new String[]{"x=1; y=2\\;", "C:\\", "back\\slash", ";"}) {
            BloodPressureMeasurement written = m.withComment(comment);
            assertEquals(written, read(written, written.toValuesString()));
        }
        // keys of a newer version are kept as they were
        String newer = "#Zq=a\\;b;S=120;D=80;c=x\\;y";
        assertEquals(newer, read(m, newer).toValuesString());
        // the legacy (V1) values of old backups
        BloodPressureMeasurement old = m.withComment("old & 100%").withDizziness(false);
        // The '&' and '%' in the comment must survive the old format too.
        assertEquals(old, read(old, MeasurementCodec.exportMeasurement(old)));
        // a parser started past the '#' reads its keys as written
        assertEquals("120", new ValuesParser("#S=120;D=80", 1).asMap().getString("S", null));
    }

    @Test
    public void stateValuesWithSpacesPlusAndPercentComeBack() {
        UrlEncodedMap state = new UrlEncodedMap(null);
        // '+', spaces, '=' and '%' each have a meaning in URL encoding, so they must be escaped
        // and restored.
        state.put("note", "1 + 2 = 100%");
        // '&' separates pairs in URL encoding.
        state.put("tags", "4d6f6f64&7570");
        UrlEncodedMap read = new UrlEncodedMap(state.toEncodedString());
        assertEquals("1 + 2 = 100%", read.get("note"));
        assertEquals("4d6f6f64&7570", read.get("tags"));
    }

    /** What the database gives back for the reading's row with these values. */
    private static BloodPressureMeasurement read(BloodPressureMeasurement row, String values) {
        return new BloodPressureMeasurement(row.uniqueId, row.timecode, row.profile, new Measurement(values));
    }
}
