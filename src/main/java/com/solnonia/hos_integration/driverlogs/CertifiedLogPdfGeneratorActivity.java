/*
 * Generates a certified-log PDF for one day and reports the outcome by broadcast before finishing.
 * onCreate attaches a CertifiedLogFragment without a view container, or reuses it after
 * recreation, and registers this activity as its PdfCallback. onPostCreate asks the fragment for
 * the day named in the launching intent. The fragment then calls onPdfReady or onPdfError, and
 * both broadcast through CertifiedLogPdfReceiver and finish.
 */
package com.solnonia.hos_integration.driverlogs;

import android.os.Bundle;

import com.solnonia.hos_integration.receivers.CertifiedLogPdfReceiver;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.form.pdf.CertifiedLogFragment;
import com.solnonia.vtlib.util.BaseActivity;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.File;
import java.util.Collections;

import org.joda.time.LocalDate;

public class CertifiedLogPdfGeneratorActivity extends BaseActivity implements CertifiedLogFragment.PdfCallback {
   private CertifiedLogFragment pdfFragment;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The fragment is looked up by tag so a recreated activity reuses the existing one instead
      // of adding a second. A new one is made when none exists, and the listener is always set.
      pdfFragment = (CertifiedLogFragment)this.getFragmentManager().findFragmentByTag("pdfDriverTraqFragment");
      if(pdfFragment == null) {
         pdfFragment = CertifiedLogFragment.newInstance(CertifiedLogFragment.GenerationType.MISSING_PDF);
         this.getFragmentManager().beginTransaction().add(pdfFragment, "pdfDriverTraqFragment").commit();
      }
      pdfFragment.setListener(this);

   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Generation is requested only on a fresh launch; after recreation the existing fragment is
      // reused and the request is not repeated. CL_DATE must be a string LocalDate.parse accepts,
      // in ISO year-month-day form.
      if(savedInstanceState == null) {
         LocalDate cleanLog = LocalDate.parse(this.getIntent().getStringExtra("CL_DATE"));
         this.pdfFragment.generate(Collections.singletonList(cleanLog));
      }

   }

   @Override
   public void onPdfReady(int requestCode, String logType, LocalDate day) {
      IDriverDaily daily = this.getHosAlgorithm().getDailyForDate(day);
      // The fragment's completion alone is not taken as success: the file name is derived from
      // that day's daily record and checked on disk. A missing file is reported as result code 2
      // with an explanatory message.
      File path = new File(FileUtils2.getStorageDir(this), FileUtils2.getDotFileName(daily));
      if(path.exists()) {
         CertifiedLogPdfReceiver.broadcastPdfResult(this, this.getIntent().getAction(), path, day);
      } else {
         CertifiedLogPdfReceiver.broadcastResult(this, this.getIntent().getIntExtra("REQUEST_CODE", -1), this.getIntent().getAction(), 2, "Unknown error occurred, pdf generation was completed but the pdf file was not found.");
      }

      this.finish();
   }

   @Override
   public void onPdfError(String error) {
      // A missing REQUEST_CODE extra is sent as -1.
      CertifiedLogPdfReceiver.broadcastResult(this, this.getIntent().getIntExtra("REQUEST_CODE", -1), this.getIntent().getAction(), 2, error);
      this.finish();
   }
}
