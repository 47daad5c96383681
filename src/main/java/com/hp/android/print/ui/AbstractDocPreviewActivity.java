package com.hp.android.print.ui;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.hp.android.print.DebugLog;
import com.hp.android.print.DocumentType;
import com.hp.android.print.FileDeletionHakim;
import com.hp.android.print.MimeTypeResolver;
import com.hp.android.print.PrintPreferences;
import com.hp.android.print.R;
import com.hp.android.print.UriException;
import com.hp.android.print.UriUtils;
import com.hp.android.print.photo.WhatsNewActivity;
import com.hp.eprint.job.Orientation;
import com.hp.eprint.job.PageRange;
import com.hp.eprint.job.PrintJob;
import com.hp.eprint.media.MediaType;
import com.hp.ij.ereader.DocumentLoadListener;
import com.hp.ij.ereader.PageChangeListener;
import com.hp.ij.ereader.Reader;
import com.hp.ij.ereader.ReaderDocument;
import com.hp.ij.ereader.ReaderView;
import com.hp.ij.ereader.print.PasswordDialog;
import com.hp.ij.ereader.print.TextBubble;
import com.hp.ij.ereader.raster.EpubRasterProvider;
import com.hp.ij.ereader.raster.PdfRasterProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Preview activity for PDF and EPUB documents.
 */
abstract public class
AbstractDocPreviewActivity
extends
AbstractPreviewActivity
implements
PageChangeListener
{
  private static final String TAG = AbstractDocPreviewActivity.class.getSimpleName();

  static final boolean DEBUG = DebugLog.isLoggable(TAG, Log.DEBUG);

  ReaderView previewView;

  private TextView errorMessage;

  /** Page bubble that shows "12/15". */
  private TextBubble pageBubble;

  View controls;

  Animation fadeInAnimation;

  Animation fadeOutAnimation;

  Animation revealLeftAnimation;

  Animation revealRightAnimation;

  /** A representation of the document, after it's been loaded. */
  ReaderDocument document;

  /** Detects gestures on the page view. */
  GestureDetector gestureDetector;

  /**
   * The range of page numbers that the user has selected, or the full set of
   * pages if the user has not selected a range
   */
  PageRange pageRange;

  /** Current page number */
  int currentPage = 0;

  /* Saved page number. */
  private int savedPage = 0;

  /** Current zoom level */
  int zoomLevel = 2;

  boolean documentLoaded = false;

  /** The error being displayed */
  private ErrorState errorState = ErrorState.NONE;

  /** Used to prevent duplicate tracking of events for this document. */
  private boolean tracked = false;

  /**
   * Handles gestures on the preview.
   */
  private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureListener(this);

  /**
   * Passes touches on the preview to the gesture detector.
   */
  private final View.OnTouchListener touchListener = new TouchListener(this);

  /**
   * Receives document loading events from the reader library.
   */
  private final DocumentLoadListener readerListener = new ReaderListener(this);

  /**
   * Determines if the specified Uri/document is readable from the
   * filesystem.
   * 
   * @param uri
   *          The document Uri.
   * @return Whether or not the document is readable.
   */
  protected static boolean
  isReadable(Uri uri)
  {
    // Only the path part of the URI is checked. An empty file counts as unreadable.
    File file = new File(uri.getPath());
    return file.canRead() && file.length() > 0l;
  }

  /**
   * Once the document has been opened and the settings read, this method
   * takes care of the rest of the operations necessary to load the
   * document, including adding special handling for landscape input.
   */
  private void
  loadDocumentPhase2()
  {
    /* Set up the preview view. */
    if (DEBUG) {
      String str = "entering loadDocumentPhase2 with error state = " + errorState.name();
    }

    /* Default is the entire document */
    if (pageRange == null) {
      // When no range was restored or chosen, the range covers every page.
      pageRange = new PageRange(document.getPageCount());
    }
    previewView.setDocument(document);
    previewView.setPageChangeListener(this);
    previewView.setZoomLevel(zoomLevel);// may be fit to screen, or the last explicit/saved zoom level
    double viewWidth = previewView.getPageWidth();
    double viewHeight = previewView.getPageHeight();
    // Orientation follows the page shape, and a square page counts as landscape. It must be set
    // before setPageFormat, which reads it back.
    if (viewHeight > viewWidth) {
      printJob.setOrientation(Orientation.PORTRAIT);
    }
    else {
      printJob.setOrientation(Orientation.LANDSCAPE);
    }
    previewView.setPageFormat(printJob.getMediaSize(), printJob.getOrientation());

    // If previously saved, set the saved page.
    if (savedPage > 0) {
      // A savedPage of 0 means nothing to restore, and the view keeps its default page.
      previewView.goToPage(savedPage);
    }

    previewView.setOnTouchListener(touchListener);
    // The job receives the same PageRange object that the preview uses.
    printJob.setPageRange(pageRange);
    if (DEBUG) {
      String str = "pageWidth = " + previewView.getPageWidth() + ", pageHeight = " + previewView.getPageHeight();
      str = "viewWidth = " + previewView.getWidth() + ", viewHeight = " + previewView.getHeight();
      str = "screenWidth = " + (float) getWindowManager().getDefaultDisplay().getWidth()
            + ", screenHeight = "
            + (float) getWindowManager().getDefaultDisplay().getHeight();
    }
    String string = "";
    if (documentType == DocumentType.PDF) {
      string = "pdfOpen";
    }
    else {
      string = "epubOpen";
    }
    if (document.isLoaded()) {
      updatePageBubble();
      setErrorState(ErrorState.NONE);
    }

    // Track calling package so we do not lose count of which ones called us.
    String resolveType = getIntent().getAction();
    Uri uri = previewIntent.getData();
    uri.getAuthority();
    String dataAuthority = "";
    String callingPackage;
    callingPackage = getCallingPackage();
    try {
      dataAuthority = UriUtils.getAuthority(uri);
    }
    catch (UriException e) {
      Log.e(TAG, "Error extracting uri", e);
      // A URI that cannot be parsed and one with an empty authority are both tracked as
      // "unknownDataAuthority".
      dataAuthority = "unknownDataAuthority";
    }
    if (TextUtils.isEmpty(dataAuthority)) {
      dataAuthority = "unknownDataAuthority";
    }
    if (TextUtils.isEmpty(callingPackage)) {
      // getCallingPackage gives null when the activity was not started for a result; such launches
      // are tracked as "direct".
      callingPackage = "direct";
    }

    if (TextUtils.isEmpty(string)) {
      string = "pdfOpen";
    }
    String mainScreen = getScreenName();
    String callingIntent = mainScreen + "callingIntent";

    // tracked is saved with the instance state, so recreating the activity does not count the same
    // document twice. The caller and the action are sent in both orders so that either one can
    // serve as the grouping key.
    if (!tracked) { // only track once
      trackEventWithValue(callingIntent, callingPackage, resolveType, 1);
      trackEventWithValue(callingIntent, resolveType, callingPackage, 1);
      trackEventWithValue(callingIntent, "dataAuthority", dataAuthority, 1);
      tracked = true;
    }

    onDocumentLoaded();
    documentLoaded = false;
  }

  static void
  continueLoading(AbstractDocPreviewActivity activity)
  {
    activity.loadDocumentPhase2();
  }

  /**
   * Always returns true. Once the flag is set, loadDocument skips its own call to phase 2, and
   * onDetached no longer clears the error state.
   */
  static boolean
  markDocumentLoaded(AbstractDocPreviewActivity activity)
  {
    activity.documentLoaded = true;
    return true;
  }

  /**
   * Updates the text in the page bubble, e.g., 12/15.
   */
  private void
  updatePageBubble()
  {
    // The bubble is shown only for a PDF with no error; an EPUB never shows it. The format is
    // index/count [page].
    if (errorState == ErrorState.NONE && documentType == DocumentType.PDF) {
      pageBubble.setText(pageRange.getCurrentIndex() + "/" + pageRange.getPageCount() + " [" + pageRange.getCurrentPage() + "]");
      pageBubble.setVisibility(View.VISIBLE);
    }
  }

  /** The MIME-type for the document. */
  protected DocumentType documentType;

  protected final void
  setPendingDocumentType(DocumentType documentType)
  {
    this.pendingDocumentType = documentType;
  }

  /** Document type used to pick the offered print settings. */
  private DocumentType pendingDocumentType;

  /**
   * Shows or hides the error message and adjusts other visual elements as
   * necessary to clearly indicate the state of the application.
   * 
   * @param newErrorState
   */
  protected final void
  setErrorState(ErrorState newErrorState)
  {
    if (DEBUG) {
      String msg = "setting error state to " + newErrorState.name() + " current error state is " + errorState;
    }
    // While the current state is not changeable, every new state is ignored, NONE included.
    if (errorState.changeable) {
      if (newErrorState != ErrorState.WRONG_PASSWORD &&
          newErrorState != ErrorState.REQUEST_PASSWORD) {
        errorState = newErrorState;
      }
      switch (newErrorState) {
        // NONE returns early and skips cancelPrint and the error display below.
        case NONE:
          /* Hide message; enable print UI */
          errorMessage.setVisibility(View.GONE);
          previewView.setVisibility(View.VISIBLE);
          printButton.setEnabled(document != null && document.isLoaded());
          pageBubble.setVisibility(View.VISIBLE);
          settingsView.setState(ViewState.PREVIEWING);
          return;
        case SDCARD_UNMOUNTED:
          errorMessage.setText(R.string.sdcard_unmounted);
          break;
        case FILE_MISSING:
          String state = Environment.getExternalStorageState();
          if (DEBUG) {
            String msg = "FILE_MISSING, externalStorageState = " + state;
          }
          // A missing file on storage that is neither mounted nor mounted read-only is reported as
          // an unmounted card.
          if (!Environment.MEDIA_MOUNTED.equals(state) &&
              !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            errorMessage.setText(R.string.sdcard_unmounted);
          }
          else {
            errorMessage.setText(R.string.document_missing);
          }
          break;
        case WRONG_PASSWORD:
        // Password states open dialog 1, which is built in onCreateDialog, and return early. The
        // preview stays visible and the print is not cancelled.
        case REQUEST_PASSWORD:
          // Password dialog
          showDialog(1);
          return;
      }
      // Every remaining state cancels any pending print and disables printing until NONE is set
      // again.
      cancelPrint();
      errorMessage.setText(newErrorState.messageResId);
      errorMessage.setVisibility(View.VISIBLE);
      previewView.setVisibility(View.GONE);
      printButton.setEnabled(false);
      pageBubble.setVisibility(View.GONE);
      settingsView.setState(ViewState.ERROR);
    }
  }

  /**
   * @see com.hp.android.print.ui.AbstractPreviewActivity#showJobMediaSize(com.hp.eprint.job.PrintJob)
   */
  @Override
  protected boolean
  showJobMediaSize(PrintJob printJob)
  {
    // Zeros stand for no earlier range, so any nonzero new page counts as a change.
    int oldCurrentPage = 0;
    int oldPageCount = 0;
    if (pageRange != null) {
      oldCurrentPage = pageRange.getCurrentPage();
      oldPageCount = pageRange.getPageCount();
    }

    pageRange = printJob.getPageRange();

    int newCurrentPage = pageRange.getCurrentPage();
    int newPageCount = pageRange.getPageCount();

    if (newCurrentPage != oldCurrentPage) {
      // The range's page goes to the view one lower, e.g. page 3 goes to index 2.
      previewView.goToPage(newCurrentPage - 1);
    }
    else if (newPageCount != oldPageCount) {
      updatePageBubble();
    }

    previewView.setPageFormat(printJob.getMediaSize(), printJob.getOrientation());

    return super.showJobMediaSize(printJob);
  }

  /**
   * Creates a PrintJob and sets up the preview intent.
   * 
   * @param uri
   *          The document URI.
   */
  protected final void
  resolveDocumentType(Uri uri) throws UriException
  {
    PrintPreferences prefs = new PrintPreferences(this);

    String mimeType;
    // Only file URIs get a type here. For any other URI, documentType keeps its earlier value, and
    // if that is null the method throws.
    if (UriUtils.isFileUri(uri)) {
      mimeType = UriUtils.getFileName(uri);
      mimeType = MimeTypeResolver.getMimeType(mimeType);
      if (mimeType != null) {
        documentType = DocumentType.fromMimeType(mimeType);
      }
      else {
        // Let's push it to octet-stream (application/octet-stream) instead.
        documentType = DocumentType.OCTET_STREAM;
      }
    }
    if (documentType == null) {
      throw new UriException("Could not find a mime type for the URI: " + uri);
    }

    // Everything that is not EPUB, OCTET_STREAM included, gets the PDF raster provider.
    if (documentType == DocumentType.EPUB) {
      createJob(getApplicationContext(), EpubRasterProvider.class);
    }
    else { // assume PDF
      createJob(getApplicationContext(), PdfRasterProvider.class);
    }

    // The intent carries the type of the resolved DocumentType, not the one derived from the file
    // name.
    mimeType = documentType.getMimeType();
    previewIntent.setDataAndType(uri, mimeType);

    /* Update the job settings with any preferences set previously, if any. */
    printJob.setComment(mimeType);
    // The "doc." preference keys are shared by all documents. The media type is always plain,
    // whatever was saved.
    printJob.setMediaSize3(prefs.getMediaSize("doc.mediaSize", PrintPreferences.getDefaultMediaSize()));
    printJob.setMediaType(MediaType.PLAIN);
    printJob.setInputBin(prefs.getPaperSource("doc.paperSource", PrintPreferences.DEFAULT_PAPER_SOURCE));
    printJob.setPrintQuality(prefs.getPrintQuality("doc.printQuality", PrintPreferences.DEFAULT_PRINT_QUALITY));
    printJob.setColorMode(prefs.getColorMode("doc.colorMode", PrintPreferences.DEFAULT_COLOR_MODE));
    printJob.setAppName(getString(R.string.app_name));
  }

  protected final ReaderDocument
  getDocument()
  {
    return document;
  }

  /**
   * Loads the document from the given Uri.
   * 
   * @param uri
   */
  protected final void
  loadDocument(Uri uri)
  {
    String path = uri.toString();

    if (DEBUG) {
      String msg = "Loading " + path;
    }
    document = new ReaderDocument();
    document.setListener(readerListener);
    document.open(path);

    // If the listener has already marked the document loaded, or reported it corrupted, by the
    // time open returns, phase 2 is not run from here.
    if (!documentLoaded && errorState != ErrorState.DOCUMENT_CORRUPTED) {
      if (DEBUG) {
        String msg = "about to enter lodDocumentPhase2 with error state = " + errorState.name();
      }
      loadDocumentPhase2();
    }
  }

  /**
   * Refreshes the page bubble when the reader view reports a page change.
   */
  @Override
  public final void
  onPageChanged()
  {
    updatePageBubble();
  }

  /**
   * Smoke-test that a ContentResolver can get read access to a given URI.
   * 
   * @param uri
   *          Any URI compatible with
   *          ContentResolver.openFileDescriptor()
   * @return Whether a descriptor could be opened.
   */
  protected final boolean
  canOpenUri(Uri uri)
  {
    ParcelFileDescriptor descriptor;

    try {
      // The file is opened read-only and closed at once, since only the ability to open it
      // matters.
      descriptor = getContentResolver().openFileDescriptor(uri, "r");
    }
    catch (FileNotFoundException e) {
      descriptor = null;
    }
    if (descriptor != null) {
      try {
        descriptor.close();
      }
      catch (IOException e) {
        // Only the open mattered.
      }
    }
    return descriptor != null;
  }

  /**
   * Launch the print options screen.
   */
  @Override
  protected final void
  onSettingsRequested()
  {
    // Bit mask of the settings offered to the user.
    int supportedAttrId = 45142;

    // pendingDocumentType must be set through setPendingDocumentType first, because switching on a
    // null enum throws NullPointerException.
    switch (pendingDocumentType) {
      case TXT:
        supportedAttrId = 45654;
        break;
    }
    // XLS and XLSX replace the mask outright; the other listed types add bit 0x400, e.g. 45142 |
    // 0x400 = 46166.
    switch (pendingDocumentType.getFileType()) {
      case XLS:
      case XLSX:
        supportedAttrId = 45654;
        break;
      case PDF:
      case DOC:
      case DOCX:
      case PPT:
      case PPTX:
        supportedAttrId |= 0x400;
        break;
    }

    super.startJobSetup(supportedAttrId, getString(R.string.app_name), false);
  }

  /**
   * Releases the file reference before finishing.
   */
  @Override
  public void
  finish()
  {
    if (previewIntent != null && previewIntent.getData() != null) {
      // Releases this activity's reference on the previewed file before it finishes.
      FileDeletionHakim.releaseReference(this, previewIntent.getData());
    }
    super.finish();
  }

  protected void
  onDocumentLoaded()
  {
  }

  @Override
  protected final void
  onDetached()
  {
    // The error is cleared only while documentLoaded is false.
    if (!documentLoaded) {
      setErrorState(ErrorState.NONE);
    }
  }

  @Override
  protected final void
  onAttached()
  {
    setErrorState(ErrorState.SDCARD_UNMOUNTED);
  }

  @Override
  protected void
  onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Set up the layout.
    setContentView(R.layout.pdf_preview);
    previewView = (ReaderView) findViewById(R.id.preview_view);

    errorMessage = (TextView) findViewById(R.id.error_message);
    pageBubble = (TextBubble) findViewById(R.id.page_bubble);

    Reader.init();

    controls = findViewById(R.id.controls);

    // Gesture detection
    gestureDetector = new GestureDetector(this, gestureListener);

    // On recreation, the page, range, zoom and tracking flag are restored. The orientation event
    // is tracked only on first creation.
    if (savedInstanceState != null) {
      savedPage = savedInstanceState.getInt("currentPage");
      pageRange = (PageRange) savedInstanceState.getParcelable("pageRange");
      zoomLevel = savedInstanceState.getInt("zoomLevel");
      tracked = savedInstanceState.getBoolean("AbstractDocPreviewTracked");
    }
    else {
      trackEventWithValue("orientation", "docPreview", getOrientationName(), 1);
    }
    fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    revealLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.reveal_left);
    revealRightAnimation = AnimationUtils.loadAnimation(this, R.anim.reveal_right);
    WhatsNewActivity.startIfNeeded(this, "ORIGIN_IPRINT_PDF");
  }

  @Override
  protected Dialog
  onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id) {
      case 1:
        // Password dialog
        dialog = new PasswordDialog(this);
        dialog.setOnDismissListener(new PasswordDismissListener(this));
        String msg = "password dialog is " + dialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean
  onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.pdf_preview, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void
  onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // savedPage is also updated, so a reload within this instance returns to the current page.
    savedPage = previewView.getCurrentPage();
    outState.putInt("currentPage", previewView.getCurrentPage());
    outState.putParcelable("pageRange", pageRange);
    outState.putInt("zoomLevel", zoomLevel);
    outState.putBoolean("AbstractDocPreviewTracked", tracked);
  }


}
