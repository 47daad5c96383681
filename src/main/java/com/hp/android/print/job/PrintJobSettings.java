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
 * Field names do not match their types, and getters and setters are wired by type rather than by
 * name: getCopies reads the int field collation, and getCollation reads the PageSelection field
 * copies.
 */
public class PrintJobSettings implements Serializable {
  private ColorMode mediaSize;
  private PaperSize printQuality;
  private DuplexMode duplexMode;
  private PaperType colorMode;
  private PrintQuality paperType;
  private MarginType sides;
  private Orientation margins;
  private MediaCategory finishing;
  private ScaleType pageRange;
  private PageSelection copies;
  private int collation;

  /**
   * Delegates with null, so every field starts unset and collation starts at zero.
   */
  public PrintJobSettings() {
    this( null );
  }

  /**
   * Copies each value through the matching getter and setter pair, so the type-to-field wiring
   * stays intact; a null argument leaves all fields at their defaults.
   */
  public PrintJobSettings(PrintJobSettings defaults) {
    if ( defaults != null ) {
      setMediaSize(                     defaults.getMediaSize() );
      setDuplexMode(                    defaults.getDuplexMode() );
      setPrintQuality(                  defaults.getPrintQuality() );
      setColorMode(                     defaults.getColorMode() );
      setPaperType(                     defaults.getPaperType() );
      setSides(                         defaults.getSides() );
      setMargins(                       defaults.getMargins() );
      setFinishing(                     defaults.getFinishing() );
      setPageRange(                     defaults.getPageRange() );
      setCollation(                     defaults.getCollation() );
      setCopies(                        defaults.getCopies() );
    }
  }

  public ColorMode getMediaSize() {
    return mediaSize;
  }

  /**
   * Stores the copy count in the int field named collation.
   */
  public void setCopies(int copies) {
    this.collation = copies;
  }

  public void setMediaSize(ColorMode mediaSize) {
    this.mediaSize = mediaSize;
  }

  public void setDuplexMode(DuplexMode duplexMode) {
    this.duplexMode = duplexMode;
  }

  public void setFinishing(MediaCategory finishing) {
    this.finishing = finishing;
  }

  public void setSides(MarginType sides) {
    this.sides = sides;
  }

  public void setPrintQuality(PaperSize printQuality) {
    this.printQuality = printQuality;
  }

  public void setColorMode(PaperType colorMode) {
    this.colorMode = colorMode;
  }

  public void setMargins(Orientation margins) {
    this.margins = margins;
  }

  public void setPageRange(ScaleType pageRange) {
    this.pageRange = pageRange;
  }

  /**
   * Stores the PageSelection in the field named copies.
   */
  public void setCollation(PageSelection tracing) {
    this.copies = tracing;
  }

  public void setPaperType(PrintQuality paperType) {
    this.paperType = paperType;
  }

  public PaperSize getPrintQuality() {
    return printQuality;
  }

  public DuplexMode getDuplexMode() {
    return duplexMode;
  }

  public PaperType getColorMode() {
    return colorMode;
  }

  public PrintQuality getPaperType() {
    return paperType;
  }

  /**
   * Enum-typed fields are compared by identity; only the PageSelection field uses equals with a
   * null check.
   */
  @Override
  public boolean equals(Object o) {
    if ( this == o ) return true;
    if ( o == null || getClass() != o.getClass() ) return false;

    PrintJobSettings that = ( PrintJobSettings ) o;

    // pageRange takes no part in equality, so two settings that differ only in scale type compare
    // equal.
    if ( colorMode != that.colorMode ) return false;
    if ( collation != that.collation ) return false;
    if ( duplexMode != that.duplexMode ) return false;
    if ( mediaSize != that.mediaSize ) return false;
    if ( copies != null ? !copies.equals( that.copies ) : that.copies != null ) return false;
    if ( finishing != that.finishing ) return false;
    if ( margins != that.margins ) return false;
    if ( paperType != that.paperType ) return false;
    if ( printQuality != that.printQuality ) return false;
    if ( sides != that.sides ) return false;

    return true;
  }

  public MarginType getSides() {
    return sides;
  }

  public Orientation getMargins() {
    return margins;
  }

  public MediaCategory getFinishing() {
    return finishing;
  }

  /**
   * Hashes only the eight enum fields; collation, copies and pageRange are left out, which keeps
   * this consistent with equals because equal objects still hash alike.
   */
  @Override
  public int hashCode() {
    int result = mediaSize != null ? mediaSize.hashCode() : 0;
    result = 31 * result + ( printQuality != null ? printQuality.hashCode() : 0 );
    result = 31 * result + ( duplexMode != null ? duplexMode.hashCode() : 0 );
    result = 31 * result + ( colorMode != null ? colorMode.hashCode() : 0 );
    result = 31 * result + ( paperType != null ? paperType.hashCode() : 0 );
    result = 31 * result + ( sides != null ? sides.hashCode() : 0 );
    result = 31 * result + ( margins != null ? margins.hashCode() : 0 );
    result = 31 * result + ( finishing != null ? finishing.hashCode() : 0 );
    return result;
  }

  public ScaleType getPageRange() {
    return pageRange;
  }

  public int getCopies() {
    return collation;
  }

  public PageSelection getCollation() {
    return copies;
  }
}
