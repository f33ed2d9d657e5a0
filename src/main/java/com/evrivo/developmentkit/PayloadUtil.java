/*
 * Builds the JSON request bodies, HTTP headers and form parameters sent to the server, and reads
 * fields from its JSON responses into strings, lists, integers and Vcard objects. Each JSON
 * builder makes a fresh org.json object and returns its string form. Most parsers catch exceptions
 * and fall back to an empty string, null, 7 or a partly filled result. Several request shapes
 * switch the identifier key from UUID to TransferId when the credential type is 2. The card
 * parsers fold the PIDType and LockVCard flags, and in the list parser also BioAuth, into a binary
 * option byte appended to the server's Options string; no state is kept between calls.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PayloadUtil {
    // Packs the LockVCard and PIDType digits as a binary number into one option byte.
    private static String buildOptionBits(String pidType, String lockVcard) {
        return Util.byteToString(Byte.parseByte("" + Integer.valueOf(lockVcard) + Integer.valueOf(pidType), 2));
    }

    /**
     * Produces a one-key object, e.g. {"SecurityCode":"1234"}; a null code leaves the key out,
     * because org.json's put removes a key whose value is null.
     */
    static String buildSecurityCodeJson(String securityCode) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("SecurityCode", securityCode);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * The status is sent as a string, so 3 becomes {"StatusCode":"3"} rather than a JSON number.
     */
    static String buildStatusJson(int status) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("StatusCode", String.valueOf(status));
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Sends the site code under the key PrivateID, next to the stringified status and the access
     * token.
     */
    static String buildStatusTokenJson(int status, String accessToken, String siteCode) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("StatusCode", String.valueOf(status));
            jsonObject.put("AccessToken", accessToken);
            jsonObject.put("PrivateID", siteCode);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Carries an encrypted payload as Data, IV and DataHash strings keyed by UUID; the values are
     * passed through exactly as given, with no encoding done here.
     */
    static String buildUuidDataJson(String uuid, String data, String iv, String dataHash) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("UUID", uuid);
            jsonObject.put("Data", data);
            jsonObject.put("IV", iv);
            jsonObject.put("DataHash", dataHash);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * RandomValue is filled with the device id read from PreferenceStore, not generated per call.
     */
    static String buildUuidKeyRequest(String uuid, String publicKey, Context context) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("UUID", uuid);
            jsonObject.put("PublicKey", publicKey);
            jsonObject.put("RandomValue", PreferenceStore.getDeviceId(context));
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    static String buildKeyRequest(String uuid, String publicKey, Context context, int credType) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Credential type 2 names the identifier TransferId; every other type, including 0 and
            // 1, names it UUID.
            if (credType == 2) {
                jsonObject.put("TransferId", uuid);
            } else {
                jsonObject.put("UUID", uuid);
            }
            jsonObject.put("PublicKey", publicKey);
            jsonObject.put("RandomValue", PreferenceStore.getDeviceId(context));
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Uses the same identifier rule as buildKeyRequest, with the encrypted Data, IV and DataHash
     * fields in place of the key material.
     */
    static String buildTransferDataRequest(String uuid, String data, String iv, String dataHash, int credType) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (credType == 2) {
                jsonObject.put("TransferId", uuid);
            } else {
                jsonObject.put("UUID", uuid);
            }
            jsonObject.put("Data", data);
            jsonObject.put("IV", iv);
            jsonObject.put("DataHash", dataHash);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Builds the same JSON shape as buildTransferDataRequest for the same arguments.
     */
    static String buildUuidDataRequest(String uuid, String data, String iv, String dataHash, int credType) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (credType == 2) {
                jsonObject.put("TransferId", uuid);
            } else {
                jsonObject.put("UUID", uuid);
            }
            jsonObject.put("Data", data);
            jsonObject.put("IV", iv);
            jsonObject.put("DataHash", dataHash);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Returns null, not an empty list, when there are no UUIDs. Each UUID becomes its own one-key
     * object keyed by its 1-based position. For example, ["a","b"] with status 0 gives
     * {"StatusCode":"0","UUIDList":[{"1":"a"},{"2":"b"}]}, the shape parseUuidList reads back.
     */
    static String buildStatusUuidListJson(List<String> uuidList, int status) {
        JSONObject jsonObject = null;
        if (uuidList == null || uuidList.size() == 0) {
            return null;
        }
        int i = 1;
        try {
            JSONArray jsonArray = new JSONArray();
            for (String uuid : uuidList) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("" + i, uuid);
                i++;
                jsonArray.put(jsonObject1);
            }
            jsonObject = new JSONObject();
            jsonObject.put("StatusCode", String.valueOf(status));
            jsonObject.put("UUIDList", jsonArray);
            return jsonObject.toString();
        } catch (Exception e) {
            return jsonObject.toString();
        }
    }

    /**
     * Uses the same 1-based UUIDList layout as buildStatusUuidListJson but carries no status;
     * CSNType, as a JSON number, and CSNID are added only when encode is true.
     */
    static String buildCsnUuidListJson(List<String> uuidList, int csnType, String csn, int credType, boolean encode) {
        JSONObject jsonObject = null;
        if (uuidList == null || uuidList.size() == 0) {
            return null;
        }
        int i = 1;
        try {
            JSONArray jsonArray = new JSONArray();
            for (String uuid : uuidList) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("" + i, uuid);
                i++;
                jsonArray.put(jsonObject1);
            }
            jsonObject = new JSONObject();
            jsonObject.put("UUIDList", jsonArray);
            if (encode) {
                jsonObject.put("CSNType", csnType);
                jsonObject.put("CSNID", csn);
            }
            return jsonObject.toString();
        } catch (Exception e) {
            return jsonObject.toString();
        }
    }

    /**
     * Pairs the access token with an encrypted Data, DataHash and IV triple;
     * buildAccessDataRequest builds the same keys.
     */
    static String buildAccessTokenRequest(String accessToken, String data, String dataHash, String iv) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("AccessToken", accessToken);
            jsonObject.put("Data", data);
            jsonObject.put("DataHash", dataHash);
            jsonObject.put("IV", iv);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Reads the lower-case access_token field of a token response. A missing field or malformed
     * JSON prints the stack trace and returns an empty string, so "" means no token was read.
     */
    static String parseAccessToken(String response) {
        String accessToken = "";
        try {
            accessToken = new JSONObject(response).getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    /**
     * Returns "" when the response lacks Data or is not JSON; the IV, PublicKey and DataHash
     * readers below behave the same way.
     */
    static String parseData(String response) {
        String data = "";
        try {
            data = new JSONObject(response).getString("Data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    static String getIv(String response) {
        String iv = "";
        try {
            iv = new JSONObject(response).getString("IV");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iv;
    }

    static String getPublicKey(String response) {
        String publicKey = "";
        try {
            publicKey = new JSONObject(response).getString("PublicKey");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    static String getDataHash(String response) {
        String dataHash = "";
        try {
            dataHash = new JSONObject(response).getString("DataHash");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataHash;
    }

    /**
     * Unlike the readers above, this checks has first, so an absent CurrentDateTime returns ""
     * without a trace; only malformed JSON prints one.
     */
    static String getCurrentDateTime(String response) {
        String currentDateTime = "";
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.has("CurrentDateTime")) {
                currentDateTime = obj.getString("CurrentDateTime");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentDateTime;
    }

    /**
     * Reverses the layout written by buildStatusUuidListJson: element i-1 is an object whose key
     * is the 1-based string i. For example, {"UUIDList":[{"1":"a"},{"2":"b"}]} yields [a, b]. An
     * empty array gives null. A missing UUIDList also gives null, and a wrong key returns the
     * entries read before it.
     */
    static List<String> parseUuidList(String response) {
        List<String> uuidList = null;
        int i = 1;
        try {
            JSONArray jsonArray = new JSONObject(response).getJSONArray("UUIDList");
            if (jsonArray.length() == 0) {
                return uuidList;
            }
            uuidList = new ArrayList();
            while (i <= jsonArray.length()) {
                uuidList.add(jsonArray.getJSONObject(i - 1).getString("" + i));
                i++;
            }
            return uuidList;
        } catch (Exception e) {
            e.printStackTrace();
            return uuidList;
        }
    }

    /**
     * Reads a different layout, in which element i-1 holds an array under the 0-based key i-1 and
     * the UUID is that array's first item. For example,
     * {"UUIDList":[{"0":["a",true]},{"1":["b",false]}]} yields [a, b]; parseBooleanList reads the
     * second items of the same response.
     */
    static List<String> parseNestedUuidList(String response) {
        List<String> uuidList = null;
        int i = 1;
        try {
            JSONArray jsonArray = new JSONObject(response).getJSONArray("UUIDList");
            if (jsonArray.length() == 0) {
                return uuidList;
            }
            uuidList = new ArrayList();
            while (i <= jsonArray.length()) {
                uuidList.add(jsonArray.getJSONObject(i - 1).getJSONArray("" + (i - 1)).getString(0));
                i++;
            }
            return uuidList;
        } catch (Exception e) {
            e.printStackTrace();
            return uuidList;
        }
    }

    /**
     * size must be at least the number of UUIDList entries. The array is allocated before parsing,
     * so on a failure every slot not yet filled stays false. For the example under
     * parseNestedUuidList with size 2, the result is [true, false]. An empty UUIDList returns
     * null, while a missing UUIDList returns the all-false array.
     */
    static boolean[] parseBooleanList(String response, int size) {
        boolean[] booleanList = new boolean[size];
        int i = 1;
        try {
            JSONArray jsonArray = new JSONObject(response).getJSONArray("UUIDList");
            if (jsonArray.length() == 0) {
                return null;
            }
            while (i <= jsonArray.length()) {
                booleanList[i - 1] = jsonArray.getJSONObject(i - 1).getJSONArray("" + (i - 1)).getBoolean(1);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return booleanList;
    }

    /**
     * CardCount is left out when null, and when present it travels as a string, not a JSON number.
     */
    static String buildCardCountRequest(String publicKey, String accessToken, String cardCount) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("PublicKey", publicKey);
            jsonObject.put("AccessToken", accessToken);
            if (cardCount != null) {
                jsonObject.put("CardCount", cardCount);
            }
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    static String buildAccessDataRequest(String accessToken, String data, String dataHash, String iv) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("AccessToken", accessToken);
            jsonObject.put("Data", data);
            jsonObject.put("DataHash", dataHash);
            jsonObject.put("IV", iv);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Produces a single Authorization header; token abc gives "Bearer abc", and a null token is
     * concatenated as the text null.
     */
    static Map<String, String> buildBearerAuthHeaders(String accessToken) {
        Map<String, String> headers = new HashMap();
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }

    /**
     * Encodes clientId:clientSecret as UTF-8 and then Base64, as HTTP Basic authentication
     * expects. NO_WRAP stops the encoder from inserting line breaks that would split the header
     * value. For example, id a and secret b give "a:b", encoded as "YTpi", so the header is "Basic
     * YTpi".
     */
    static Map<String, String> buildBasicAuthHeaders(String clientId, String clientSecret) {
        Map<String, String> headers = new HashMap();
        String base64String = Base64.encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        headers.put("Authorization", "Basic " + base64String);
        return headers;
    }

    /**
     * Form fields for an OAuth 2.0 client-credentials token request with scope global; a new
     * mutable map is returned on each call.
     */
    static Map<String, String> buildTokenParams() {
        Map<String, String> params = new HashMap();
        params.put("scope", "global");
        params.put("grant_type", "client_credentials");
        return params;
    }

    /**
     * Builds one card from a single packet object. ConfName, VCardName and VCardData are
     * upper-cased, and the server's Options string is extended with the byte from buildOptionBits.
     * A JSONException, such as one from a missing required key, is printed, and the partly filled
     * Vcard is still returned, so the result is never null.
     */
    static Vcard parseVcard(String jsonData) {
        Vcard vcard = new Vcard(true);
        try {
            JSONObject obj = new JSONObject(jsonData);
            vcard.setConfName(obj.getString("ConfName").toUpperCase());
            vcard.setName(obj.getString("VCardName").toUpperCase());
            // The four branches cover each presence combination of PIDType and LockVCard, with an
            // absent flag defaulting to 0. For example, LockVCard "1" with no PIDType gives
            // buildOptionBits("00","1"), which is "10", or 2. With both flags absent the bits are
            // "00", which is 0.
            if (obj.has("PIDType") && !obj.has("LockVCard")) {
                vcard.setOptions(obj.getString("Options") + buildOptionBits(obj.getString("PIDType"), "0"));
            } else if (!obj.has("PIDType") && obj.has("LockVCard")) {
                vcard.setOptions(obj.getString("Options") + buildOptionBits("00", obj.getString("LockVCard")));
            } else if (!obj.has("PIDType") && !obj.has("LockVCard")) {
                vcard.setOptions(obj.getString("Options") + buildOptionBits("00", "0"));
            } else if (obj.has("PIDType") && obj.has("LockVCard")) {
                vcard.setOptions(obj.getString("Options") + buildOptionBits(obj.getString("PIDType"), obj.getString("LockVCard")));
            }
            vcard.setSiteCode(obj.getString("SiteCode"));
            vcard.setData(obj.getString("VCardData").toUpperCase());
            // keyType is parsed with Boolean.valueOf, so only the text true, in any case, selects
            // the two-key layout. In that layout slot 0 gets the read-write key and slot 1 the
            // write key, each taking the New value when its Shouldchange flag is exactly "1" and
            // the Current value otherwise. Any other keyType stores only the read-write key, in
            // slot 2.
            if (Boolean.valueOf(obj.getString("keyType")).booleanValue()) {
                if (obj.getString("ShouldchangeCurrentReadWriteKey").equals("1")) {
                    vcard.setSlotValue(0, obj.getString("NewReadWriteKey"));
                } else {
                    vcard.setSlotValue(0, obj.getString("CurrentReadWriteKey"));
                }
                if (obj.getString("ShouldchangeCurrentWriteKey").equals("1")) {
                    vcard.setSlotValue(1, obj.getString("NewWriteKey"));
                } else {
                    vcard.setSlotValue(1, obj.getString("CurrentWriteKey"));
                }
            } else if (obj.getString("ShouldchangeCurrentReadWriteKey").equals("1")) {
                vcard.setSlotValue(2, obj.getString("NewReadWriteKey"));
            } else {
                vcard.setSlotValue(2, obj.getString("CurrentReadWriteKey"));
            }
            // IsTransferAllowed must be an integer string when present; when absent, the Vcard
            // keeps its default.
            if (obj.has("IsTransferAllowed")) {
                vcard.setIsTransferable(Integer.parseInt(obj.getString("IsTransferAllowed")));
            }
            // Visitor info is set only when all three times are present and none is the literal
            // text "null". The values are joined with commas, so start S, end E and visitor time V
            // give "S,E,V".
            if (obj.has("StartDateTime") && !obj.getString("StartDateTime").equals("null") && obj.has("EndDateTime") && !obj.getString("EndDateTime").equals("null") && obj.has("VisitorDateTime") && !obj.getString("VisitorDateTime").equals("null")) {
                vcard.setVisitorInfo(obj.getString("StartDateTime") + "," + obj.getString("EndDateTime") + "," + obj.getString("VisitorDateTime"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vcard;
    }

    /**
     * Returns 7 when OperationType is missing or empty, or when the JSON is malformed. Otherwise
     * the value is parsed as a decimal integer outside the try, so non-numeric text throws
     * NumberFormatException to the caller.
     */
    static int getOperationType(String jsonData) {
        String operationTypeString = "";
        try {
            operationTypeString = new JSONObject(jsonData).getString("OperationType");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (operationTypeString == null || Objects.equals(operationTypeString, "")) {
            return 7;
        }
        return Integer.valueOf(operationTypeString).intValue();
    }

    /**
     * Uses the same fallback of 7 and the same parsing as getOperationType, applied to StatusCode.
     */
    static int getStatusCode(String jsonData) {
        String statusCodeString = "";
        try {
            statusCodeString = new JSONObject(jsonData).getString("StatusCode");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (statusCodeString == null || Objects.equals(statusCodeString, "")) {
            return 7;
        }
        return Integer.valueOf(statusCodeString).intValue();
    }

    /**
     * Uses the same fallback of 7 and the same parsing as getOperationType, applied to IsTransfer.
     */
    static int getIsTransfer(String jsonData) {
        String isTransferString = "";
        try {
            isTransferString = new JSONObject(jsonData).getString("IsTransfer");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isTransferString == null || Objects.equals(isTransferString, "")) {
            return 7;
        }
        return Integer.valueOf(isTransferString).intValue();
    }

    /**
     * Builds one Vcard per CardList entry and skips entries whose upper-cased ConfName equals
     * Vcard.defaultConfName, which parseFirstVcard handles instead. Each card takes its UUID from
     * the entry and its fields from the entry's Packet object, and records address as its
     * originating server. Any exception ends the loop, the cards built so far are returned, and
     * the list is never null.
     */
    static List<Vcard> parseVcardList(String jsonData, String address) {
        List<Vcard> vcardList = new ArrayList();
        try {
            JSONArray array = new JSONObject(jsonData).getJSONArray("CardList");
            for (int i = 0; array.length() > i; i++) {
                String strLockVcard;
                Vcard vcard = new Vcard(true);
                JSONObject obj = array.getJSONObject(i);
                JSONObject pObj = obj.getJSONObject("Packet");
                vcard.setConfName(pObj.getString("ConfName").toUpperCase());
                if (!vcard.getConfName().equals(Vcard.defaultConfName)) {
                    String strPidType;
                    vcard.setName(pObj.getString("VCardName").toUpperCase());
                    // Option bits in order: BioAuth, fixed 1, LockVCard, PIDType
                    String strBioAuth = "";
                    // BioAuth counts as set only when it parses to exactly 1; any other number
                    // gives 0.
                    if (pObj.has("BioAuth")) {
                        if (Integer.valueOf(pObj.getString("BioAuth")).intValue() == 1) {
                            strBioAuth = strBioAuth + 1;
                        } else {
                            strBioAuth = strBioAuth + 0;
                        }
                    } else {
                        strBioAuth = strBioAuth + "0";
                    }
                    strBioAuth = strBioAuth + "1";
                    if (pObj.has("LockVCard")) {
                        strLockVcard = strBioAuth + Integer.valueOf(pObj.getString("LockVCard")).intValue();
                    } else {
                        strLockVcard = strBioAuth + "0";
                    }
                    if (pObj.has("PIDType")) {
                        strPidType = strLockVcard + Integer.valueOf(pObj.getString("PIDType")).intValue();
                    } else {
                        strPidType = strLockVcard + "0";
                    }
                    // Unlike parseVcard, this byte has four bits, including BioAuth and a fixed 1.
                    // For example, BioAuth 1, LockVCard 0 and PIDType 1 build "1101", which parses
                    // in base 2 as 13. With none of the three flags present the bits are "0100",
                    // which is 4.
                    vcard.setOptions(pObj.getString("Options") + Util.byteToString(Byte.parseByte(strPidType, 2)));
                    vcard.setSiteCode(pObj.getString("SiteCode"));
                    vcard.setData(pObj.getString("VCardData").toUpperCase());
                    vcard.setUuid(obj.getString("UUID"));
                    vcard.setOriginatingServer(address);
                    if (Boolean.valueOf(pObj.getString("keyType")).booleanValue()) {
                        if (pObj.getString("ShouldchangeCurrentReadWriteKey").equals("1")) {
                            vcard.setSlotValue(0, pObj.getString("NewReadWriteKey"));
                        } else {
                            vcard.setSlotValue(0, pObj.getString("CurrentReadWriteKey"));
                        }
                        if (pObj.getString("ShouldchangeCurrentWriteKey").equals("1")) {
                            vcard.setSlotValue(1, pObj.getString("NewWriteKey"));
                        } else {
                            vcard.setSlotValue(1, pObj.getString("CurrentWriteKey"));
                        }
                    } else if (pObj.getString("ShouldchangeCurrentReadWriteKey").equals("1")) {
                        vcard.setSlotValue(2, pObj.getString("NewReadWriteKey"));
                    } else {
                        vcard.setSlotValue(2, pObj.getString("CurrentReadWriteKey"));
                    }
                    if (pObj.has("IsTransferAllowed")) {
                        vcard.setIsTransferable(Integer.parseInt(pObj.getString("IsTransferAllowed")));
                    }
                    // RemotePosition is applied only when present and not the text "null".
                    if (pObj.has("RemotePosition") && !pObj.getString("RemotePosition").equals("null")) {
                        vcard.setRemotesPosition(Integer.parseInt(pObj.getString("RemotePosition")));
                    }
                    // Visitor info here joins only the start and end times, giving "S,E", whereas
                    // parseVcard also requires and appends VisitorDateTime. The card is added to
                    // the list in both branches.
                    if (!pObj.has("StartDateTime") || pObj.getString("StartDateTime").equals("null") || !pObj.has("EndDateTime") || pObj.getString("EndDateTime").equals("null")) {
                        vcardList.add(vcard);
                    } else {
                        vcard.setVisitorInfo(pObj.getString("StartDateTime") + "," + pObj.getString("EndDateTime"));
                        vcardList.add(vcard);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vcardList;
    }

    /**
     * Returns the first CardList entry whose ConfName equals Vcard.defaultConfName. It returns
     * null when no entry matches, when that entry's PIDType is -1, or when parsing fails. One
     * Vcard object is reused across iterations, and its ConfName is overwritten each time until a
     * match.
     */
    static Vcard parseFirstVcard(String jsonData, String address) {
        Vcard vcard = new Vcard(true);
        try {
            JSONArray array = new JSONObject(jsonData).getJSONArray("CardList");
            for (int i = 0; array.length() > i; i++) {
                JSONObject tempObj = array.getJSONObject(i);
                JSONObject obj = tempObj.getJSONObject("Packet");
                vcard.setConfName(obj.getString("ConfName").toUpperCase());
                if (vcard.getConfName().equals(Vcard.defaultConfName)) {
                    int type = Integer.valueOf(obj.getString("PIDType")).intValue();
                    if (type == -1) {
                        return null;
                    }
                    // PIDType 0 gives type 1 with the default options and no UUID. Any other value
                    // except -1 gives type 2 with the visitor options, the entry's UUID and the
                    // server address.
                    if (type == 0) {
                        vcard.setType(1);
                        vcard.setOptions(Vcard.defaultOptions);
                    } else {
                        vcard.setType(2);
                        vcard.setOptions(Vcard.visitorOptions);
                        vcard.setUuid(tempObj.getString("UUID"));
                        vcard.setOriginatingServer(address);
                    }
                    // VCardData is stored as received, not upper-cased as in the other card
                    // parsers.
                    vcard.setData(obj.getString("VCardData"));
                    return vcard;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
