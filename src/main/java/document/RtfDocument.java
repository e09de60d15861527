/*
 * Holds the document info, the body paragraphs and the footers, and writes them out as one RTF
 * file. toRtf gathers the fonts of all footers and paragraphs into a single font table. It then
 * writes the info, each footer in a footer group after its section settings, and the paragraphs in
 * the order they were added.
 */
package document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rtf.RtfFont;
import rtf.RtfInfo;
import rtf.RtfParagraph;

public class RtfDocument
{

    public RtfInfo getProperties()
    {
        return properties;
    }

    public void addParagraph(RtfParagraph paragraph)
    {
        paragraphs.add(paragraph);
    }

    public void addFooter(RtfParagraph footer)
    {
        footers.add(footer);
    }

    private String toRtf()
    {
        // A LinkedHashSet drops repeated fonts, as far as their equals decides, and keeps the
        // order in which they were first seen, with footers before paragraphs.
        Set fonts = new LinkedHashSet();
        for (RtfParagraph p : footers)
        {
            // A null font list adds nothing; collectFonts is called twice for each paragraph.
            if (p.collectFonts() != null) fonts.addAll(p.collectFonts());
        }
        for (RtfParagraph p : paragraphs)
        {
            if (p.collectFonts() != null) fonts.addAll(p.collectFonts());
        }

        StringBuffer buf = new StringBuffer();
        buf.append("{\\rtf1\\ansi\\ansicpg1252\\uc1");
        buf.append("{\\fonttbl");
        for (Object font : fonts)
        {
            buf.append("{" + ((RtfFont) font).toRtf() + "}");
        }
        buf.append("}\n");
        buf.append(properties.toRtf()).append("\n");
        for (RtfParagraph p : footers)
        {
            // Section settings are optional; a footer without them gets an empty string in their
            // place.
            buf.append(p.getSectionSettings() != null ? p.getSectionSettings().toRtf() : "");
            buf.append("{\\footer " + p.toRtf() + "}\n");
        }
        for (RtfParagraph p : paragraphs)
        {
            buf.append(p.toRtf()).append("\n");
        }
        buf.append("}");
        return buf.toString();
    }

    public void save(File file) throws IOException
    {
        // Written as ISO-8859-1; try-with-resources closes the stream even when the write fails.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1))
        {
            out.write(toRtf());
        }
    }

    /**
     * Paragraphs and footers are kept in the order added, which is the order toRtf writes them.
     */
    private final RtfInfo properties = new RtfInfo();
    private final List<RtfParagraph> paragraphs = new ArrayList<>();
    private final List<RtfParagraph> footers = new ArrayList<>();

}
