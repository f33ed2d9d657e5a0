/*
 * Produces a wrapped key for callback. The 16-byte key comes from DeviceBytes and the app's
 * first-install time. The IV comes from a 33-byte file in the app's files directory, which is
 * scrambled, encoded and cut to 16 bytes, or from keyBuffer when that file cannot be read. Key and
 * IV go to BlockCipher.wrap, the inputs are then wiped, and run() hands the result to callback
 * with code 22. Much of buildSeed is arithmetic whose divisions by zero or bad indices send
 * control into catch blocks, and the key itself is built in one of them.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;

final class SeedGenerator implements Runnable {
   /**
    * context and callback have no setter here and must both be assigned before run(). All buffers
    * below are instance fields changed in place, so two concurrent runs on one instance would
    * share them.
    */
   protected Context context;
   protected ResultSink callback;
   private byte[] keyBuffer = new byte[16];
   private byte[] seed = new byte[4];
   /**
    * Zero means the timestamp has not been loaded yet, which triggers the lookup when the key is
    * built.
    */
   private long installTime = 0;
   private byte[] iv = new byte[16];
   byte[] output;

   // Sums 1/j^4 for j = n down to 1 and checks whether 100 - (3.14^4 / 90) / sum * 100 is below 1.
   private boolean isConverged(float n) {
      // Returns true for every whole n of 1 or more: the partial sums stay between 1 and about
      // 1.0823, so 108.01/sum stays above 99. For example, n = 1 gives 100 - 108.01 = -8.01. For n
      // of 0 or less the sum is 0, the quotient is infinite and the result is also true.
      float partialSum = 0.0F;

      for(float i = n; !(i <= 0.0F); --i) {
         partialSum = (float)((double)partialSum + 1.0D / Math.pow((double)i, 4.0D));
      }

      double totalSum = Math.pow(3.14F, 4.0D) / 90.0D;
      double ratioComplement = 100.0D - totalSum / (double)partialSum * 100.0D;
      return ratioComplement < 1.0D;
   }

   byte mixBytes(int first, int second) {
      // When first exceeds second, first is halved and second tripled until first is at most
      // second; for example, (10, 2) becomes (5, 6).
      if (first > second) {
         return this.mixBytes(first / 2, second * 3);
      } else {
         try {
            if (first > (int)this.harmonicByte(second)) {
               return (byte)(first | second);
            } else {
               // m*m*(m+1)*(m+1) is the square of the even product m(m+1). It stays a multiple of
               // four even after int wraparound, so % 4 yields 0 and the division throws
               // ArithmeticException into the catch.
               if (first * second / (second * second * (second + 1) * (second + 1) % 4) <= this.mixBytes(first / 3, second * 4)) {
                  return (byte)second;
               }

               return (byte)first;
            }
         } catch (Exception ex) {
            // Falls back to a Fibonacci table and takes its middle entry.
            int size = Math.abs(first) + 2;
            // Entries are filled only up to index first, so a negative first leaves just the two
            // seeds. For example, first 6 gives size 8, table 0,1,1,2,3,5,8,0, and entry 4, which
            // is 3.
            int[] fibonacci = new int[size];
            fibonacci[0] = 0;
            fibonacci[1] = 1;

            for(int index = 2; index <= first; ++index) {
               fibonacci[index] = fibonacci[index - 1] + fibonacci[index - 2];
            }

            return (byte)fibonacci[size / 2];
         }
      }
   }

   byte harmonicByte(int n) {
      // n % 50 keeps the recursion in harmonicSum under 50 levels. The scaled sum is narrowed to a
      // byte: n = 3 gives 183.3, which becomes -73.
      return (byte)(this.harmonicSum(n % 50) * 100.0D);
   }
   double harmonicSum(int n) {
      // Ends only for n of 0 or more; n = 3 gives 1 + 1/2 + 1/3.
      return n == 0 ? 0.0D : 1.0D / (double)n + this.harmonicSum(n - 1);
   }

   // Swaps bytes of the upper half with the byte two positions below, dropping the last byte.
   private byte[] scrambleStep2(byte[] input) {
      byte[] result = new byte[input.length - 1];
      int position = input.length - 2;

      // For the 33-byte buffer from buildSeed the loop runs 16 times at positions
      // 31,30,27,26,...,3,2. It swaps pairs (31,29),(30,28),...,(2,0), so every byte of the
      // 32-byte result is written.
      for(int remaining = input.length - 2; remaining >= input.length / 2; --remaining) {
         byte current = input[position];
         int partner = position - 2;
         result[position] = input[partner];
         result[partner] = current;
         if (position % 2 != 0) {
            --position;
         } else {
            position -= 3;
         }
      }

      return result;
   }

   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
      throw (T) th;
   }

   // Swaps bytes of the upper half with the byte four positions below, dropping the last byte.
   private byte[] scrambleStep4(byte[] input) {
      byte[] result = new byte[input.length - 1];
      int position = input.length - 2;

      // For 33 bytes the positions are 31-28, 23-20, 15-12 and 7-4, each paired with the byte four
      // below. Each 8-byte group therefore has its two halves swapped.
      for(int remaining = input.length - 2; remaining >= input.length / 2; --remaining) {
         byte current = input[position];
         int partner = position - 4;
         result[position] = input[partner];
         result[partner] = current;
         if (position % 4 != 0) {
            --position;
         } else {
            position -= 5;
         }
      }

      return result;
   }

   // Byte 32 selects which swap pattern is applied.
   private byte[] selectScramble(byte[] data) {
      if (data != null && data.length != 0) {
         // Index 32 needs at least 33 bytes, which the buffer read in buildSeed has.
         if (data[32] <= 0) {
            return this.scrambleStep2(data);
         }
         return this.scrambleStep4(data);
      }
      return null;
   }

   private byte[] buildSeed() {
      int magnitude = Math.abs(MathHelper.nextByte());
      String fileName = PrefNames.fileName();
      // Each Math.abs of a byte is at most 128, so product is at most 16384 and counter cannot
      // overflow.
      int product = Math.abs(Math.abs(MathHelper.nextByte()) * magnitude);
      int counter = product + 1;
      counter++;
      int total = product + counter;

      int parity = counter % 2;
      int mixResult;
      // The right side is always 0, so this branch runs when counter is even. Product 14 gives
      // counter 16 and mixResult (int)(30 + 1/33²) = 30; product 15 gives counter 17 and mixResult
      // 0.
      if (parity == ((magnitude * magnitude * (magnitude + 1) * (magnitude + 1)) % 4)) {
         mixResult = (int)(total + 1d / Math.pow(counter * 2 + 1d, 2.0));
      } else {
         mixResult = (int)(-1d / Math.pow(counter * 2 + 1d, 2.0));
      }

      if (counter < 100) {
         mixResult++;
      } else if (counter > Math.pow(5, 2.0) && parity == 1) {
         iv[(counter % iv.length)] = (byte)((double)counter / 2.0d);
      }

      counter--;
      iv[(magnitude % iv.length)] = (byte)((double)magnitude / 2.0d);
      try {
         int divisor = MathHelper.divisor(mixResult);
         if (counter / divisor == 0) {
            // When counter is a multiple of four the index is -1, so the write throws and control
            // passes to the catch.
            seed[(counter % seed.length) - 1] = (byte)counter;
         }
         int pow = MathHelper.power(mixResult) / (MathHelper.base(counter) - MathHelper.base(magnitude));
         seed[(counter % seed.length) - 1] = (byte)pow;
      } catch (Exception ex) {
         // Writes the same mixBytes value to keyBuffer bytes 2 to 9. This buffer becomes the IV
         // when the file below cannot be read.
         for (int i = 0; i < keyBuffer.length / 2; i++) {
            keyBuffer[i + 2] = mixBytes(counter, mixResult);
         }
      }

      FileInputStream fis = null;
      try {
         fis = new FileInputStream(context.getFilesDir().getPath() + "/" + fileName);
         // A short file leaves the tail of the fresh 33-byte buffer zero. A missing file raises
         // FileNotFoundException, an IOException, so the fallback IV is used.
         fis.read(iv = new byte[33],0,iv.length);
         iv = selectScramble(iv);
         iv = Util.stringToBytes(ByteTransform.encode(iv));
         iv = Util.copyRange(iv,0, 16);
      } catch (IOException ex) {
         iv = keyBuffer;
      } finally {
         if (fis != null) {
            try {
               fis.close();
            } catch (IOException ex) { }
         }
      }
      // output and seed now refer to the same array.
      output = seed;
      try {
         int previousMix = mixResult;
         int previousCounter = counter;
         // The divisor is 0 for any mixResult, for the same even-square reason, so this line
         // throws ArithmeticException and the key is always built in the catch below.
         if (seed[previousCounter % 4] < 27 / ((mixResult * mixResult * (mixResult + 1) * (mixResult + 1)) % 4)) {
            if (counter < mixResult) {
               mixResult++;
            } else if (counter > Math.pow(5, 2.0)) {
               if (counter % 2 == 1) {
                  counter++;
               } else {
                  output[previousMix % 4] = MathHelper.nextByte();
               }
            }
         }

         installTime = PreferenceStore.getTimestamp(context);
         if (installTime == 0) {
            installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
            PreferenceStore.setTimestamp(context, installTime);
         }
         seed = output;
         int timerus = (counter * mixResult);
         if (isConverged((float)(timerus / mixResult))) {
            if (mixResult < (timerus / (seed[mixResult % 4] / ((mixResult * mixResult * (mixResult + 1) * (mixResult + 1)) % 4)))) {
               output[mixResult % 4] = (byte)((mixResult + 1) - counter);
               mixResult++;
            }
         }
         if (mixResult < (counter * mixResult) / seed[mixResult % 5]) {
            int tmpf1 = 0;
            for (; counter > 0; counter = counter / 2 - 1) {
               tmpf1 = (int)(tmpf1 + (1 / Math.pow(counter, 4)));
               output[mixResult % 4] = MathHelper.nextByte();
               mixResult++;
            }
            double denominator1 = Math.pow(3.14f, 4) / 90 / tmpf1;
            double ratio = 100 - (denominator1 * 100);
            if (ratio < 1) {
               mixResult = (int)(-1d / Math.pow(counter * 2 + 1d, 2.0));
            }
         }
         if (((counter % 3) * mixResult + 1) / seed[mixResult % 4] == 27) {
            output[mixResult % 4] = MathHelper.nextByte();
         }
      } catch (Exception ex) {
         // The stored timestamp is read first; if it is absent, the package's firstInstallTime is
         // looked up and saved, so later runs reuse that value. A failed lookup leaves it at zero.
         if (installTime == 0) {
            try {
               installTime = PreferenceStore.getTimestamp(context);
               if (installTime == 0) {
                  installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                  PreferenceStore.setTimestamp(context, installTime);
               }
            } catch (PackageManager.NameNotFoundException notFound) {
               notFound.printStackTrace();
            }
         }
         byte[] timeBytes = Util.longToBytes(installTime);
         byte[] deviceBytes = DeviceBytes.deviceBytes(context);
         // Device bytes come first and only 16 bytes are kept below, so the timestamp contributes
         // only when deviceBytes is shorter than 16.
         keyBuffer = Util.concat(deviceBytes, timeBytes);
      }

      keyBuffer = Util.copyRange(keyBuffer, 0, 16);
      // Wrap must run before the wipes, since keyBuffer and iv are its inputs. output then refers
      // to wrap's result rather than to seed.
      output = BlockCipher.wrap(keyBuffer, iv);
      Util.wipe(keyBuffer);
      Util.wipe(seed);
      Util.wipe(iv);
      return output;
   }

   @Override
   public void run() {
      try {
         byte[] result = buildSeed();
         callback.onResult(22, result);
      } catch (Throwable th) {
         // rethrowUnchecked lets checked exceptions leave run() unchanged and undeclared. It never
         // returns, and the throw keyword is there only for the compiler.
         throw rethrowUnchecked(th);
      }
   }
}
