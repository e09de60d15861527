/*
 * A paragraph formatting element that renders itself as an RTF string.
 */
package rtf;

public interface ParagraphStyle
{

    public String toRtf();
}
