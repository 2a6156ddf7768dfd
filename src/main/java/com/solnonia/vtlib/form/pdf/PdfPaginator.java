/*
 * Lays out Android views into fixed-size pages and writes them as a PDF. Callers add sections in
 * reading order with addSection, can force breaks with startNewPage, and call save at the end.
 * save draws every collected page plus a numbered footer into a PrintedPdfDocument, closes it, and
 * writes the file into the app storage directory. Each page is a vertical LinearLayout whose
 * height is kept below the page height minus the measured footer height.
 */
package com.solnonia.vtlib.form.pdf;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

@TargetApi(Build.VERSION_CODES.KITKAT)
class PdfPaginator {
    /**
     * Default used when the constructor receives null attributes: US letter with zero minimum
     * margins.
     */
    private static final PrintAttributes PAGE_ATTRIBUTES =
            new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                    .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                    .build();
    private final PrintedPdfDocument document;
    private Context context;
    private LayoutInflater inflater;
    private LinearLayout currentPage;
    /**
     * Completed pages in order; its size is the total page count printed in each footer.
     */
    private List<View> sections;
    private int footerHeight;

    PdfPaginator(Context context, PrintAttributes attributes) {
        this.context = context.getApplicationContext();
        inflater = LayoutInflater.from(context);
        footerHeight = 30;
        sections =  new ArrayList<>();
        document = new PrintedPdfDocument(context, (attributes == null) ? PAGE_ATTRIBUTES : attributes);
        // Must run after the document exists, because the footer is measured against the
        // document's page width; the measured height replaces the initial 30.
        measureFooter();
    }

    void addSection(View section) {
        if (currentPage == null) {
            currentPage = newPageLayout();
        }
        section.measure(pageWidthSpec(), pageHeightSpec());
        currentPage.measure(pageWidthSpec(), pageHeightSpec());
        // Example: with a content height of 700, a page measuring 500 and a 250-tall section, 750
        // >= 700, so the section moves to a fresh page. The AT_MOST spec caps a section's measured
        // height at the content height.
        if (section.getMeasuredHeight() + currentPage.getMeasuredHeight() >= contentHeight()) {
            startNewPage();
        }
        currentPage.addView(section);
    }

    void startNewPage() {
        // Empty pages are never kept, so calling this twice in a row, or before any section is
        // added, adds no blank page.
        if (currentPage != null && currentPage.getChildCount() > 0) {
            sections.add(currentPage);
        }
        currentPage = newPageLayout();
    }


    private LinearLayout newPageLayout() {
        LinearLayout container = new LinearLayout(context);
        // The 10-unit top padding means an empty page already measures 10 high in the fit check in
        // addSection.
        container.setPadding(10, 10, 10, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        return container;
    }

    private void drawPage(View page) {
        page.measure(pageWidthSpec(), pageHeightSpec());
        page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());

        int pageHeight = document.getPageHeight();
        int pageWidth = document.getPageWidth();
        // Page numbers start at 1 and follow the count of pages already finished in the document.
        int pageNum = document.getPages().size() + 1;

        // Pages after the first reuse the first page's dimensions.
        if (pageNum > 1) {
            pageHeight = document.getPages().get(0).getPageHeight();
            pageWidth = document.getPages().get(0).getPageWidth();
        }
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNum).create();

        PdfDocument.Page pdfPage = document.startPage(pageInfo);
        page.draw(pdfPage.getCanvas());

        // Moves the origin to just below the content area so the footer lands in the strip
        // reserved at the bottom of the page.
        pdfPage.getCanvas().translate(0, contentHeight());
        createFooter(pageNum).draw(pdfPage.getCanvas());
        document.finishPage(pdfPage);
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from writeTo and close leave the method
     * without being declared.
     */
    @SneakyThrows
    void save(String fileName) throws FileNotFoundException {
        // The last page is flushed here, before any drawing, so the footer totals include it.
        if (currentPage != null && currentPage.getChildCount() > 0) {
            sections.add(currentPage);
        }
        // With no content the document is closed and no file is written.
        if (sections.isEmpty()) {
            document.close();
            return;
        }
        for (View page : sections) {
            drawPage(page);
        }
        File storageDir = FileUtils2.getStorageDir(context);
        File report = new File(storageDir.getPath(), fileName);
        FileOutputStream out = new FileOutputStream(report);
        // The document and the stream are both closed even when writing fails.
        try {
            document.writeTo(out);
        } finally {
            document.close();
            out.close();
        }
    }

    private int pageWidthSpec() {
        return View.MeasureSpec.makeMeasureSpec(document.getPageWidth(), View.MeasureSpec.EXACTLY);
    }

    private int pageHeightSpec() {
        return View.MeasureSpec.makeMeasureSpec(contentHeight(), View.MeasureSpec.AT_MOST);
    }

    private int contentHeight() {
        return document.getPageHeight() - footerHeight;
    }

    private void measureFooter() {
        // Built with page number 0 before any page exists; only its measured height is used.
        footerHeight = createFooter(0).getMeasuredHeight();
    }

    private View createFooter(int pageNum) {
        View footer = inflater.inflate(R.layout.hos_pdf_footer, null);
        ((TextView) footer.findViewById(R.id.pageCounter)).setText("Page " + pageNum + " of " + sections.size());
        footer.measure(
            View.MeasureSpec.makeMeasureSpec(document.getPageWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        footer.layout(0, 0, footer.getMeasuredWidth(), footer.getMeasuredHeight());
        return footer;
    }
}
