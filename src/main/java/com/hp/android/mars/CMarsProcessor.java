/*
 * Feeds a rectangular region of a Bitmap to a native library and reads back processed output rows
 * that the native side caches. configure must run first to record the region and call Init.
 * fetchOutputRaster maps each output row to input row outputRow / 2, so each input row backs two
 * output rows. On a cache miss it passes a padded three-row window around that input row to native
 * code, generates rasters and reads the cache again, keeping the window in previousRow so the next
 * row can reuse two of its rows.
 */
package com.hp.android.mars;

import android.graphics.Bitmap;

public final class CMarsProcessor
{
   private Bitmap    bitmap;
   private int       rowStride;
   private int[]     previousRow;
   private long      m_hNativeInstance;
   private int       firstRow;
   private int       leftColumn;
   private int       width;
   private int       height;
   private int       endRow;

   private synchronized native void FinalizeNative();

   public CMarsProcessor()
   {
      this.m_hNativeInstance = 0;
      this.reset();
   }

   /**
    * Runs once when the class loads, so the library is loaded and its environment set up before
    * any instance can call Init.
    */
   static
   {
      System.loadLibrary("mars");
      InitializeNativeEnvironment();
   }

   private static native void InitializeNativeEnvironment();

   private native boolean Init(int nBitmapWidth, int nFirstRow, int nLeftColumn, int nWidth, int nHeight);

   private native boolean GenerateInputImage(int _width, int _height, int[] _input);

   private native boolean GenerateOutputRasters(int firstInputOutputRow);

   private native boolean GetCachedOutputRaster(int nTopRowToRetrieve, byte[] pBmpOutputData, int currentByteIndex);

   /**
    * Builds the window for the input row behind outputRow and hands it to native code. Returns
    * false for a negative row, no configured bitmap, an input row outside [firstRow, endRow) or a
    * native failure, and in those cases previousRow is left unchanged.
    */
   private boolean prepareInputRow(int outputRow)
   {
      boolean result;
   
      if (outputRow < 0)
      {
         result = false;
      }
      else
      {
         try
         {
            if (this.bitmap == null)
            {
               result = false;
            }
            else
            {
               int inputRow;
         
               inputRow = outputRow / 2;
               if (inputRow < this.firstRow)
               {
                  result = false;
               }
               else if (inputRow >= this.endRow)
               {
                  result = false;
               }
               else
               {
                  int inputWidth;
                  int[] input;
                  boolean imageGenerated;
         
                  // Three rows, each padded by one pixel on both sides
                  inputWidth = this.width + 2;
                  // Row 0 is the row above, row 1 the requested row and row 2 the row below, each
                  // width + 2 ints wide. For width 4 the window is 18 ints, and row 1 spans
                  // indices 6 to 11 with its pixels at 7 to 10.
                  input = new int[inputWidth * 3];
                  if (this.previousRow != null)
                  {
                     // Slides the previous window up by one row, so only the row below has to be
                     // read. This assumes the request is for the input row just after the last one
                     // prepared; resetPreviousRow makes the next call read its rows fresh.
                     System.arraycopy(this.previousRow, inputWidth, input, 0, inputWidth * 2);
                     // The last row of the region has no row below, so its own row, now row 1, is
                     // repeated as row 2.
                     if (inputRow + 1 == this.endRow)
                        System.arraycopy(this.previousRow, inputWidth * 2, input, inputWidth * 2, inputWidth);
                     else
                     {
                        int startIndex;
         
                        startIndex = inputWidth * 2;
                        this.bitmap.getPixels(input, startIndex + 1, this.rowStride, this.leftColumn, inputRow + 1, this.width, 1);
                        // Copies the first and last pixels into the padding slots so the edges are
                        // replicated rather than left at 0.
                        input[startIndex + 0] = input[startIndex + 1];
                        input[startIndex + this.width + 1] = input[startIndex + this.width];
                     }
                  }
                  
                  else
                  {
                     // With no earlier window, the requested row is read into row 1 and copied
                     // into row 0, so the top neighbour is the row itself even when a row above
                     // exists in the region.
                     this.bitmap.getPixels(input, inputWidth + 1, this.rowStride, this.leftColumn, inputRow, this.width, 1);
                     input[inputWidth + 0] = input[inputWidth + 1];
                     input[inputWidth + this.width + 1] = input[inputWidth + this.width];
                     System.arraycopy(input, inputWidth, input, 0, inputWidth);
                     if (inputRow + 1 == this.endRow)
                        System.arraycopy(input, inputWidth, input, inputWidth * 2, inputWidth);
                     else
                     {
                        int startIndex;
         
                        startIndex = inputWidth * 2;
                        this.bitmap.getPixels(input, startIndex + 1, this.rowStride, this.leftColumn, inputRow + 1, this.width, 1);
                        input[startIndex + 0] = input[startIndex + 1];
                        input[startIndex + this.width + 1] = input[startIndex + this.width];
                     }
                  }
         
                  // Only a window the native side accepts is kept for reuse.
                  imageGenerated = this.GenerateInputImage(inputWidth, 3, input);
                  if (imageGenerated == false)
                  {
                     result = false;
                  }
                  else
                  {
                     this.previousRow = input;
                     result = true;
                  }
               }
            }    
         }
         catch (Throwable t)
         {
            throw t;
         }
      }
      return (result);
   }

   private void reset()
   {
      this.bitmap = null;
      this.rowStride = 0;
      this.firstRow = 0;
      this.leftColumn = 0;
      this.width = 0;
      this.height = 0;
      this.endRow = 0;
      this.previousRow = null;
   }

   /**
    * Clears Java state and frees the native side through finalize, so configure must run again
    * before further use.
    */
   public final void release()
   {
      this.finalize();
   }

   /**
    * Rejects a null buffer or a row outside [firstRow * 2, endRow * 2). For example, firstRow 10
    * and height 5 give endRow 15, so output rows 20 to 29 pass. After a cache miss, any failed
    * step returns false.
    */
   public final boolean fetchOutputRaster(final int topRowToRetrieve, final byte[] outputRaster, final int rasterBufferIndex)
   {
      boolean result;
   
      if ((topRowToRetrieve < this.firstRow * 2) || (topRowToRetrieve >= this.endRow * 2) || (outputRaster == null))
         result = false;
      else
      {
         result = this.GetCachedOutputRaster(topRowToRetrieve, outputRaster, rasterBufferIndex);
         if (result == false)
         {
            if ((this.prepareInputRow(topRowToRetrieve) == false) || (this.GenerateOutputRasters(topRowToRetrieve) == false) || (this.GetCachedOutputRaster(topRowToRetrieve, outputRaster, rasterBufferIndex) == false))
               result = false;
            else
               result = true;
         }
      }
   
      return (result);
   }

   public final boolean configure(Bitmap inputBitmap, int bitmapWidth, int firstRow, int leftColumn, int areaWidth, int areaHeight)
   {
      final boolean result;
   
      try
      {
         boolean initResult;
   
         initResult = false;
         // Reset comes first so a rejected or failed call leaves no earlier bitmap or window
         // behind.
         this.reset();
         if ((inputBitmap == null)
               || (firstRow < 0)
               || (leftColumn < 0)
               || (areaWidth <= 0)
               || (areaHeight <= 0)
            )
            result = false;
         else
         {
            this.bitmap = inputBitmap;
            // bitmapWidth is the stride for Bitmap.getPixels and the width given to Init.
            this.rowStride = bitmapWidth;
            this.firstRow = firstRow;
            this.leftColumn = leftColumn;
            this.width = areaWidth;
            this.height = areaHeight;
            // endRow is exclusive: firstRow 10 with height 5 covers input rows 10 to 14.
            this.endRow = this.firstRow + this.height;
            initResult = this.Init(bitmapWidth, firstRow, leftColumn, areaWidth, areaHeight);
            if (initResult == false)
               result = false;
            else
               result = true;
         }
      }
      catch (Throwable t)
      {
         throw t;
      }
      return (result);
   }

   public final void resetPreviousRow()
   {
      this.previousRow = null;
   }

   @Override
   protected final void finalize()
   {
      this.reset();
      this.FinalizeNative();
   }
}
