package ids;

// Resource ids of the generated R class.
public abstract class SizeIds
{

    /**
     * Literal consecutive ids; keep them in step with the generated resources.
     */
    public static final int firstSizeId = 2131165343;
    public static final int secondSizeId = 2131165344;
    public static final int thirdSizeId = 2131165345;
}
