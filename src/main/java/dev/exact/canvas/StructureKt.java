/*
 * Reads font records packed into an IntBuffer and builds platform Font objects from them. A record
 * holds a TTC index at offset+2 and a weight at offset+3. When its first int equals ')', an axis
 * count follows, then two ints per axis (tag and float bits), then the path. Otherwise the path
 * comes right after the weight. The path is a byte length followed by bytes packed four to an int,
 * and fontEnd returns the index just past a record so that records can be walked one after
 * another.
 */
package dev.exact.canvas;

import android.graphics.fonts.Font;

import java.io.File;
import java.nio.IntBuffer;

import unnamed.CharsetHolder;
import unnamed.HashUtil;
import unnamed.Ranges;

public final class StructureKt {
   /**
    * Builds a variation string such as "'wdth' 87.5" from the axes. When no axis is tagged wght,
    * an entry for the record's weight is put in front, with a separator if other axes follow.
    * Builder weight is clamped to 1..1000.
    */
   public static final Font fontAt(IntBuffer buffer, int offset) {
      try {
         int ttcIndex = buffer.get(offset + 2);
         int weight = buffer.get(offset + 3);
         int axisCount;
         if (buffer.get(offset) == ')') {
            axisCount = buffer.get(offset + 4);
         } else {
            axisCount = 0;
         }

         int pathAt;
         if (buffer.get(offset) == ')') {
            pathAt = offset + 5 + axisCount * 2;
         } else {
            pathAt = offset + 4;
         }

         // The first int at pathAt is the path length in bytes, not in ints.
         byte[] path = new byte[buffer.get(pathAt)];
         int length = path.length;

         // The path bytes are packed four to an int, lowest byte first
         for(int index = 0; index < length; ++index) {
            // For example, byte index 5 reads the int at pathAt+2 and shifts right by 8. The cast
            // to byte keeps only those low 8 bits.
            path[index] = (byte)(buffer.get(index / 4 + (pathAt + 1)) >>> index % 4 * 8);
         }

         StringBuilder settings = new StringBuilder();
         boolean hasWeight = false;

         for(int axis = 0; axis < axisCount; ++axis) {
            int tagBits = buffer.get(offset + 5 + axis * 2);
            // The tag int holds four characters, most significant byte first.
            String tag = new String(new char[]{(char)(tagBits >>> 24), (char)(tagBits >>> 16 & 255), (char)(tagBits >>> 8 & 255), (char)(tagBits & 255)});
            if (tag.equals("wght")) {
               hasWeight = true;
            }

            if (settings.length() > 0) {
               settings.append(", ");
            }

            settings.append('\'');
            settings.append(tag);
            settings.append("' ");
            settings.append(Float.intBitsToFloat(buffer.get(offset + 6 + axis * 2)));
         }

         if (!hasWeight) {
            if (axisCount > 0) {
               settings.insert(0, HashUtil.concatIntBetween(weight, "'wght' ", ", "));
            } else {
               settings.insert(0, HashUtil.concatInt(weight, "'wght' "));
            }
         }

         Font.Builder builder = (new Font.Builder(new File(new String(path, CharsetHolder.DEFAULT)))).setTtcIndex(ttcIndex);
         try {
            builder.setFontVariationSettings(settings.toString());
         } catch (Exception e) {
            // settings the platform rejects are left out
         }

         return builder.setWeight(Ranges.coerceIn(weight, 1, 1000)).build();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Assumes the record has the axis layout, because the axis count at offset+4 is read without
    * checking the marker. The byte length is rounded up to whole ints: a 10-byte path takes 3
    * ints, so the result is pathAt+1+3.
    */
   public static final int fontAxesEnd(IntBuffer buffer, int offset) {
      int pathAt = offset + 5 + buffer.get(offset + 4) * 2;
      return (buffer.get(pathAt) + 3) / 4 + (pathAt + 1);
   }

   /**
    * Without the marker, the path length sits at offset+4 and its bytes start at offset+5.
    */
   public static final int fontEnd(IntBuffer buffer, int offset) {
      if (buffer.get(offset) == ')') {
         return fontAxesEnd(buffer, offset);
      } else {
         return (buffer.get(offset + 4) + 3) / 4 + (offset + 5);
      }
   }

   // Throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
