package com.garlalin.ocssmartlibrary.license;

import com.garlalin.ocssmartlibrary.datamodel.Event;
import com.garlalin.ocssmartlibrary.datamodel.Parser;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.garlalin.ocssmartlibrary.exceptions.LicenseException;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import org.json.JSONObject;

/**
 * This class represents a user license (access level 1). It maps the user frame of the license with all of its
 * information: free locks, dedicated locks and their user codes.
 * <p>
 * The frame of the license is updated when events are processed, and the free user code can be replaced.
 *
 * @see ExtendedLicense
 */
public class License {

    /**
     * Access level is always 1 once construction succeeds. It is written back unchanged by
     * getLicenseToStore.
     */
    private int accessLevel;
    private long idLicense;
    private String frame;
    private int closeRetard;
    private boolean hasKeyboard;

    private Parser parser;

    //This information is loaded from the decrypted frame of the license
    private int userCodeLength;
    /**
     * These are reloaded from the frame after each successful event. They are what the parser uses
     * to update the frame.
     */
    private int[] freeLocks;
    private int[] dedicatedLocks;
    private String userCodeFree;
    private String userCodeDedicated;

    /**
     * Builds a user license from its decrypted content.
     *
     * @param decryptedToString The decrypted {@link License License}.
     * @throws LicenseException If it can't be parsed.
     */
    private License(String decryptedToString) throws LicenseException {

        // All failures, including the LicenseException thrown below, surface as PARSING.
        try {

            JSONObject jsonObject = new JSONObject(decryptedToString);

            //If attribute access_level is not present or has an unexpected value it jumps to catch and throws a license parsing exception.
            this.accessLevel = jsonObject.getInt("access_level");

            //Access level for a user is 1, any other number not allowed
            if (this.accessLevel != 1) {
                // Only user licenses are accepted. Levels 2 and 3 must be loaded through
                // ExtendedLicense.
                throw new LicenseException(LicenseException.ErrorType.PARSING);
            }

            //The id_license is a mandatory attribute
            this.idLicense = jsonObject.getLong("id_license");

            //The frame is a mandatory attribute
            this.frame = jsonObject.getString("frame");

            //The close_retard is optional
            if (jsonObject.has("close_retard")) {
                this.closeRetard = jsonObject.getInt("close_retard");
            } else {
                // 0 stands for a close retard that was not set, as reported by getHasCloseRetard.
                this.closeRetard = 0;
            }

            //The has_keyboard is optional
            if (jsonObject.has("has_keyboard")) {
                this.hasKeyboard = jsonObject.getBoolean("has_keyboard");
            } else {
                // A missing key means true, matching ExtendedLicense.
                this.hasKeyboard = true;
            }

            // The parser must be set before the frame is read below.
            this.parser = Parser.getParser();

            // Locks must be loaded before user codes, because loadUserCodesFromFrame looks at
            // which lock arrays are non-empty.
            this.loadLocksFromFrame();

            // This also sets userCodeLength, which the random code below depends on.
            this.loadUserCodesFromFrame();

            //The generate_random_user_code is optional
            if (jsonObject.has("generate_random_user_code")) {

                if (jsonObject.getBoolean("generate_random_user_code")) {
                    // The replacement happens on every load where the flag is true.
                    // getLicenseToStore does not write the flag, so a stored and reloaded license
                    // keeps its current code.
                    String userCode = BinaryHelper.getRandomUserCode(this.userCodeLength);

                    // If the new code cannot be written, the whole license is rejected rather than
                    // kept with its old code.
                    if(!updateUserFreeCode(userCode)) {
                        throw new LicenseException(LicenseException.ErrorType.PARSING);
                    }
                }
            }

        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }

    }

    /**
     * Load locks from the frame into the local attributes. You need to call this method whenever the frame changes to
     * ensure the {@link License License} object is always up-to-date.
     *
     * @throws IncorrectFrameException if something happens during the parsing.
     */
    private void loadLocksFromFrame() throws IncorrectFrameException {
        this.freeLocks = parser.getFreeLocksFromFrame(this.frame);
        this.dedicatedLocks = parser.getDedicatedLocksFromFrame(this.frame);
    }

    /**
     * Loads user codes and content into the local attributes. You need to call this method whenever the frame changes
     * to ensure the {@link License License} object is always up-to-date.
     *
     * @throws IncorrectFrameException if something happens during the parsing.
     */
    private void loadUserCodesFromFrame() throws IncorrectFrameException {

        //Each kind of lock has its own user table, table 0 is the fallback for both
        if (getFreeLocks() != null && getFreeLocks().length > 0) {

            // If table 1 has no code, the lookup falls back to table 0.
            this.userCodeFree = parser.getUserCodeFromFrame(this.frame, (byte) 1);

            if (this.userCodeFree == null) {
                this.userCodeFree = parser.getUserCodeFromFrame(this.frame, (byte) 0);
            }
        }

        if (getDedicatedLocks() != null && getDedicatedLocks().length > 0) {

            this.userCodeDedicated = parser.getUserCodeFromFrame(this.frame, (byte) 2);

            if (this.userCodeDedicated == null) {
                this.userCodeDedicated = parser.getUserCodeFromFrame(this.frame, (byte) 0);
            }
        }

        // The length comes from the free code first, then the dedicated one. When neither exists,
        // userCodeLength is left unchanged, which is 0 on a new instance.
        String stringSample = userCodeFree;

        if (stringSample == null) {
            stringSample = userCodeDedicated;
            if (stringSample == null) {
                return;
            }
        }

        this.userCodeLength = stringSample.length();
    }

    /**
     * Generates a default {@link License License} with one free lock and a random user code.
     *
     * @return the default license.
     * @throws LicenseException if there was an error on creation of the license.
     */
    public static License getFactoryDefault() throws LicenseException {

        try {

            JSONObject jsonObject = new JSONObject();

            // The factory license has a 4-digit code, one free lock and a fixed master code.
            // Because generate_random_user_code is true below, the constructor replaces this
            // random code with another one.
            int userCodeLength = 4;
            int freeLocks = 1;
            String masterCode = "000000";
            String userCode = BinaryHelper.getRandomUserCode(userCodeLength);

            String frame = Parser.getParser().generateUserFrame(userCode, null, freeLocks, Constants.EMPTY_INTS_FIRST, masterCode);

            jsonObject.accumulate("access_level", 1);
            // The factory license always has id 0. Licenses wrapped by ExtendedLicense use the
            // creation time instead.
            jsonObject.accumulate("id_license", 0);
            jsonObject.accumulate("frame", frame);
            jsonObject.accumulate("generate_random_user_code", true);
            jsonObject.accumulate("has_keyboard", true);

            // This goes through the constructor, so the factory license is parsed and validated
            // like any loaded license.
            return new License(jsonObject.toString());
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.CREATING);
        }
    }

    /**
     * Static method for creating a {@link License License} from a hex encrypted {@link License License}.
     * <p>
     * It is useful for retrieving your stored license.
     *
     * @param encryptedLicense A previously generated {@link License License} as string.
     * @return a {@link License License} with its information.
     * @throws LicenseException if something went wrong while parsing and the license is unusable.
     */
    public static License getLicense(String encryptedLicense) throws LicenseException {

        try {
            // Decryption and parsing failures both become PARSING.
            return new License(EncryptManager.decryptHexString(encryptedLicense));

        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
    }

    /**
     * Static method for creating a {@link License License} from an encrypted byte array.
     *
     * @param encryptedLicense A previously generated {@link License License} as byte array.
     * @return a {@link License License} with its information.
     * @throws LicenseException if something went wrong while parsing and the license is unusable.
     */
    public static License getLicense(byte[] encryptedLicense) throws LicenseException {

        try {

            return new License(EncryptManager.decryptToString(encryptedLicense));

        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
    }

    /**
     * This method returns the locks for dedicated use loaded into the {@link License License}.
     *
     * @return the locks for dedicated use.
     */
    public int[] getDedicatedLocks() {
        return dedicatedLocks;
    }

    /**
     * This method returns the full frame loaded into the {@link License License}.
     *
     * @return the full frame of the license.
     */
    public String getFrame() {
        return frame;
    }

    /**
     * This method returns the locks for free use loaded into the {@link License License}.
     *
     * @return the locks for free use.
     */
    public int[] getFreeLocks() {
        return freeLocks;
    }

    /**
     * Returns the <i>close retard</i> parameter of the license.
     *
     * @return the close retard value, 0 if it was not set.
     */
    public int getHasCloseRetard() {
        return this.closeRetard;
    }

    /**
     * Returns the <i>has keyboard</i> parameter of the license.
     *
     * @return the has keyboard parameter.
     */
    public boolean getHasKeyboard() {
        return hasKeyboard;
    }

    /**
     * Retrieves identification for this {@link License License}.
     *
     * @return the identification for this {@link License License}.
     */
    public long getIdLicense() {
        return this.idLicense;
    }

    /**
     * This method allows you to extract how long the user's permission will be valid in Unix time.
     *
     * @return the time and date of expiration in Unix timestamp, 0 if the frame can not be analyzed.
     */
    public long getLicenseExpirationTimestamp() {
        // 0 is returned on any failure, so a caller cannot tell a failed read from a stored 0.
        long value = 0;

        try {
            value = parser.getLicenseExpirationTimestamp(this.frame);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Get this license hex encrypted for storage.
     *
     * @return hex encrypted {@link License License} as string.
     * @throws LicenseException if something went wrong.
     */
    public String getLicenseToStore() throws LicenseException {

        //A JSON object is being built with all the attributes of the License.
        try {

            JSONObject jsonObject = new JSONObject();
            // generate_random_user_code is not written, so reloading keeps the current free code.
            jsonObject.accumulate("access_level", this.accessLevel);
            jsonObject.accumulate("id_license", this.idLicense);
            jsonObject.accumulate("frame", this.frame);
            jsonObject.accumulate("close_retard", this.closeRetard);
            jsonObject.accumulate("has_keyboard", this.hasKeyboard);

            return EncryptManager.encryptToHex(jsonObject.toString());
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }

    }

    /**
     * This method is designed to return the individual user code for the locks that have dedicated use configured, it
     * must be taken into account that depending on the type of license it could be null.
     *
     * @return the user code for the locks that have been configured for individual use.
     */
    public String getUserCodeDedicated() {
        return userCodeDedicated;
    }

    /**
     * This method is designed to return the individual user code for the locks that have free use configured, it must
     * be taken into account that depending on the type of license it could be null.
     *
     * @return the user code for locks configured for free use.
     */
    public String getUserCodeFree() {
        return userCodeFree;
    }

    /**
     * Retrieve the user code length determined from the frame of the license.
     *
     * @return licence user code length if it was determined, 0 otherwise.
     */
    public int getUserCodeLength() {
        return userCodeLength;
    }

    /**
     * Allows to know if the license is Multilock, that is, if it has both free and dedicated locks.
     *
     * @return true if the license is multilocker, false in another case.
     */
    public boolean isMultiLicense() {
        // Both lists must be non-null and non-empty.
        return this.freeLocks != null && this.freeLocks.length > 0 && this.dedicatedLocks != null && this.dedicatedLocks.length > 0;
    }

    /**
     * Allow to update the current frame in case that closeTimeout has been exceeded.
     *
     * @param eventCode the value passed to the parser to release the free locks.
     */
    public void processCloseRetardReleaseEvent(int eventCode) {

        try {
            // The parser uses the current lock arrays, which must match this.frame. Only locks are
            // reloaded afterwards.
            this.frame = this.parser.releaseFreeLocksCloseTimeoutOfFrame(this.frame, this.freeLocks, this.dedicatedLocks, eventCode);
            this.loadLocksFromFrame();
        } catch (Exception e) {
            //Errors are ignored
        }
    }

    /**
     * Process an event, updating the locks of the frame when the event is successful.
     *
     * @param event Event to process
     * @return true if process was successful, false in another case.
     * @see Event
     */
    public boolean processEvent(Event event) {

        //Only successful events update the locks
        if (event.isSuccessEvent()) {

            //We update the frame using all the events values.
            this.frame = parser.updateLocksOfFrame(this.frame, this.freeLocks, this.dedicatedLocks, event);

            //We load the locks of the updated frame, otherwise we return false
            try {
                // Only locks are reloaded. User codes and userCodeLength remain as loaded, and
                // events that are not successful leave the frame untouched and still return true.
                this.loadLocksFromFrame();

            } catch (IncorrectFrameException e) {
                return false;
            }

        }

        //If all processes were made successful, we return true.
        return true;

    }

    /**
     * Set the close_retard parameter.
     *
     * @param closeRetard close retard value.
     */
    public void setCloseRetard(int closeRetard) {
        // No range is checked. The value is written by getLicenseToStore.
        this.closeRetard = closeRetard;
    }

    /**
     * Allow to update the free code of the license. It must comply with the user code length determined by the
     * loaded frame.
     *
     * @param newFreeUserCode The user code.
     * @return true if the update was successful and false otherwise.
     */
    public boolean updateUserFreeCode(String newFreeUserCode) {

        //If the string isn't formed properly to match a user code, it returns false.
        if (!LicenseValidator.isValidUserCode(newFreeUserCode, this.userCodeLength)) {
            // The code is checked against the length taken from the frame. For length 4, "1234"
            // and "FFFF" pass, but "12345" does not.
            return false;
        }

        try {
            // The frame is updated before the field, so an IncorrectFrameException leaves both
            // unchanged.
            this.frame = this.parser.updateUserCodeIntoFrame(this.frame, newFreeUserCode);
            this.userCodeFree = newFreeUserCode;
            return true;
        } catch (IncorrectFrameException e) {
            return false;
        }

    }
}
