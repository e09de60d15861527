// Stand-in for the Android host's android.graphics.pdf.PdfDocument under Robolectric, which has no PdfDocument
// support of its own: part of the host (test source root), not of the app; registered in robolectric.properties
// (shadows=) and backed by PDFBox in test scope. Copied from the build recipe (recipe/examples).
package com.lordevex.blood.pressure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * PdfDocument for @GraphicsMode(NATIVE): each page is a real Bitmap-backed Canvas (what the app draws
 * is rasterised by Robolectric's native Skia); writeTo() puts one image per page into a PDF (PDFBox).
 * Pages are images: no selectable text. With SCALE != 1, Canvas.getWidth()/getHeight() report pixels.
 */
@Implements(PdfDocument.class)
public class ShadowBitmapPdfDocument {
    /** pixels per PDF point (2 = 144 dpi) */
    public static float SCALE = 2f;
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, List<Bitmap>> DOCS = new ConcurrentHashMap<>();

    @RealObject private PdfDocument real;

    @Implementation
    protected long nativeCreateDocument() {
        long handle = NEXT.getAndIncrement();
        DOCS.put(handle, new ArrayList<>());
        return handle;
    }

    @Implementation
    protected static long nativeStartPage(long doc, int width, int height,
            int left, int top, int right, int bottom) {
        Bitmap page = Bitmap.createBitmap(Math.round(width * SCALE), Math.round(height * SCALE),
                Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        DOCS.get(doc).add(page);
        // a native canvas on the bitmap; PdfCanvas owns it and releases it in finishPage()
        long canvas = canvasNative(long.class, "nInitRaster", ClassParameter.from(long.class, page.getNativeInstance()));
        canvasNative(void.class, "nScale", ClassParameter.from(long.class, canvas),
                ClassParameter.from(float.class, SCALE), ClassParameter.from(float.class, SCALE));
        canvasNative(void.class, "nTranslate", ClassParameter.from(long.class, canvas),
                ClassParameter.from(float.class, (float) left), ClassParameter.from(float.class, (float) top));
        canvasNative(boolean.class, "nClipRect", ClassParameter.from(long.class, canvas),
                ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f),
                ClassParameter.from(float.class, (float) (right - left)),
                ClassParameter.from(float.class, (float) (bottom - top)),
                ClassParameter.from(int.class, android.graphics.Region.Op.INTERSECT.nativeInt));
        return canvas;
    }

    @Implementation
    protected void nativeFinishPage(long doc) {}

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        List<PdfDocument.PageInfo> infos = real.getPages();
        List<Bitmap> bitmaps = DOCS.get(doc);
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < infos.size(); i++) {
                PdfDocument.PageInfo info = infos.get(i);
                Bitmap bmp = bitmaps.get(i);
                int w = bmp.getWidth(), h = bmp.getHeight();
                int[] argb = new int[w * h];
                bmp.getPixels(argb, 0, w, 0, 0, w, h);
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                img.setRGB(0, 0, w, h, argb, 0, w);
                PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                pdf.addPage(page);
                PDImageXObject image = LosslessFactory.createFromImage(pdf, img);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                    cs.drawImage(image, 0, 0, info.getPageWidth(), info.getPageHeight());
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long doc) {
        List<Bitmap> bitmaps = DOCS.remove(doc);
        if (bitmaps != null) bitmaps.forEach(Bitmap::recycle);
    }

    @SuppressWarnings("unchecked")
    private static <T> T canvasNative(Class<T> ret, String name, ClassParameter<?>... args) {
        return (T) ReflectionHelpers.callStaticMethod(Canvas.class, name, args);
    }
}
