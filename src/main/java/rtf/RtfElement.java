/*
 * Contract for inline paragraph content: its RTF markup, and the fonts it uses or null when it
 * uses none.
 */
package rtf;

import java.util.Set;

public interface RtfElement
{


    public String toRtf();


    public Set collectFonts();
}
