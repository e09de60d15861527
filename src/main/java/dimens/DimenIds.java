package dimens;

// Resource ids of the generated R class.
public abstract class DimenIds
{

    /**
     * Literal copies that stay correct only while the generated resource ids keep these values.
     */
    public static final int firstDimen = 2131165272;
    public static final int secondDimen = 2131165273;
}
