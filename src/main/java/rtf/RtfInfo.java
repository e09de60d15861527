/*
 * Collects document properties for the RTF info group, escaping text values and formatting dates
 * through RtfUtils, and records the creation time on construction. Entries live in a HashMap, so
 * their output order is not fixed, and each key is written as a control word, for example
 * {\creatim ...}.
 */
package rtf;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rtfutil.RtfUtils;

public class RtfInfo
{

    public RtfInfo()
    {
        this.putDate("creatim", new Date());
    }

    public String toRtf()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("{\\info");

        Iterator keysIter = entries.keySet().iterator();
        while (keysIter.hasNext())
        {
            String key = (String) keysIter.next();
            buf.append("{\\" + key + " " + entries.get(key) + "}");
        }

        buf.append("{\\version" + getVersion() + "}");

        buf.append("}");
        return buf.toString();
    }

    public int getVersion()
    {
        return version;
    }

    public void putDate(String key, Date date)
    {
        entries.put(key, RtfUtils.formatDate(date));
    }

    public void put(String key, String value)
    {
        entries.put(key, RtfUtils.escape(value));
    }

    private int version = 0;
    private Map entries = new HashMap();

}
