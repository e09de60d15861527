package ids;

// Resource id of the generated R class.
public abstract class ResourceIds
{

    /**
     * Literal copy; regenerating resources can change the real id.
     */
    public static final int resourceId = 2130969430;
}
