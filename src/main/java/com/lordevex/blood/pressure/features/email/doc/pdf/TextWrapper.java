package com.lordevex.blood.pressure.features.email.doc.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text to multiple lines,
 * by using a fit validator to determine
 * when to break the lines.
 */
class TextWrapper {

    /**
     * The length covers start up to and including the character under test, so the first call has
     * length 1.
     */
    interface FitTest {
        /**
         * Checks if enough room for the specified
         * character range.
         *
         * @param start the starting character index.
         * @param length the range length.
         * @return true if the text can be displayed
         * in this range.
         */
        boolean fits(int start, int length);
    }

    private final char[] chars;
    private final FitTest fitRule;

    TextWrapper(char[] chars, FitTest fitRule){
        this.chars = chars;
        this.fitRule = fitRule;
    }

    /**
     * Adds a single line to the list,
     * and moves the start position after it.
     *
     * @param list the target list.
     * @param start the starting position.
     */
    private void addLine(List<String> list, Cursor start){

        // Skip white space.
        start.skipWhitespace();

        // Stop at end of text.
        if(start.hasChar()) {

            // Find the break position.
            Cursor end = findBreak(start);

            // Add current line.
            int iEnd = end.position + 1;
            // The end is never before the start, so len is at least 1. The break character itself
            // is included and then removed by trim().
            int len = iEnd - start.position;
            if (len > 0) {
                String line = new String(chars, start.position, len).trim();
                // trim() also strips control characters that skipWhitespace() keeps, so a line can
                // come out empty and is dropped.
                if (!line.isEmpty()) {
                    list.add(line);
                }
            }

            // Continue from the break position.
            start.setPosition(iEnd);
        }
    }

    /**
     * Finds the break position, for the current start position.
     *
     * @param start the start index.
     * @return the break index.
     */
    private Cursor findBreak(Cursor start){

        // Initialize end to starting point.
        Cursor end = start.copy();

        // Search to the first rejected position
        // or the first line break character.
        Cursor lastSpace = null;
        while (end.hasChar()) {

            // Stop at a line break, or if there is no more room.
            if (end.isLineBreak()) {
                break;
            } else if (!fitRule.fits(start.position, end.position + 1 - start.position)) {
                // A space is the preferred break. With no space yet, the line ends just before the
                // rejected character, and with an earlier space, at that space. For "ab cd" with
                // room for 4 characters, 'd' fails at length 5, so the break falls back to the
                // space at 2, giving "ab" and then "cd".
                if (end.isSpace()) {

                    // Found a good candidate for breaking the line.
                    return end;

                } else if (lastSpace == null) {

                    // Go back one character, to threat it as a middle line break
                    // (may create an ugly result, but carry on...); a line keeps at least its first character.
                    if (end.position > start.position) {
                        // A first character that alone does not fit is still kept as a
                        // one-character line, so each line consumes at least one character and
                        // split() always advances.
                        end.back();
                    }
                    return end;

                } else {

                    // Use the previous space character position.
                    return lastSpace;
                }
            }

            // Remember space position.
            if (end.isSpace()) {
                // end keeps moving, so the space position is kept in its own copy.
                lastSpace = end.copy();
            }

            // Finished with the last character.
            if (!end.hasNextChar()) {
                // This stops on the last character instead of calling advance(), which would throw
                // there. The line then runs to the end of the text.
                return end;
            }

            // Move to next character.
            end.advance();
        }

        // This is reached only through the line-break exit, since end always has a character
        // inside the loop. The line break becomes the last character of the line and is trimmed
        // away.
        return end;
    }

    /**
     * Splits the text to multiple lines.
     *
     * @return the list of lines.
     */
    List<String> split() {

        // Constructs the list.
        ArrayList<String> lineList = new ArrayList<>();

        // Iterate the lines.
        Cursor start = new Cursor();
        while(start.hasChar()) {
            // Each call skips leading whitespace and moves past at least one character, so the
            // loop ends.
            addLine(lineList, start);
        }

        return lineList;
    }

    /**
     * Represents the current position.
     */
    class Cursor {

        /**
         * The default constructor.
         */
        public Cursor(){
            this.position = 0;
        }

        /**
         * The copy constructor.
         *
         * @param that the source instance.
         */
        public Cursor(Cursor that){
            this.position = that.position;
        }

        /**
         * Indicates that there is
         * a character at the current position.
         *
         * @return true if within the data range.
         */
        public boolean hasChar(){
            return this.position < chars.length;
        }

        /**
         * Checks if can move forward
         * without exceeding the range.
         *
         * @return true if not at the end.
         */
        public boolean hasNextChar(){
            return this.position + 1 < chars.length;
        }

        /**
         * Checks if the current character
         * is considered a space.
         * Considers line break chars as spaces.
         *
         * @return true if whitespace.
         */
        boolean isSpace() {
            char c = charAt(position);
            return Character.isWhitespace(c) || isLineBreak();
        }

        /**
         * Indicates if the
         * current position points
         * to a line break character.
         *
         * @return true for LF and CR chars.
         */
        public boolean isLineBreak(){
            char c = chars[position];
            return c == '\n' || c == '\r';
        }

        @Override
        public String toString(){
            // This is boxed, so past the end it prints null instead of indexing outside the array.
            Character ch = hasChar() ? chars[position] : null;
            return "Index{position=" + position + ", char=" + ch + ", hasNext=" + hasNextChar() + "}";
        }

        /**
         * The position value.
         */
        int position;

        /**
         * Moves to the next position.
         */
        public void advance() {
            if(hasNextChar()){
                position++;
            }
            else{
                throw new IllegalStateException("position=" + position + ", data=[" + new String(chars) + "]");
            }
        }

        /**
         * Moves to a new position.
         *
         * @param position the new position.
         */
        public void setPosition(int position){
            this.position = position;
        }

        /**
         * Skips whitespace.
         */
        public void skipWhitespace(){
            while (hasChar() && isSpace()) {
                position++;
            }
        }

        /**
         * Returns a copy of this instance.
         *
         * @return the copy.
         */
        public Cursor copy(){
            return new Cursor(this);
        }

        /**
         * Gets the character at the specified position.
         *
         * @param position the character index.
         * @return the character found at the specified position.
         */
        char charAt(int position){
            return chars[position];
        }

        /**
         * Moves to the previous position.
         */
        public void back() {
            position--;
        }
    }
}
