/*
 * Converts the SDK's Vcard and Thresholds objects into JSON strings for the Flutter side and
 * parses thresholds back from JSON. vcardToJsonStr derives an id from the card data, splitting and
 * padding it for 3i-protocol cards and passing it through SafeHexToDec for BCD-encoded ones, then
 * writes it along with the card's other fields. vcardListToJsonStr joins the per-card strings into
 * a JSON array by hand. The threshold methods map ten integer getters and setters one-to-one onto
 * fixed key names. On a JSONException the conversion methods return null instead of throwing.
 */
package app.dalvario.dev.stid;

import android.util.Log;

import app.dalvario.dev.utils.Utilities;

import com.evrivo.developmentkit.Thresholds;
import com.evrivo.developmentkit.Vcard;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtilities {

    private static final String VCARD_CONFNAME = "ConfName";
    private static final String VCARD_ID = "Id";
    private static final String VCARD_NAME = "Name";
    private static final String VCARD_DATA = "Data";
    private static final String VCARD_SITECODE = "SiteCode";
    private static final String VCARD_UUID = "UUID";
    private static final String VCARD_INDEX = "index";
    private static final String VCARD_TYPE = "type";

    private static final String VCARD_OPTIONS = "Options";

    private static final String TAG = "JsonUtilities";

    private static final String VCARD_KEY_TYPE = "key_type";
    private static final String THRESH_ARCS_10CM = "ARCS_10cm";
    private static final String THRESH_ARCS_20CM = "ARCS_20cm";
    private static final String THRESH_ARCS_30CM = "ARCS_30cm";
    private static final String THRESH_ARCS_50CM = "ARCS_50cm";
    private static final String THRESH_ARCS_100CM = "ARCS_100cm";
    private static final String THRESH_ARC1S_10CM = "ARC1S_10cm";
    private static final String THRESH_ARC1S_20CM = "ARC1S_20cm";
    private static final String THRESH_ARC1S_30CM = "ARC1S_30cm";
    private static final String THRESH_ARC1S_50CM = "ARC1S_50cm";
    private static final String THRESH_ARC1S_100CM = "ARC1S_100cm";

    /**
     * Left-pads with '0' up to maxChars, and a string that is already long enough is returned
     * unchanged. For example, ("42", 5) gives "00042" and ("123456", 5) stays "123456".
     */
    private static String formatPidTo3iProtocol(String hex, int maxChars) {
        String returnedStr = hex;
        if (hex.length() < maxChars) {
            while (maxChars > returnedStr.length()) {
                returnedStr = "0" + returnedStr;
            }
        }

        return returnedStr;
    }

    public static String vcardToJsonStr(Vcard vcard) {
        try {
            JSONObject obj = new JSONObject();

            // id stays empty unless the card allows its data to be shown, and an empty id skips
            // the 3i split below.
            String id = "";

            if(vcard.canDisplayVcardData()) {
                Log.d(TAG, "canDisplayVcardData...");
                id = vcard.getDataBytesOnly();
            }

            if (vcard.isProtocol3i()) {
                // Only data shorter than 48 characters is split, and the split needs id to have at
                // least two characters for substring(0, 2).
                if (vcard.getDataBytesOnly().length() < 48) {
                    if (!id.equals("")) {
                        Log.d(TAG, "ID.equals...");
                        // The first two characters and the remainder are converted separately,
                        // then padded to 3 and 5 digits and joined with a dash. For example, parts
                        // "10" and "8000" become "010-08000".
                        String idPt1 = Utilities.SafeHexToDec(id.substring(0, 2));
                        String idPt2 = Utilities.SafeHexToDec(id.substring(2, id.length()));

                        idPt1 = formatPidTo3iProtocol(idPt1, 3);
                        idPt2 = formatPidTo3iProtocol(idPt2, 5);
                        id = idPt1 + "-" + idPt2;
                    }
                }
            }

            // The display label is built but not stored; the raw id is what gets serialized
            if ((vcard.getType() == 0) || (vcard.getType() == 3)) {
                // For types 0 and 3, a BCD-encoded pid on a card that is not 3i is converted
                // through SafeHexToDec before it is stored.
                if (vcard.isPidBCDEncoded() && !vcard.isProtocol3i()) {
                    id = Utilities.SafeHexToDec(id);
                }
                String displayId = "ID: " + id;
            }
            else {
                String displayId = "ID: " + id + "\n        : " + Utilities.SafeHexToDec(id);
            }

            // Id holds the derived value and may be empty, while Data below always holds the raw
            // data bytes, so the two differ for reformatted cards.
            obj.put(VCARD_ID, id);
            Log.d(TAG, "vcardToJsonStr, id: " + id);
            obj.put(VCARD_CONFNAME, vcard.getConfNameASCII());
            obj.put(VCARD_NAME, vcard.getNameASCII());
            obj.put(VCARD_DATA, vcard.getDataBytesOnly());
            obj.put(VCARD_SITECODE, vcard.getSiteCode());
            obj.put(VCARD_UUID, vcard.getUUID());
            obj.put(VCARD_INDEX, vcard.getIndex());
            obj.put(VCARD_TYPE, vcard.getType());

            return obj.toString();
        } catch (JSONException e) {
            // Any JSONException drops the whole object and the method returns null.
            return null;
        }
    }

    /**
     * Builds the array by string concatenation. An empty list gives "[]", and a card whose
     * conversion returned null adds the literal text null.
     */
    public static String vcardListToJsonStr(List<Vcard> vcardList) {

        StringBuilder builder = new StringBuilder();

        builder.append("[");

        final int size = vcardList.size();
        for (int i = 0; i < size; i++) {
            builder.append(vcardToJsonStr(vcardList.get(i)));
            // A comma follows every element except the last.
            if (i < size - 1) {
                builder.append(",");
            }
        }

        builder.append("]");

        String retStr = builder.toString();
        Log.d(TAG, "vcardLisToJsonStr, " + retStr);

        return retStr;
    }

    /**
     * Uses the same THRESH_ keys that jsonStrToThresholds reads, so output from this method parses
     * back to the same ten values.
     */
    public static String thresholdsToJsonStr(Thresholds thresholds) {

        try {
            JSONObject obj = new JSONObject();

            obj.put(THRESH_ARCS_10CM, thresholds.getARCS_10cm());
            obj.put(THRESH_ARCS_20CM, thresholds.getARCS_20cm());
            obj.put(THRESH_ARCS_30CM, thresholds.getARCS_30cm());
            obj.put(THRESH_ARCS_50CM, thresholds.getARCS_50cm());
            obj.put(THRESH_ARCS_100CM, thresholds.getARCS_100cm());

            obj.put(THRESH_ARC1S_10CM, thresholds.getARC1S_10cm());
            obj.put(THRESH_ARC1S_20CM, thresholds.getARC1S_20cm());
            obj.put(THRESH_ARC1S_30CM, thresholds.getARC1S_30cm());
            obj.put(THRESH_ARC1S_50CM, thresholds.getARC1S_50cm());
            obj.put(THRESH_ARC1S_100CM, thresholds.getARC1S_100cm());

            return obj.toString();
        }
        catch (JSONException e) {
            return null;
        }
    }

    /**
     * optInt returns 0 for any key that is missing or not numeric, so only JSON that cannot be
     * parsed at all makes this method return null.
     */
    public static Thresholds jsonStrToThresholds(String jsonStr) {

        try {
            Thresholds thresholds = new Thresholds();
            JSONObject obj = new JSONObject(jsonStr);

            thresholds.setARCS_10cm(obj.optInt(THRESH_ARCS_10CM, 0));
            thresholds.setARCS_20cm(obj.optInt(THRESH_ARCS_20CM, 0));
            thresholds.setARCS_30cm(obj.optInt(THRESH_ARCS_30CM, 0));
            thresholds.setARCS_50cm(obj.optInt(THRESH_ARCS_50CM, 0));
            thresholds.setARCS_100cm(obj.optInt(THRESH_ARCS_100CM, 0));

            thresholds.setARC1S_10cm(obj.optInt(THRESH_ARC1S_10CM, 0));
            thresholds.setARC1S_20cm(obj.optInt(THRESH_ARC1S_20CM, 0));
            thresholds.setARC1S_30cm(obj.optInt(THRESH_ARC1S_30CM, 0));
            thresholds.setARC1S_50cm(obj.optInt(THRESH_ARC1S_50CM, 0));
            thresholds.setARC1S_100cm(obj.optInt(THRESH_ARC1S_100CM, 0));

            obj.put(THRESH_ARCS_10CM, thresholds.getARCS_10cm());
            obj.put(THRESH_ARCS_20CM, thresholds.getARCS_20cm());
            obj.put(THRESH_ARCS_30CM, thresholds.getARCS_30cm());
            obj.put(THRESH_ARCS_50CM, thresholds.getARCS_50cm());
            obj.put(THRESH_ARCS_100CM, thresholds.getARCS_100cm());

            obj.put(THRESH_ARC1S_10CM, thresholds.getARC1S_10cm());
            obj.put(THRESH_ARC1S_20CM, thresholds.getARC1S_20cm());
            obj.put(THRESH_ARC1S_30CM, thresholds.getARC1S_30cm());
            obj.put(THRESH_ARC1S_50CM, thresholds.getARC1S_50cm());
            obj.put(THRESH_ARC1S_100CM, thresholds.getARC1S_100cm());

            return thresholds;
        }
        catch (JSONException e) {
            return null;
        }
    }
}
