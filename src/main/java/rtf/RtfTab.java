/*
 * Describes one tab stop and renders it as RTF. The position is given in millimetres and stored in
 * twips, and the alignment and leader are small integer codes.
 */
package rtf;

import rtfutil.RtfUtils;

public class RtfTab
{

    public RtfTab(double position)
    {
        // Rounded twips, for example 10 mm gives 10 / 25.4 * 1440 = 566.9, which rounds to 567.
        this.position = RtfUtils.toTwips(position);
    }

    public RtfTab(double position, int alignment)
    {
        this(position);
        this.alignment = alignment;
    }

    public RtfTab(double position, int alignment, int leader)
    {
        this(position, alignment);
        this.leader = leader;
    }

    public String toRtf()
    {
        StringBuffer buf = new StringBuffer();

        // Code 0 and any code other than 1, 2 or 3 emit nothing, which leaves the default left
        // alignment; 1 is right, 2 is centre and 3 is decimal.
        switch (this.alignment)
        {
            case 0:
                break;
            case 1:
                buf.append("\\tqr");
                break;
            case 2:
                buf.append("\\tqc");
                break;
            case 3:
                buf.append("\\tqdec");
                break;
        }

        // Code 0 and any code other than 1 or 2 emit no leader; 1 is dots and 2 is underline.
        switch (this.leader)
        {
            case 0:
                break;
            case 1:
                buf.append("\\tldot");
                break;
            case 2:
                buf.append("\\tlul");
                break;
        }

        // The alignment and leader words must come before \tx, because RTF applies them to the tab
        // position that follows.
        buf.append("\\tx" + position);

        return buf.toString();
    }

    private int position = 0;
    private int alignment = 0;
    private int leader = 0;

}
