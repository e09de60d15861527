/*
 * Axis-aligned box used by the drawing types; subclasses set the four public edges and read them
 * when they draw.
 */
package drawing;

public abstract class LayoutBox
{
    public float top;
    public float bottom;
    public float left;
    public float right;

    /**
     * Moves the box but keeps its size: a box 50 wide and 20 high moved to (10, 5) gets right 60
     * and bottom 25.
     */
    public void moveTo(float left, float top)
    {
        float width = getWidth();
        float height = Math.abs(bottom - this.top);
        this.left = left;
        this.top = top;
        this.right = left + width;
        this.bottom = top + height;
    }

    public void setBounds(float left, float top, float right, float bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float getWidth()
    {
        return right - left;
    }
}
