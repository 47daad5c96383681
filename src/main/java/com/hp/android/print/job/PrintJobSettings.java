/*
 * Holds one set of print options, ten option objects plus a copy count, as a mutable serializable
 * value. The copy constructor copies another instance field by field, and the no-argument
 * constructor reuses it with null. equals compares every field except scale type. hashCode covers
 * only the eight fields that equals compares with ==.
 */
package com.hp.android.print.job;

import java.io.Serializable;

import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.options.MediaCategory;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PageSelection;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.options.PrintQuality;
import com.hp.eprint.options.ScaleType;

/**
 * Serialization succeeds only if each option field's runtime type is itself serializable, since
 * the fields are written along with this object.
 */
public class PrintJobSettings implements Serializable {
  private ColorMode colorMode;
  private PaperSize paperSize;
  private DuplexMode duplexMode;
  private PaperType paperType;
  private PrintQuality printQuality;
  private MarginType marginType;
  private Orientation orientation;
  private MediaCategory mediaCategory;
  private ScaleType scaleType;
  private PageSelection pageSelection;
  /**
   * A primitive, so it starts at 0 when no defaults are given.
   */
  private int copies;

  /**
   * Delegates with null, so every field starts unset and copies starts at zero.
   */
  public PrintJobSettings() {
    this( null );
  }

  /**
   * Copies each value through the matching getter and setter pair; a null argument leaves all
   * fields at their defaults.
   */
  public PrintJobSettings(PrintJobSettings defaults) {
    // The copy takes the references, not new objects, so both instances then share the same
    // pageSelection object.
    if ( defaults != null ) {
      setColorMode(                     defaults.getColorMode() );
      setDuplexMode(                    defaults.getDuplexMode() );
      setPaperSize(                     defaults.getPaperSize() );
      setPaperType(                     defaults.getPaperType() );
      setPrintQuality(                  defaults.getPrintQuality() );
      setMarginType(                    defaults.getMarginType() );
      setOrientation(                   defaults.getOrientation() );
      setMediaCategory(                 defaults.getMediaCategory() );
      setScaleType(                     defaults.getScaleType() );
      setPageSelection(                 defaults.getPageSelection() );
      setCopies(                        defaults.getCopies() );
    }
  }

  public ColorMode getColorMode() {
    return colorMode;
  }

  public void setCopies(int copies) {
    // Stores any int unchanged; zero and negative counts are kept as given.
    this.copies = copies;
  }

  public void setColorMode(ColorMode colorMode) {
    this.colorMode = colorMode;
  }

  public void setDuplexMode(DuplexMode duplexMode) {
    this.duplexMode = duplexMode;
  }

  public void setMediaCategory(MediaCategory mediaCategory) {
    this.mediaCategory = mediaCategory;
  }

  public void setMarginType(MarginType marginType) {
    this.marginType = marginType;
  }

  public void setPaperSize(PaperSize paperSize) {
    this.paperSize = paperSize;
  }

  public void setPaperType(PaperType paperType) {
    this.paperType = paperType;
  }

  public void setOrientation(Orientation orientation) {
    this.orientation = orientation;
  }

  public void setScaleType(ScaleType scaleType) {
    this.scaleType = scaleType;
  }

  public void setPageSelection(PageSelection pageSelection) {
    this.pageSelection = pageSelection;
  }

  public void setPrintQuality(PrintQuality printQuality) {
    this.printQuality = printQuality;
  }

  public PaperSize getPaperSize() {
    return paperSize;
  }

  public DuplexMode getDuplexMode() {
    return duplexMode;
  }

  public PaperType getPaperType() {
    return paperType;
  }

  public PrintQuality getPrintQuality() {
    return printQuality;
  }

  @Override
  public boolean equals(Object o) {
    if ( this == o ) return true;
    // Because it checks getClass rather than instanceof, a subclass instance never equals a plain
    // PrintJobSettings, even when every field matches.
    if ( o == null || getClass() != o.getClass() ) return false;

    PrintJobSettings that = ( PrintJobSettings ) o;

    // scaleType takes no part in equality, so two settings that differ only in scale type compare
    // equal.
    if ( paperType != that.paperType ) return false;
    if ( copies != that.copies ) return false;
    // The option fields other than pageSelection are compared with ==, so two values count as
    // equal only when they hold the same reference or are both null.
    if ( duplexMode != that.duplexMode ) return false;
    if ( colorMode != that.colorMode ) return false;
    // Only pageSelection uses equals, and the check is null-safe: two nulls are equal, while one
    // null and one set value are not.
    if ( pageSelection != null ? !pageSelection.equals( that.pageSelection ) : that.pageSelection != null ) return false;
    if ( mediaCategory != that.mediaCategory ) return false;
    if ( orientation != that.orientation ) return false;
    if ( printQuality != that.printQuality ) return false;
    if ( paperSize != that.paperSize ) return false;
    if ( marginType != that.marginType ) return false;

    return true;
  }

  public MarginType getMarginType() {
    return marginType;
  }

  public Orientation getOrientation() {
    return orientation;
  }

  public MediaCategory getMediaCategory() {
    return mediaCategory;
  }

  /**
   * Hashes only the eight enum fields; copies, pageSelection and scaleType are left out, which
   * keeps this consistent with equals because equal objects still hash alike.
   */
  @Override
  public int hashCode() {
    // Each null field contributes 0. For example, with only colorMode set to an object whose hash
    // is 5, the seven later steps each multiply by 31, giving 5 * 31^7 in int arithmetic, which
    // wraps on overflow.
    int result = colorMode != null ? colorMode.hashCode() : 0;
    result = 31 * result + ( paperSize != null ? paperSize.hashCode() : 0 );
    result = 31 * result + ( duplexMode != null ? duplexMode.hashCode() : 0 );
    result = 31 * result + ( paperType != null ? paperType.hashCode() : 0 );
    result = 31 * result + ( printQuality != null ? printQuality.hashCode() : 0 );
    result = 31 * result + ( marginType != null ? marginType.hashCode() : 0 );
    result = 31 * result + ( orientation != null ? orientation.hashCode() : 0 );
    result = 31 * result + ( mediaCategory != null ? mediaCategory.hashCode() : 0 );
    return result;
  }

  public ScaleType getScaleType() {
    return scaleType;
  }

  public int getCopies() {
    return copies;
  }

  public PageSelection getPageSelection() {
    return pageSelection;
  }
}
