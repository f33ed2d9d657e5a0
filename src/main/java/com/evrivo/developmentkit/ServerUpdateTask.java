/*
 * Runs a two-step exchange with a server by HTTPS GET. start() sends the pending ids as a check
 * request, encrypted with the comm key and a random IV string. The answer is decrypted and checked
 * against its digest and status code, and each id it lists is removed from the host's card store.
 * Those ids then go back in a report request, whose answer marks cards revoked and ends the run.
 * The state field orders the steps, and UrlFetchTask performs each request and calls
 * handleResponse on its background thread; failed reports are retried from the main thread.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

class ServerUpdateTask {
   /**
    * All three paths are built once during class initialisation, and an exception from Util there
    * makes the class fail to load. Each request URL is basePath, serviceId, a path and the encoded
    * payload.
    */
   private static final String basePath = buildBasePath();
   private static final String checkPath = buildCheckPath();
   private static final String reportPath = buildReportPath();
   private ArcBlue host;
   private Context context;
   private String serviceId;
   /**
    * Moves 1 (check sent), 2 (check answer being handled), 3 (report sent), 4 (report answered).
    * 99 means not started, and handleResponse acts only on 1 and 3.
    */
   private int state = 99;
   /**
    * pendingItems are the ids sent in the check; items holds the ids the server returned, which
    * the report reuses.
    */
   private List<String> pendingItems;
   private List<String> items;
   /**
    * Counts failed report attempts and is reset only after the fifth failure.
    */
   private int retryCount = 0;
   /**
    * Holds the last report payload, so a retry resends it unchanged with the same random IV
    * string.
    */
   private String reportToken;
   /**
    * Set from the task's second argument; 2 means the last request was a report.
    */
   private int requestMode = 0;
   private Handler mainHandler = new Handler(Looper.getMainLooper());
   private Runnable retryRunnable = new Runnable() {
       @Override
       public void run() {
           // The post does nothing unless the last request was a report.
           if (requestMode == 2) {
               sendReportRequest(reportToken);
           }
       }
   };

   ServerUpdateTask(ArcBlue host, Context ctx, String id, List<String> uids) {
      this.host = host;
      context = ctx;
      serviceId = id;
      pendingItems = uids;
   }

   private void dispatch(int cmd, int value) {
      // cmd 1 sends the check, cmd 2 the report, and any other value does nothing; value is not
      // read. With no card store or a null check payload, no request goes out and no end
      // notification is sent.
      if (cmd != 1) {
         if (cmd == 2) {
            String payload = buildReportPayload();
            sendReportRequest(payload);
         }
      } else {
         DataStore db = host.getCardStore();
         if (db == null) return;
         String payload = buildCheckPayload();
         if (payload != null) {
            sendCheckRequest(payload);
         }
      }
   }

      private String buildReportPayload() {
      String jsonPayload = PayloadUtil.buildStatusUuidListJson(items, 0);
      // The digest of the plain JSON travels as a checksum. The random 16-character string is used
      // as the IV bytes and is sent along with the request.
      byte[] key = BlockCipher.digest(jsonPayload.getBytes());
      String checksum = Util.bytesToString(key, false);
      String fileSeed = Util.randomString(16);
      byte[] remoteKey = Util.stringToBytes(fileSeed);
      byte[] encrypted = BlockCipher.encrypt(
         UpdationJobService.getCommKey(),
         jsonPayload.getBytes(),
         remoteKey,
         "/ISO10126Padding"
      );
      // Base64 flag 0 is DEFAULT, which inserts line breaks into long output.
      return PayloadUtil.buildAccessDataRequest(
         PreferenceStore.getToken(context),
         Base64.encodeToString(encrypted, 0),
         checksum,
         fileSeed
      );
   }
   private void sendCheckRequest(String encryptedPayload) {
      // state is set before the task starts, so the answer is handled as a check answer.
      state = 1;
      String checkURL = basePath + serviceId + checkPath + Util.encodeParam(encryptedPayload);
      new UrlFetchTask().execute(new String[]{checkURL, "1"});
   }
   private String buildCheckPayload() {
      String json = PayloadUtil.buildCsnUuidListJson(pendingItems, -99, null, 0, false);
      // A null JSON makes this return null, and then dispatch sends nothing.
      if (json == null) return null;
      byte[] hash = BlockCipher.digest(json.getBytes());
      String seed = Util.bytesToString(hash, false);
      String ver = Util.randomString(16);
      byte[] ivBytes = Util.stringToBytes(ver);
      byte[] encrypted = BlockCipher.encrypt(
         UpdationJobService.getCommKey(),
         json.getBytes(),
         ivBytes,
         "/ISO10126Padding"
      );

      String token = PreferenceStore.getToken(context);

      return PayloadUtil.buildAccessDataRequest(
         token,
         Base64.encodeToString(encrypted, 0),
         seed,
         ver
      );
   }
   // Builds the string from indices into Util.charTable().
   private static String buildCheckPath() {
      // Each entry is Util.tableIndex(k) * a + b, used as an index into Util.charTable(); an index
      // outside the table throws at class load. The first twenty entries match buildReportPath's,
      // so both paths share that prefix.
      int[] indeksi = new int[61];
      char[] simboli = Util.charTable();
      int i = 0;
      int varijabla = Util.tableIndex(31) * 18 + 4;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(99) * 6 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(14) * 10 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(94) * 8 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(31) * 18 + 4;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 4 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(30) * 1 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(60) * 2 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(16) * 4 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(87) * 12 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 10;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(18) * 9;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(36) * 1 - 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(99) * 6 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(109) * 11 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(100) * 7 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(102) * 11;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(31) * 18 + 4;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(52) + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(24) * 11 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 4 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(30) * 1 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(60) * 2 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(16) * 4 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(87) * 12 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 10;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(18) * 9;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(36) * 1 - 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(99) * 6 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(109) * 11 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(100) * 7 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(10) * 2 + 3;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(94) * 8 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(102) * 11;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(24) * 11 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(31) * 18 + 4;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(30) * 14 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 4 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(100) * 7;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 10;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(72) * 10 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(100) * 7 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(36) * 1 - 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(94) * 9 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(94) * 8 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(72) * 10 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(24) * 11 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(16) * 3 + 3;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(99) * 6 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(100) * 7;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(18) * 9;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(24) * 11 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(54) * 18 + 2;
      indeksi[i++] = varijabla;
      // Capacity matches the array size; the loop appends only the i entries actually filled.
      StringBuilder sb = new StringBuilder(61);
      for (int j = 0; j < i; ++j) {
         sb.append(simboli[indeksi[j]]);
      }
      return sb.toString();
   }
   // Builds the string from indices into Util.charTable().
   private static String buildReportPath() {
      // Built the same way as buildCheckPath; after the shared prefix the entries differ, and both
      // end with the same five entries.
      int[] indeksi = new int[65];
      char[] simboli = Util.charTable();
      int i = 0;
      int varijabla = Util.tableIndex(31) * 18 + 4;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(99) * 6 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(14) * 10 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(94) * 8 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(31) * 18 + 4;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 4 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(30) * 1 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(60) * 2 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(16) * 4 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(87) * 12 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 10;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(18) * 9;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(36) * 1 - 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(99) * 6 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(109) * 11 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(100) * 7 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(102) * 11;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(31) * 18 + 4;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(16) * 4 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(87) * 12 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 10;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(18) * 9;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 4 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(30) * 1 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(60) * 2 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(36) * 1 - 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(99) * 6 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(109) * 11 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(100) * 7 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(36) * 1 - 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 10;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(72) * 10 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(26) * 8 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(94) * 8 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(109) * 11 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(24) * 10 - 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(99) * 6 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(24) * 11 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(94) * 8 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(42) * 10;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(72) * 10 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(31) * 18 + 4;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(30) * 14 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(26) * 4 + 3;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(60) * 8 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(94) * 8 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(109) * 11 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(100) * 7 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(36) * 1 - 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(94) * 9 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(94) * 8 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(72) * 10 - 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(24) * 11 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(16) * 3 + 3;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(99) * 6 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(100) * 7;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(18) * 9;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(140) * 7 + 2;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(24) * 11 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(54) * 18 + 2;
      indeksi[i++] = varijabla;
      StringBuilder sb = new StringBuilder(65);
      for (int j = 0; j < i; ++j) {
         sb.append(simboli[indeksi[j]]);
      }
      return sb.toString();
   }

   private void sendReportRequest(String payloadVar) {
      // Stored before sending so retryRunnable can resend it; state is set by the caller, not
      // here.
      reportToken = payloadVar;
      String reportURL = basePath + serviceId + reportPath + Util.encodeParam(reportToken);
      new UrlFetchTask().execute(new String[]{reportURL, "2"});
   }
      // Builds the string from indices into Util.charTable().
      private static String buildBasePath() {
      // Uses the same table lookup as the path builders; serviceId and a path are appended after
      // this string.
      int[] indeksi = new int[8];
      char[] simboli = Util.charTable();
      int i = 0;
      int varijabla = Util.tableIndex(60) * 8 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(24) * 11 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(24) * 11 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(14) * 10 + 1;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(102) * 11;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(20) * 17 + 3;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(31) * 18 + 4;
      indeksi[i++] = varijabla;
      varijabla = Util.tableIndex(31) * 18 + 4;
      indeksi[i++] = varijabla;
      StringBuilder sb = new StringBuilder(8);
      for (int j = 0; j < i; ++j) {
         sb.append(simboli[indeksi[j]]);
      }
      return sb.toString();
   }

   protected void start() {
      // dispatch already sets state to 1 when a request goes out; this line also sets it when none
      // does.
      dispatch(1, 0);
      state = 1;
   }

private void handleResponse(String response) {
   // A response is dropped while discovery is ready, cards exist or BleStatus.isBusy() is true,
   // and state is left unchanged.
   if (host != null && (host.isDiscoveryReady() || host.hasCards() || BleStatus.isBusy())) return;

   DataStore db = host.getCardStore();
   if (db == null) return;

   switch (state) {
      case 1: {
         // Moving to 2 first means a repeated check answer is ignored.
         state = 2;
         byte[] decrypted = decryptResponse(response);
         byte[] localChecksum = BlockCipher.digest(decrypted);
         String remoteChecksum = PayloadUtil.getDataHash(response);

         // The digest of the decrypted bytes must equal the hash sent by the server. If not, the
         // run ends with state left at 2.
         if (!Arrays.equals(localChecksum, Util.stringToBytes(remoteChecksum))) {
            notifyFailure();
            break;
         }
         String json = "";
         try {
            // US-ASCII is a charset every Java platform must support, so json holds the decoded
            // text.
            json = new String(decrypted, "US-ASCII");
         } catch (UnsupportedEncodingException e) {}
         int val = PayloadUtil.getStatusCode(json);
         if (val != 0) {
            notifyFailure();
         } else {
            items = parseItems(json);
            if (items == null) {
               notifyFailure();
            } else {
               // Each returned id is removed before the report is sent, and items keeps the list
               // for the report payload.
               for (String id : items) {
                  db.removeByUuidAndSync(id);
               }
               dispatch(2, 0);
               // Setting state after dispatch is still in time. AsyncTask.execute runs tasks one
               // after another and this code runs inside the current task's doInBackground, so the
               // report task starts only after this returns.
               state = 3;
            }
         }
         break;
      }
      case 3: {
         // Any report answer, without decryption or a status check, marks the cards revoked and
         // ends the run.
         state = 4;
         UpdateNotifier.notifyVcardsRevoked(context);
         notifyFailure();
         break;
      }
   }
}

   private byte[] decryptResponse(String subject) {
      // The response carries the Base64 cipher text and the IV string, and both are used with the
      // shared comm key.
      String cipherText = PayloadUtil.parseData(subject);
      String authorizationValue = PayloadUtil.getIv(subject);
      byte[] cipherTextBytes = Base64.decode(cipherText, 0);
      return BlockCipher.decrypt(UpdationJobService.getCommKey(), cipherTextBytes, Util.stringToBytes(authorizationValue), "/ISO10126Padding");
   }

   private List<String> parseItems(String strObjects) {
      List<String> list = PayloadUtil.parseUuidList(strObjects);
      return list;
   }

   private void notifyFailure() {
      // Called for every ending, including after a successful report answer.
      UpdateStatus.notifyRevokeCheckEnded(context);
   }

   private class UrlFetchTask extends AsyncTask<String, Integer, String> {

      @Override
      protected void onCancelled() {
         super.onCancelled();
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
      }

      @Override
      protected void onProgressUpdate(Integer... progress) {
         super.onProgressUpdate(progress);
      }

      @Override
      protected void onPostExecute(String aVoid) {
         super.onPostExecute(aVoid);
      }

      @Override
      protected String doInBackground(String... args) {
         // If the task is cancelled or has no arguments, result stays empty and is still passed to
         // handleResponse.
         String result = "";
         if (!isCancelled() && args != null && args.length > 0) {
            String link = args[0];
            // args[0] is the URL and args[1] the request mode as digits.
            requestMode = Integer.valueOf(args[1]);
            try {
               URL ext = new URL(link);
               // An exception, like a null from Util.fetch, takes the failure path.
               result = Util.fetch(ext, "https", "GET", "UTF-8", 30000, 15000);
            } catch (Exception ex) {
               result = null;
            }
         }
         if (result != null) {
            // handleResponse runs on this background thread, not in onPostExecute.
            handleResponse(result);
         } else {
            if (requestMode == 2) {
               // Failed attempts 1 to 4 post a resend after 3000 ms and return early. The fifth
               // failure resets the counters, marks the cards revoked and ends the run.
               retryCount++;
               if (retryCount < 5) {
                  mainHandler.postDelayed(retryRunnable, 3000);
                  return null;
               } else {
                  retryCount = 0;
                  requestMode = 0;
                  UpdateNotifier.notifyVcardsRevoked(context);
                  notifyFailure();
                  return result;
               }
            }
            // A failed check ends the run at once, without retry.
            notifyFailure();
         }
         return result;
      }
   }
}
