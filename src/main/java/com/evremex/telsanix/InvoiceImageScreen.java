/*
 * Displays the image pages of the selected invoice and lets the user step through the ones already
 * loaded. onCreate registers this screen on TelsaNixClient, which calls onProgress and showError
 * from the worker. The worker requests page 1, then 2 and so on; each finished page is handed to
 * the UI thread, which appends it to pages. The first page is shown automatically. Later pages
 * only refresh the label and the buttons, so the user stays on the page being viewed.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.InvoiceItem;

/**
 * Shows the image pages of the invoice at TelsaNixClient.selectedInvoiceIndex. A worker loads
 * pages 1..count one after another through getInvoiceImage; each page is shown as it arrives.
 */
public class InvoiceImageScreen extends Activity {

	public TelsaNixClient session;

	private Button backButton, prevButton, nextButton;
	private TextView pageText;
	private ProgressBar progressBar;
	private ImageView pageImage;

	private int payId;
	private int pageCount;
	private int currentPage = 0;
	/**
	 * Starts at -1 so that the first percent reported always passes the repeat check.
	 */
	private int lastProgress = -1;
	/** Image bytes of the pages loaded so far, in page order; touched on the UI thread only. */
	private ArrayList<byte[]> pages = new ArrayList<byte[]>();

	/**
	 * Called from the worker while a page downloads (StringResponseHandler). The percent is not
	 * capped by the caller, so it can exceed 100.
	 */
	public void onProgress(final int percent) {
		// Drops repeated percents so that each download posts only one UI update per distinct
		// value.
		if (percent == lastProgress) return;
		lastProgress = percent;
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setProgress(Math.min(percent, 100));
			}
		});
	}

	/** May be called off the UI thread (TelsaNixClient.getInvoiceImage). OK closes this screen. */
	public void showError(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// No dialog is built once the screen is closing.
				if (isFinishing()) return;
				AlertDialog dialog = new AlertDialog.Builder(InvoiceImageScreen.this).create();
				dialog.setTitle("Error");
				dialog.setMessage(message);
				dialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.show();
			}
		});
	}

	private void showPage(int index) {
		currentPage = index;
		byte[] data = pages.get(index);
		// A null entry clears the image rather than decoding anything.
		pageImage.setImageBitmap(data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length));
		updatePageInfo();
	}

	private void updatePageInfo() {
		// Example: with pageCount 5 and 2 pages loaded, the label reads "Page 1 of 5 (loading 3)".
		boolean loading = pages.size() < pageCount;
		pageText.setText("Page " + (currentPage + 1) + " of " + pageCount
				+ (loading ? " (loading " + (pages.size() + 1) + ")" : ""));
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		prevButton.setEnabled(currentPage > 0);
		// Next is enabled only up to the last page already loaded, not up to pageCount.
		nextButton.setEnabled(currentPage < pages.size() - 1);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = TelsaNixClient.getInstance();
		// Code 999 tells the caller that the session was not logged in.
		if (!TelsaNixClient.isLoggedIn()) {
			setResult(999);
			finish();
			return;
		}

		// Registered before the worker starts, so getInvoiceImage can report progress and errors
		// to this screen.
		TelsaNixClient.invoiceImageScreen = this;

		setContentView(R.layout.invoice_image_screen);
		backButton = (Button) findViewById(R.id.btnBackEdit);
		prevButton = (Button) findViewById(R.id.btnPrevPage);
		nextButton = (Button) findViewById(R.id.btnNextPage);
		pageText = (TextView) findViewById(R.id.txtPageInfo);
		progressBar = (ProgressBar) findViewById(R.id.progressImage);
		pageImage = (ImageView) findViewById(R.id.imgPage);

		InvoiceItem invoice = TelsaNixClient.invoiceSummaries.get(TelsaNixClient.selectedInvoiceIndex);
		payId = invoice.payId;
		pageCount = invoice.imageCount;

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentPage > 0) showPage(currentPage - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentPage < pages.size() - 1) showPage(currentPage + 1);
			}
		});

		// With no pages, no worker is started and both navigation buttons stay disabled.
		if (pageCount < 1) {
			pageText.setText("No images");
			progressBar.setVisibility(View.GONE);
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
			return;
		}
		updatePageInfo();

		// Pages must be requested in order: each call appends one page to invoiceImages. 0 means
		// loaded, 300 already cached; anything else was reported through showError.
		Runnable loadTask = new Runnable() {
			public void run() {
				// The loop ends early once the screen is finishing.
				for (int page = 1; page <= pageCount && !isFinishing(); page++) {
					// Reset for each page so that the new download's first percent is shown even
					// when it equals the last one.
					lastProgress = -1;
					int result = session.getInvoiceImage(payId, page);
					// On failure the worker just stops, because showError has already told the
					// user.
					if (result != 0 && result != 300) return;
					// The page - 1 index relies on invoiceImages holding the pages in request
					// order.
					final byte[] data = TelsaNixClient.invoiceImages.get(page - 1).content;
					runOnUiThread(new Runnable() {
						public void run() {
							// pages is changed only here, on the UI thread.
							pages.add(data);
							progressBar.setProgress(0);
							if (pages.size() == 1) showPage(0);
							else updatePageInfo();
						}
					});
				}
			}
		};
		(new Thread(null, loadTask, "load_image_worker")).start();
	}
}
