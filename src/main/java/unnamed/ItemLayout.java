package unnamed;

import javax.microedition.lcdui.Image;

public final class ItemLayout {


    /* ITEM LAYOUT ALGORITHM *************************************************/

    /**
     * Calculates coordinates and sizes of all items on a page, using the page
     * width, and stores the total height of the page.
     *
     * @param page
     */
    public static void layoutAll(Page page) {

        // Start with top padding
        int y = 5;

        // Relayout all elements on page
        for (int i = 0; i < page.items.size(); i++) {
            FormItem item = (FormItem) page.items.elementAt(i);

            // Reset the item before laying it out
            item.reset();

            // Set initial position according to padding
            item.posX = 2; // padding
            item.posY = y;
            item.height = 0; // will be calculated

            // Layout all items according to the type.
            if (item instanceof TextItem) {
                final TextItem tItem = (TextItem) item;

                // If item is float, put it to the right from previous text item
                if (tItem.inline && i > 0 && page.items.elementAt(i-1) instanceof TextItem ) {
                    final TextItem prevItem = (TextItem)page.items.elementAt(i-1);

                    // An inline item continues after the previous item's last line: that line's x
                    // plus its text width.
                    tItem.posX = Integer.parseInt(prevItem.lineXs.lastElement().toString()) +
                        TextRenderer.textWidth(prevItem.lines.lastElement().toString(), prevItem.font);

                    // Put new item on the same line as previous
                    int itemHeight = TextRenderer.textHeight(prevItem.lines.lastElement().toString(), prevItem.font);
                    // If the previous item's image reaches down to its last text line, the shared
                    // line is at least as tall as that image.
                    if(prevItem.image != null && prevItem.height - itemHeight < prevItem.image.getHeight()) {
                        // See if image is bigger than last text line in prev item
                        if (tItem.image == null || tItem.image != null && tItem.image.getHeight() < prevItem.image.getHeight()) {
                            itemHeight = prevItem.image.getHeight();
                        }
                    }
                    tItem.height = itemHeight;
                    // An image that would overflow the page width starts a new line at the left
                    // padding. Otherwise the item shares the previous last line's y.
                    if (tItem.image != null && tItem.posX + tItem.image.getWidth() > page.width) {
                        tItem.posX = 2;
                    }
                    else {
                        tItem.posY = Integer.parseInt(prevItem.lineYs.lastElement().toString());
                    }
                    // Rewind the running y to this line, so the advance after layout counts from
                    // here and not from below the previous item.
                    y = tItem.posY;
                }

                layoutText(tItem, page.width);
            }
            else if (item instanceof ImageItem) {
                final ImageItem iItem = (ImageItem) page.items.elementAt(i);

                // The image is decoded once and kept, so later relayouts reuse it.
                if (iItem.image == null) {
                    // Load image into memory if it isn't loaded
                    iItem.image = Image.createImage(iItem.imageData, 0, iItem.imageData.length);

                    // Create a scaled version of it if it doesn't fit on screen
                    int maxHeight = ScreenConstants.screenHeight - Images.topBar.getHeight() - Images.bottomBar.getHeight();
                    if (iItem.image.getHeight() > maxHeight || iItem.image.getWidth() > ScreenConstants.screenWidth) {
                        int w = 0, h = 0;
                        // Determine which border to scale against
                        if ((maxHeight * iItem.image.getWidth()) < (ScreenConstants.screenWidth * iItem.image.getHeight())) {
                            // Scale to the height
                            h = maxHeight;
                            w = (h * iItem.image.getWidth()) / iItem.image.getHeight();
                        }
                        else {
                            // Scale to the width
                            w = ScreenConstants.screenWidth;
                            h = (w * iItem.image.getHeight()) / iItem.image.getWidth();
                        }

                        iItem.image = ImageItem.scaleImage(iItem.image, w, h);
                    }
                }

                // Set left edge according to alignment
                switch(iItem.alignment) {
                    case 0:
                        item.posX = 2;
                    break;

                    case 1:
                        item.posX = (ScreenConstants.screenWidth - iItem.image.getWidth())/2 -
                            Images.iconRight.getWidth();
                    break;

                    case 2:
                        item.posX = ScreenConstants.screenWidth - 2 -
                            Images.iconRight.getWidth() - iItem.image.getWidth();
                    break;
                }

                item.height = iItem.image.getHeight();

            }
            else if (item instanceof SpacerItem) {
                item.posX = ScreenConstants.screenWidth / 2 -
                        Images.separator.getWidth() / 2;
                item.height = Images.separator.getHeight();

            }
            else if (item instanceof IconItem) {
                final IconItem iItem = (IconItem) item;

                iItem.posX = ScreenConstants.screenWidth - iItem.icon.getWidth() -
                        Images.iconEnd.getWidth() - 2;
                // Icons are pinned near the top of the page, but y still advances by their height.
                iItem.posY = 2;
                iItem.height = iItem.icon.getHeight();
            }
            else if (item instanceof ButtonItem) {
                item.height = Images.buttonImage.getHeight();
            }
            else if (item instanceof ActionItem) {
                item.height = Images.actionImage.getHeight();
            }
            else if (item instanceof CheckBox) {
                item.height = Images.rowImage.getHeight() / 2;
            }
            else if (item instanceof TextMenuItem) {
                item.height = Images.rowImage.getHeight();
            }
            else if (item instanceof TextInputItem) {
                item.height = Images.rowImage.getHeight();
            }
            else if (item instanceof BoxItem) {
                item.height = TextRenderer.getLineHeight();
            }

            // Put next item below current item
            y += 5 /* padding */ + item.height;

            page.items.setElementAt(item, i);
        }
        page.totalHeight = y;
        page.laidOut = true;
    }

    public static void layoutText(TextItem item, int maxWidth) {

        wrapText(item, maxWidth);
    }

    private static void wrapText(TextItem item, int width) {

        // Description of variables:
        //    start, end - first and last indexes of a word, determined by space separators
        //                in the text we are parsing.
        //    buffer - accumulates words for a single line of text
        //    lineWidth - width of the words already put on the current line

        // Start from first x position
        int x = 0;

        // Cleared so a relayout does not append to the previous lines.
        item.lines.removeAllElements();
        item.lineXs.removeAllElements();
        item.lineYs.removeAllElements();

        x = item.posX;

        // A floated image taller than the current height pushes the first line right by its width.
        if (item.image != null && item.image.getHeight()>item.height) {
            // Image is floated, text must be wrapped
            x += item.image.getWidth();
        }

        final int charWidth = item.font.charWidth('l');
        final StringBuffer buffer = new StringBuffer(width / charWidth > 0 ? charWidth : 1); // at least one char for small resolutions
        int start = 0, end = 0;
        int lineWidth = 0;

        // If original string is empty, add one empty line so that the item
        // still has a line position.
        if (item.text == null || item.text.length() <= 0) {
            item.text = "";
            item.lines.addElement("");
            item.lineXs.addElement(new Integer(x));
            item.lineYs.addElement(new Integer(item.posY));
        }
        else {
            // Text is not empty
            while (end < item.text.length()) {

                char currChar = item.text.charAt(end);
                end++;

                if ((currChar == ' ') || (currChar == '\n') ||
                        (end == item.text.length())) {
                    // A word includes its trailing space or newline, because end is already past
                    // the separator.
                    String word = item.text.substring(start, end);
                    int wordWidth = TextRenderer.textWidth(word, item.font);

                    // Width of the word is within the range, add a word to the buffer for this line of text
                    if (wordWidth + lineWidth <= width - x) {
                        start = end;
                        lineWidth += wordWidth;
                        buffer.append(word);
                    }

                    // Current word fits into a single line, start a new line with it
                    else if (wordWidth <= width) {
                        // Flush the current line and start a new one with this word. appendLine
                        // returns the next line's x: 2, or the image width while a floated image
                        // is still beside the text.
                        x = appendLine(item, buffer.toString(), x);

                        buffer.setLength(0);
                        buffer.append(word);
                        lineWidth = wordWidth;
                        start = end;

                    }
                    // Current word is larger than entire width
                    else if (wordWidth > width - x) {

                        // Word is too big - shorten it until it fits
                        int iter = 0;

                        // Drop one character at a time from the end until the piece fits, stopping
                        // at a single character.
                        while (wordWidth + lineWidth > width - x) {
                            wordWidth = TextRenderer.substringWidth(item.text, item.font,
                                    start, end - iter);
                            iter++;
                            if (end - iter == start) {
                                // We have reached the beginning of the word
                                break;
                            }
                        }

                        // End index of string for a row
                        int lastChar = end - iter;

                        // Chop the last word and continue the main loop
                        // from the chopped position
                        buffer.append(item.text.substring(start, lastChar));
                        x = appendLine(item, buffer.toString(), x);

                        buffer.setLength(0);
                        start = lastChar;
                        // Resetting end makes the outer loop rescan the rest of the chopped word.
                        end = lastChar;
                        lineWidth = 0;
                        continue;
                    }


                }
                if (currChar == '\n' || (end == item.text.length())) {

                    // Drop the newline the word carried, then flush the line.
                    if (currChar == '\n') {
                        lineWidth = 0;
                        buffer.setLength(buffer.length() <= 0 ? 0 : buffer.length() - 1);
                    }

                    x = appendLine(item, buffer.toString(), x);

                    if (currChar == '\n' && end == item.text.length()) {
                        // If text ends with a newline, add a line holding a single space
                        x = appendLine(item, " ", 0);
                    }

                    buffer.setLength(0);
                }
            }
        }

        // Move back to the top of the item
        item.posY -= item.height;

        // If image is more tall than text, feed the difference to height
        if (item.image != null && item.image.getHeight() > item.height) {
            item.height = item.image.getHeight();
        }

        // Debug output for lines that are too wide
        int maxX = 0;
        for (; end < item.lines.size(); end++) {
            String substr = (String) item.lines.elementAt(0);
            int strX = ((Integer) item.lineXs.elementAt(0)).intValue();
            int strY = ((Integer) item.lineYs.elementAt(0)).intValue();

            if (strX + substr.length() > maxX) {
                maxX = strX + substr.length();
            }
            if (substr.length() > (ScreenConstants.screenWidth >> 2) ||
                    (strX + TextRenderer.textWidth(substr, item.font) > ScreenConstants.screenWidth)) {
                System.out.println("String is too big:");
                System.out.println("index: " + 0);
                System.out.println("str: " + substr);
                System.out.println("length: " + substr.length());
                System.out.println("strX: " + strX);
                System.out.println("strY: " + strY);
            }
            System.out.println("maxX: " + maxX);
        }
    }

    private static int appendLine(TextItem item, String line, int x) {

        // The line is recorded at the current posY, before posY advances.
        item.lines.addElement(line);
        item.lineXs.addElement(new Integer(x));

        int thisLineHeight = TextRenderer.textHeight(line, item.font);

        // Y position of current line
        final int newY = item.posY;

        // X position for the next line
        int xIncr = 0;

        // In plain (non-inline) mode, increase height and position.
        if (!item.inline) {

            item.posY += thisLineHeight;
            item.height += thisLineHeight;

            if (item.image != null && item.image.getHeight() > item.height) {
                // Image is bigger than text lines
                xIncr += item.image.getWidth();

            } else {
                xIncr += 2; // padding
            }
        }
        else {

            xIncr += 2; // padding

            // lineYs is still empty here only for the first line, because its y is added at the
            // end. Moving that add earlier breaks this check.
            if (item.lineYs.size() == 0) {
                // First line of an inline item is at least as high as
                // the height given by the layout
                if (item.height > thisLineHeight) {
                    thisLineHeight = item.height;
                }
                // The height set by layout only sets the first line's minimum. From here height is
                // accumulated from scratch.
                item.height = 0;
            }

            // If image is bigger than the text so far, use height of the image
            int lineH = thisLineHeight;
            // While a floated image is taller than the text so far, each line advances by the
            // image height.
            if (item.image != null && item.image.getHeight() > item.height) {
                lineH = item.image.getHeight();
            }

            item.posY += lineH;
            item.height += lineH;
        }

        item.lineYs.addElement(new Integer(newY));

        return xIncr;
    }

}
