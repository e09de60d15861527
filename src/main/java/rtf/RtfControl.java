package rtf;

public class RtfControl
{

    public static final RtfElement PAGE_NUMBER_START = FieldText.pageField;
    public static final RtfElement PAGE_NUMBER_END = FieldText.numPagesField;

}
