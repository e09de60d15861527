/*
 * Wraps an Android PdfDocument with A4-sized pages of 595 by 842 points and a vertical cursor that
 * report sections read and advance. The constructor opens the first page at once. startNewPage
 * finishes the current page and opens a fresh one. save finishes the last page and writes the
 * whole document, after which the canvas is null and the document is closed.
 */
package com.lordevex.blood.pressure.features.email.doc.pdf;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import reporting.ErrorReporter;
import util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class PdfPageWriter {
    final static int MARGIN = 23; // page margin in points, A4 page is 595x842

    private final PdfDocument document = new PdfDocument();
    private final PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo
            .Builder(595, 842, 0)
            .create();
    private PdfDocument.Page page = null;
    private Canvas canvas = null;

    /**
     * Y position in points, from the top of the page, where the next section begins.
     */
    private int cursorY = 0;


    /**
     * Finishes the open page, writes and closes the document; this can succeed only once per
     * instance. Any failure is reported and wrapped in an unchecked exception.
     */
    private void writeDocument(OutputStream outputStream) {
        document.finishPage(page);
        canvas = null;

        try {
            document.writeTo(outputStream);
            outputStream.flush();
            document.close();
        } catch (Throwable e) {
            ErrorReporter.report(e);
            // re-throw to fail
            throw new RuntimeException(e);
        }
    }

    public void save(File file) throws IOException {
        // Creates the missing parent directories first.
        file.getParentFile().mkdirs();
        try (OutputStream fileStream = new BufferedOutputStream(new FileOutputStream(file))) {
            writeDocument(fileStream);
        }
    }

    PdfPageWriter() {
        page = document.startPage(pageInfo); // start first page
        canvas = page.getCanvas();
        cursorY = MARGIN;
    }

    public Canvas getCanvas() {
        Logger.check(canvas != null, "Current canvas is null");
        return canvas;
    }

    public void startNewPage() {
        document.finishPage(page);
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();
        cursorY = MARGIN;
    }

    public void advanceCursor(int height) {
        cursorY += height;
    }

    /**
     * 842 minus the 23-point margin.
     */
    public int getBottomLimit() {
        return 819; // page height minus margin
    }

    public int getMargin() {
        return MARGIN;
    }

    /**
     * For example, with the cursor at 700 this gives 842 - 700 - 23 = 119.
     */
    public int getRemainingHeight() {
        return 842 - cursorY - MARGIN;
    }

    public int getSplitX() {
        // 595 minus the 23-point margin.
        return 572; // page width minus margin
    }

    public int getCursorY() {
        return cursorY;
    }

    public void setCursorY(int value) {
        cursorY = value;
    }
}
