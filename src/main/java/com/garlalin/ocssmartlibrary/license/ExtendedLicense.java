package com.garlalin.ocssmartlibrary.license;

import com.garlalin.ocssmartlibrary.datamodel.AutomaticOpening;
import com.garlalin.ocssmartlibrary.datamodel.Parser;
import com.garlalin.ocssmartlibrary.exceptions.EncryptionException;
import com.garlalin.ocssmartlibrary.exceptions.LicenseException;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;
import com.garlalin.ocssmartlibrary.utils.LocalDateAndTime;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * {@link ExtendedLicense} is a maintenance (access level 2) or master (access level 3) license. It holds the master
 * code and the user code length of the controller, together with the access flags granted to the license. The
 * license data is stored and transferred encrypted.
 * <p>
 * Besides generating configuration frames for free and dedicated locks, this license can generate user
 * {@link License licenses}, frames to operate the master code, and frames to read the configuration and the events of
 * the controller. A master license grants all the accesses; a maintenance license only those that were granted when
 * it was created with {@link #getEncryptedBytesMaintenanceLicense(boolean, boolean, boolean, boolean, boolean,
 * boolean, boolean, boolean) getEncryptedBytesMaintenanceLicense}.
 * <p>
 * The master code of the license can be replaced with {@link #setMasterCode(String) setMasterCode}.
 *
 * @see License
 */
public class ExtendedLicense {

    /**
     * Every license this class creates stamps the current time in milliseconds as its id. Two
     * licenses made in the same millisecond therefore share an id.
     */
    private long idLicense;
    private String masterCode;
    private int userCodeLength;
    private boolean satAccess;
    private boolean satCyclesAccess;
    private boolean satReadEncryptAccess;
    /**
     * This is an int, not a flag. When absent it defaults to 1. Only the value 0 has an effect: it
     * clears generateLicensesAccess at the end of parsing.
     */
    private int genUserLicense;
    private boolean firstUseInit;
    private boolean freezeKeyboard;
    private boolean hasKeyboard;
    private boolean syncDataEnable;
    /**
     * This stays false unless syncDataEnable is true, because the constructor reads it only under
     * that condition.
     */
    private boolean syncDataAccess;
    /**
     * This is assigned only after the master code and user code length pass validation. A
     * constructed instance therefore always has a parser.
     */
    private Parser parser;

    /**
     * At level 3 these flags are all true. At level 2 each flag is read from the JSON and is false
     * when absent. In both cases generateLicensesAccess is then cleared if genUserLicense is 0.
     */
    private boolean configurationAccess;
    private boolean generateLicensesAccess;
    private boolean configureOcsAccess;
    private boolean updateFwAccess;
    private boolean operateMasterAccess;
    private boolean readEventsAccess;
    private boolean readConfigAccess;

    /**
     * Builds a license from its decrypted content, as produced by
     * {@link ExtendedLicense#getEncryptedBytesMaintenanceLicense(boolean, boolean, boolean, boolean, boolean, boolean,
     * boolean, boolean) getEncryptedBytesMaintenanceLicense} or
     * {@link ExtendedLicense#getLicenseToStore() getLicenseToStore}.
     *
     * @param decryptedToString decrypted license to string.
     * @throws LicenseException if an error occurs while trying to parse the given license.
     * @see #getLicense(byte[])
     * @see #getLicense(String)
     */
    private ExtendedLicense(String decryptedToString) throws LicenseException {

        // Every failure below ends in the catch and is rethrown as PARSING. This covers missing
        // mandatory keys, wrong value types and the LicenseExceptions thrown inside. Callers
        // cannot tell which field failed.
        try {

            JSONObject jsonObject = new JSONObject(decryptedToString);

            //If attribute access_level is not present or has an unexpected value it jumps to catch and throws a license parsing exception.
            int access_level = jsonObject.getInt("access_level");

            // Only maintenance (2) and master (3) are accepted. A user license (1) is rejected
            // here and must be loaded through License instead.
            if (access_level != 2 && access_level != 3)
                throw new LicenseException(LicenseException.ErrorType.PARSING);

            // getLong throws if id_license is missing, so the id is mandatory.
            this.idLicense = jsonObject.getLong("id_license");

            //The master_code is a mandatory attribute
            this.masterCode = jsonObject.getString("master_code");

            //The user_code_length is a mandatory attribute
            this.userCodeLength = jsonObject.getInt("user_code_length");

            //The sat_access is optional
            if (jsonObject.has("sat_access")) {
                // A key that is present but holds a non-boolean value fails the whole parse. It
                // does not fall back to the default.
                this.satAccess = jsonObject.getBoolean("sat_access");
            } else {
                this.satAccess = false;
            }

            //The sat_cycles_access is optional
            if (jsonObject.has("sat_cycles_access")) {
                this.satCyclesAccess = jsonObject.getBoolean("sat_cycles_access");
            } else {
                this.satCyclesAccess = false;
            }

            //The sat_read_encrypt_access is optional
            if (jsonObject.has("sat_read_encrypt_access")) {
                this.satReadEncryptAccess = jsonObject.getBoolean("sat_read_encrypt_access");
            } else {
                this.satReadEncryptAccess = false;
            }

            //The gen_user_licence is optional
            if (jsonObject.has("gen_user_license")) {
                this.genUserLicense = jsonObject.getInt("gen_user_license");
            } else {
                // When the key is absent, generation stays allowed, because only 0 is checked
                // later.
                this.genUserLicense = 1;
            }

            //The first_use_init is optional
            if (jsonObject.has("first_use_init")) {
                this.firstUseInit = jsonObject.getBoolean("first_use_init");
            } else {
                this.firstUseInit = false;
            }

            //The freeze_keyboard is optional
            if (jsonObject.has("freeze_keyboard")) {
                this.freezeKeyboard = jsonObject.getBoolean("freeze_keyboard");
            } else {
                this.freezeKeyboard = false;
            }

            //The has_keyboard is optional
            if (jsonObject.has("has_keyboard")) {
                this.hasKeyboard = jsonObject.getBoolean("has_keyboard");
            } else {
                // Unlike the other optional flags, a missing has_keyboard means true. This value
                // is copied into every user license and maintenance license produced from this
                // one.
                this.hasKeyboard = true;
            }

            //The sync_data_enable is optional
            if (jsonObject.has("sync_data_enable")) {
                this.syncDataEnable = jsonObject.getBoolean("sync_data_enable");

                // sync_data_access is read only when sync_data_enable is true. Otherwise it is
                // forced to false even if the key is present.
                if (this.syncDataEnable) {
                    //The sync_data_access is optional
                    if (jsonObject.has("sync_data_access")) {
                        this.syncDataAccess = jsonObject.getBoolean("sync_data_access");
                    } else {
                        this.syncDataAccess = false;
                    }
                } else {
                    this.syncDataAccess = false;
                }

            } else {
                this.syncDataEnable = false;
                this.syncDataAccess = false;
            }

            //We check the values of master_code and user_code_length to ensure that they are valid
            if (LicenseValidator.isValidMasterCode(this.masterCode) && LicenseValidator.isValidUserCodeLength(this.userCodeLength)) {
                // The optional flags above are read before this check, and the access flags after
                // it. A master code that is not exactly six digits, or a length other than 4, 5 or
                // 6, rejects the license.
                parser = Parser.getParser();
            } else {
                throw new LicenseException(LicenseException.ErrorType.PARSING);
            }

            // At level 2 every access not listed in the JSON is denied.
            if (access_level == 2) {

                //If the access is 2 we need to parse all configured properties.
                //The configuration_access is optional 
                if (jsonObject.has("configuration_access")) {
                    this.configurationAccess = jsonObject.getBoolean("configuration_access");
                } else {
                    this.configurationAccess = false;
                }

                //The generate_licenses_access is optional 
                if (jsonObject.has("generate_licenses_access")) {
                    this.generateLicensesAccess = jsonObject.getBoolean("generate_licenses_access");
                } else {
                    this.generateLicensesAccess = false;
                }

                //The configure_ocs_access is optional 
                if (jsonObject.has("configure_ocs_access")) {
                    this.configureOcsAccess = jsonObject.getBoolean("configure_ocs_access");
                } else {
                    this.configureOcsAccess = false;
                }

                //The update_fw_access is optional 
                if (jsonObject.has("update_fw_access")) {
                    this.updateFwAccess = jsonObject.getBoolean("update_fw_access");
                } else {
                    this.updateFwAccess = false;
                }

                //The operate_master_access is optional 
                if (jsonObject.has("operate_master_access")) {
                    this.operateMasterAccess = jsonObject.getBoolean("operate_master_access");
                } else {
                    this.operateMasterAccess = false;
                }

                //The read_events_access is optional 
                if (jsonObject.has("read_events_access")) {
                    this.readEventsAccess = jsonObject.getBoolean("read_events_access");
                } else {
                    this.readEventsAccess = false;
                }

                //The read_config_access is optional 
                if (jsonObject.has("read_config_access")) {
                    this.readConfigAccess = jsonObject.getBoolean("read_config_access");
                } else {
                    this.readConfigAccess = false;
                }

            } else {
                //If the access is 3 we allow everything.
                this.configurationAccess = true;
                // At level 3 no *_access key is read. Any such keys in a master license are
                // ignored.
                this.generateLicensesAccess = true;
                this.configureOcsAccess = true;
                this.updateFwAccess = true;
                this.operateMasterAccess = true;
                this.readEventsAccess = true;
                this.readConfigAccess = true;
            }

            //A gen_user_license of 0 removes the permission to generate licenses
            if (this.genUserLicense == 0) {
                // This runs after both branches, so it also overrides the full grant of a level 3
                // license.
                this.generateLicensesAccess = false;
            }

        } catch (Exception e) {
            // LicenseExceptions thrown inside the try, with their own error types, are replaced
            // here by PARSING too.
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
    }

    /**
     * Creates a full frame that can be loaded into a controller based on the data specified as arguments.
     *
     * @param lockNumber lock number, from 0 to 16777215.
     * @return the generated frame if everything was processed properly.
     * @throws LicenseException with a descriptive {@link com.garlalin.ocssmartlibrary.exceptions.LicenseException.ErrorType
     *                          ErrorType} if something went wrong.
     */
    private String buildConfigFrame(int lockNumber, String otherMasterCode, String userCode, boolean configurationLogEnabled, boolean freeProfile, boolean pollingMode, int openDuration, AutomaticOpening automaticOpening, boolean disableInhibition, int pollingInterval, Date expirationDate, boolean permanentRelease) throws LicenseException {

        //If the lock number isn't properly formed, we throw the correspondent exception.
        if(!LicenseValidator.isValidLockNumber(lockNumber)) {
            // The valid range is 0 to 16777215, which is 2^24 - 1.
            throw new LicenseException(LicenseException.ErrorType.LOCK_NUMBER);
        }

        //If the master code isn't properly formed, we throw the correspondent exception.
        if(!LicenseValidator.isValidMasterCode(otherMasterCode)) {
            // otherMasterCode is the code the frame sets. this.masterCode is the current code.
            // Both are passed to the parser, and only otherMasterCode is checked here because the
            // current one was validated on load or in setMasterCode.
            throw new LicenseException(LicenseException.ErrorType.MASTER_CODE);
        }

        //If the user code isn't properly formed, we throw the correspondent exception.
        if(!LicenseValidator.isValidUserCode(userCode, this.userCodeLength)) {
            // The code is checked against this license's length. For example, with length 5 both
            // "12345" and "FFFFF" pass, but "1234" does not.
            throw new LicenseException(LicenseException.ErrorType.USER_CODE);
        }

        //If the rent time isn't in a valid range, we throw the correspondent exception
        if(!LicenseValidator.isValidRentTime(openDuration)) {
            // openDuration must be 0 to 1439, inclusive at both ends.
            throw new LicenseException(LicenseException.ErrorType.RENT_TIME);
        }

        // 0 is what the parser receives when there is no expiration.
        long licenseExpirationDate = 0; //0 when no expiration date is given.
        if(expirationDate != null) {
            licenseExpirationDate = LocalDateAndTime.getTimestampFromDate(expirationDate);
        }

        // The literal arguments are fixed for every frame built by this license. Callers cannot
        // change them.
        return this.parser.generateConfigFrame(lockNumber, this.masterCode, otherMasterCode, this.userCodeLength, userCode, configurationLogEnabled, freeProfile, pollingMode, 4, openDuration, automaticOpening, disableInhibition, pollingInterval, true, false, licenseExpirationDate, permanentRelease);
    }

    /**
     * Wraps a user frame into a user license and encrypts it as a byte array.
     *
     * @param frame user frame of the license.
     * @return the encrypted user license.
     */
    private byte[] wrapFrameAsBytes(String frame, boolean generateRandomUserCode) throws LicenseException {

        try {

            // Level 1 is the only level License's constructor accepts. The id is the creation time
            // in milliseconds.
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("access_level", 1);
            jsonObject.accumulate("id_license", Calendar.getInstance().getTimeInMillis());
            jsonObject.accumulate("frame", frame);

            // When true, License's constructor replaces the free user code in the frame with a new
            // random one every time the license is loaded from this content.
            jsonObject.accumulate("generate_random_user_code", generateRandomUserCode);
            // This license's keyboard setting is carried into the user license.
            jsonObject.accumulate("has_keyboard", hasKeyboard);

            // This output is read back by License.getLicense(byte[]).
            return EncryptManager.encryptToBytes(jsonObject.toString());

        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.CREATING);
        }
    }

    /**
     * Wraps a user frame into a user license and encrypts it as a string.
     *
     * @param frame user frame of the license.
     * @return the encrypted user license.
     */
    private String wrapFrameAsString(String frame, boolean generateRandomUserCode) throws LicenseException {

        // The content must match wrapFrameAsBytes; only the encoding differs. The output is read
        // by License.getLicense(String).
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("access_level", 1);
            jsonObject.accumulate("id_license", Calendar.getInstance().getTimeInMillis());
            jsonObject.accumulate("frame", frame);

            jsonObject.accumulate("generate_random_user_code", generateRandomUserCode);
            jsonObject.accumulate("has_keyboard", hasKeyboard);

            return EncryptManager.encryptToHex(jsonObject.toString());

        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.CREATING);
        }

    }

    /**
     * Static method for creating an {@link ExtendedLicense} from the result of an {@link
     * ExtendedLicense#getLicenseToStore()} call.
     * <p>It is useful for retrieving your stored license.
     *
     * @param stringLicense A previously encrypted {@link ExtendedLicense ExtendedLicense}.
     * @return an {@link ExtendedLicense ExtendedLicense} with its information.
     * @throws LicenseException if something went wrong.
     */
    public static ExtendedLicense getLicense(String stringLicense) throws LicenseException {

        String deciphered;
        try {
            // This expects the hex form produced by getLicenseToStore. Decryption errors become
            // PARSING, matching the constructor's own parse errors.
            deciphered = EncryptManager.decryptHexString(stringLicense);
            return new ExtendedLicense(deciphered);
        } catch (EncryptionException ee) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }

    }

    /**
     * Static method for creating an {@link ExtendedLicense} from the result of an {@link
     * ExtendedLicense#getEncryptedBytesMaintenanceLicense(boolean, boolean, boolean, boolean, boolean, boolean,
     * boolean, boolean) getEncryptedBytesMaintenanceLicense} call.
     *
     * @param encryptedMachine A previously generated {@link ExtendedLicense ExtendedLicense}.
     * @return an {@link ExtendedLicense ExtendedLicense} with its information.
     * @throws LicenseException if something went wrong while deciphering or parsing the license.
     */
    public static ExtendedLicense getLicense(byte[] encryptedMachine) throws LicenseException {

        String deciphered;
        try {
            // This expects the bytes produced by getEncryptedBytesMaintenanceLicense.
            deciphered = EncryptManager.decryptToString(encryptedMachine);
            return new ExtendedLicense(deciphered);
        } catch (EncryptionException ee) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }

    }

    /**
     * Creates a full config frame for a dedicated lock based on the data specified.
     *
     * @param lockNumber         the lock number, from 0 to 16777215.
     * @param otherMasterCode    master code to be set for the controller.
     * @param userCode           user code to use the controller.
     * @param enableConfig       configuration flag of the frame.
     * @param enablePollingMode  polling mode flag of the frame.
     * @param rentTime           polling interval value of the frame.
     * @param expirationDate     expiration date of the license (null for no limit).
     * @param permanentRelease   permanent release flag of the frame.
     *
     * @return the generated frame.
     * @throws LicenseException in case of error validating some of the parameters or during the generation of the
     *                          frame.
     */
    public String generateConfigForDedicatedLock(int lockNumber, String otherMasterCode, String userCode, boolean enableConfig, boolean enablePollingMode, int rentTime, Date expirationDate, boolean permanentRelease) throws LicenseException {
        return this.buildConfigFrame(lockNumber, otherMasterCode, userCode, enableConfig, false, permanentRelease, 0, null, enablePollingMode, rentTime, expirationDate, false);
    }

    /**
     * Creates a full config frame for a free lock based on the data specified.
     *
     * @param lockNumber                 the lock number, from 0 to 16777215.
     * @param otherMasterCode            master code to be set for the controller.
     * @param pollingMode                polling mode flag of the frame.
     * @param openDuration               time value of the frame, from 0 to 1439.
     * @param automaticOpenOnPresence    automatic opening configuration.
     * @param permissionEventEnabled     permission event flag of the frame.
     * @param ownershipGracePeriod       grace period value of the frame.
     * @param removeOwnershipOnOpenError remove ownership on open error flag of the frame.
     * @return the generated frame.
     * @throws LicenseException if some of the parameters are not valid or if an error occurs during the generation of
     *                          the frame.
     */
    public String generateConfigForFreeLock(int lockNumber, String otherMasterCode, boolean pollingMode, int openDuration, AutomaticOpening automaticOpenOnPresence, boolean permissionEventEnabled, int ownershipGracePeriod, boolean removeOwnershipOnOpenError) throws LicenseException {
        // Free-lock frames use a code built from userCodeLength instead of a caller-supplied one.
        // It still has to pass isValidUserCode in buildConfigFrame.
        String userCode = BinaryHelper.getUserCodeForFreeProfile(this.userCodeLength);
        // A null expiration date is passed, so free-lock frames carry no expiration (0).
        return this.buildConfigFrame(lockNumber, otherMasterCode, userCode, pollingMode, true, false, openDuration, automaticOpenOnPresence, permissionEventEnabled, ownershipGracePeriod, null, removeOwnershipOnOpenError);
    }

    /**
     * Generates a frame to request the configuration and the event log of the controller, using the master code of
     * this license.
     *
     * @return the generated frame.
     */
    public String generateConfigurationAndEventRequestFrame() {
        // This uses the current master code, so frames generated after setMasterCode carry the new
        // code.
        return this.parser.generateConfigurationAndEventRequestFrame(this.masterCode);
    }

    /**
     * Generates a master frame using the master code of this license.
     *
     * @return the generated frame.
     */
    public String generateMasterFrame() {
        return this.parser.generateMasterFrame(this.masterCode);
    }

    /**
     * Generates a frame to request the configuration of the controller, using the master code of this license.
     *
     * @return the generated frame.
     */
    public String generateReadConfigRequestFrame() {
        return this.parser.generateConfigurationRequestFrame(this.masterCode);
    }

    /**
     * Generates a frame to request the event log of the controller, using the master code of this license.
     *
     * @return the generated frame.
     */
    public String generateReadEventsRequestFrame() {
        return this.parser.generateEventLogRequestFrame(this.masterCode);
    }

    /**
     * Creates an encrypted maintenance license with the master code of this license and the specified access levels.
     *
     * @param configuration    indicates if the new license configures locks.
     * @param generateLicenses indicates if the new license generates user licenses.
     * @param configureOcs     indicates if the new license configures OCS controllers.
     * @param updateFw         indicates if the new license may update the FW of OCS controllers.
     * @param operateMaster    indicates if the new license generates frames to operate the master code.
     * @param readEvents       indicates if the new license generates frames to read events.
     * @param readConfig       indicates if the new license generates frames to read the configuration.
     * @param syncData         indicates if the new license has data synchronization access.
     * @return an encrypted byte array with the new license.
     * @throws LicenseException if an error occurs while generating the byte array.
     */
    public byte[] getEncryptedBytesMaintenanceLicense(boolean configuration, boolean generateLicenses, boolean configureOcs, boolean updateFw, boolean operateMaster, boolean readEvents, boolean readConfig, boolean syncData) throws LicenseException {

        // The new license is always level 2, whatever the level of this one. Its access flags come
        // from the arguments, not from this license's own flags.
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("access_level", 2);
            // Each call stamps a new id from the current time.
            jsonObject.accumulate("id_license", Calendar.getInstance().getTimeInMillis());
            jsonObject.accumulate("master_code", masterCode);
            jsonObject.accumulate("user_code_length", userCodeLength);
            jsonObject.accumulate("configuration_access", configuration);
            jsonObject.accumulate("generate_licenses_access", generateLicenses);
            jsonObject.accumulate("configure_ocs_access", configureOcs);
            jsonObject.accumulate("update_fw_access", updateFw);
            jsonObject.accumulate("operate_master_access", operateMaster);
            jsonObject.accumulate("read_events_access", readEvents);
            jsonObject.accumulate("read_config_access", readConfig);

            // sync_data_enable is copied from this license. The constructor reads sync_data_access
            // only when that is true, so syncData has an effect only if this license has sync
            // enabled.
            jsonObject.accumulate("sync_data_enable", syncDataEnable);
            jsonObject.accumulate("sync_data_access", syncData);

            jsonObject.accumulate("has_keyboard", hasKeyboard);
            // A genUserLicense of 0 is carried over. The new license then loads with generation
            // denied, whatever generateLicenses says.
            jsonObject.accumulate("gen_user_license", genUserLicense);
            jsonObject.accumulate("freeze_keyboard", freezeKeyboard);
            jsonObject.accumulate("first_use_init", firstUseInit);

            return EncryptManager.encryptToBytes(jsonObject.toString());
        } catch (Exception e) {
            // Any failure, including encryption, is reported as CREATING.
            throw new LicenseException(LicenseException.ErrorType.CREATING);
        }
    }

    /**
     * Returns the <i>first use init</i> license parameter.
     *
     * @return the <i>first use init</i> license parameter.
     */
    public boolean getHasFirstInitUse() {
        return this.firstUseInit;
    }

    /**
     * Returns the <i>freeze keyboard</i> license parameter.
     *
     * @return the <i>freeze keyboard</i> license parameter.
     */
    public boolean getHasFreezeKeyboard() {
        return this.freezeKeyboard;
    }

    /**
     * Returns the <i>gen user license</i> license parameter. A value of 0 removes the permission to generate
     * licenses.
     *
     * @return the <i>gen user license</i> license parameter.
     */
    public int getHasGenUserLicense() {
        return this.genUserLicense;
    }

    /**
     * Returns the <i>has keyboard</i> license parameter.
     *
     * @return the <i>has keyboard</i> license parameter.
     */
    public boolean getHasKeyboard() {
        return this.hasKeyboard;
    }

    /**
     * Returns the <i>sat access</i> license parameter.
     *
     * @return the <i>sat access</i> license parameter.
     */
    public boolean getHasSatAccess() {
        return this.satAccess;
    }

    /**
     * Returns the <i>sat cycles access</i> license parameter.
     *
     * @return the <i>sat cycles access</i> license parameter.
     */
    public boolean getHasSatCyclesAccess() {
        return this.satCyclesAccess;
    }

    /**
     * Returns the <i>sat read encrypt access</i> license parameter.
     *
     * @return the <i>sat read encrypt access</i> license parameter.
     */
    public boolean getHasSatReadEncryptAccess() {
        return this.satReadEncryptAccess;
    }

    /**
     * This method allows obtaining the <i>syncDataEnable</i> license parameter, which allows to know if the license uses the
     * data synchronization feature.
     *
     * @return the <i>syncDataEnable</i> license parameter.
     */
    public boolean getHasSyncDataOptionEnable() {
        return this.syncDataEnable;
    }

    /**
     * Retrieves identification for this {@link ExtendedLicense}.
     *
     * @return the identification for this {@link ExtendedLicense}.
     */
    public long getIdLicense() {
        return this.idLicense;
    }

    /**
     * Get this license as hex encrypted string for storage. You can retrieve your license with the static
     * {@link ExtendedLicense#getLicense(java.lang.String) getLicense(String)} from this encrypted string.
     *
     * @return hex encrypted string of the license.
     * @throws LicenseException if something went wrong.
     */
    public String getLicenseToStore() throws LicenseException {

        //A JSON object is being built with all the attributes of the License.
        try {

            JSONObject jsonObject = new JSONObject();
            // This is stored as level 2 with the effective flags, so a level 3 license reloads
            // with every access still granted.
            jsonObject.accumulate("access_level", 2);
            // A new id is stamped on every call. A reloaded license therefore has a different
            // getIdLicense than the instance that stored it.
            jsonObject.accumulate("id_license", Calendar.getInstance().getTimeInMillis());
            jsonObject.accumulate("master_code", this.masterCode);
            jsonObject.accumulate("user_code_length", this.userCodeLength);
            jsonObject.accumulate("configuration_access", this.configurationAccess);
            // The stored value is the effective one, already cleared when gen_user_license is 0.
            jsonObject.accumulate("generate_licenses_access", this.generateLicensesAccess);
            jsonObject.accumulate("configure_ocs_access", this.configureOcsAccess);
            jsonObject.accumulate("update_fw_access", this.updateFwAccess);
            jsonObject.accumulate("operate_master_access", this.operateMasterAccess);
            jsonObject.accumulate("read_events_access", this.readEventsAccess);
            jsonObject.accumulate("read_config_access", this.readConfigAccess);

            jsonObject.accumulate("sync_data_enable", this.syncDataEnable);
            jsonObject.accumulate("sync_data_access", this.syncDataAccess);

            jsonObject.accumulate("has_keyboard", this.hasKeyboard);
            jsonObject.accumulate("gen_user_license", this.genUserLicense);
            jsonObject.accumulate("freeze_keyboard", this.freezeKeyboard);
            jsonObject.accumulate("first_use_init", this.firstUseInit);

            // This output is read back by getLicense(String).
            return EncryptManager.encryptToHex(jsonObject.toString());
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
    }

    /**
     * This method allows obtaining the master code of the license.
     *
     * @return the master code.
     */
    public String getMasterCode() {
        return this.masterCode;
    }

    /**
     * Returns the <i>sync data access</i> license parameter.
     *
     * @return the <i>sync data access</i> license parameter.
     */
    public boolean getSyncDataAccess() {
        return this.syncDataAccess;
    }

    /**
     * Retrieve the user code length of the license.
     *
     * @return current user code length.
     */
    public int getUserCodeLength() {
        return this.userCodeLength;
    }

    /**
     * Generates an encrypted {@link License} for dedicated locks. If the license can not be generated because the
     * information is not correct, it throws an exception with a description of the failure.
     *
     * @param dedicatedLocks Locks to enable, maximum number of allowed dedicated locks is 6.
     * @param userCode       The user code {@link String} who belongs to the license.
     * @return A byte array with the encrypted license.
     * @throws LicenseException if information is not correct or there was an error on generation.
     */
    public byte[] getUserFrameDedicatedLocksBytes(int[] dedicatedLocks,
                                                  String userCode) throws LicenseException {

        //If there is a lock with an invalid lock number, it throws the corresponding exception.
        for(int lockNumber : dedicatedLocks) {
            // Every lock is range-checked before the count is checked. An empty array passes both
            // checks. A null array throws NullPointerException in the for loop.
            if(!LicenseValidator.isValidLockNumber(lockNumber))
                throw new LicenseException(LicenseException.ErrorType.LOCK_NUMBER);
        }

        //If the number of lockers is not between expected range, it throws the corresponding exception.
        if(!LicenseValidator.isValidDedicatedLocks(dedicatedLocks))
            throw new LicenseException(LicenseException.ErrorType.DEDICATED_LOCKS);

        //If the user code isn't properly formed, we throw the correspondent exception.
        if (!LicenseValidator.isValidUserCode(userCode, this.userCodeLength))
            throw new LicenseException(LicenseException.ErrorType.USER_CODE);

        // For dedicated locks the user code goes in the second position, with null first and 0
        // free locks. Free-lock frames use the opposite arrangement.
        String userFrame = parser.generateUserFrame(null, userCode, 0, dedicatedLocks, this.masterCode);

        // false keeps the caller's dedicated code as given when the license is loaded.
        return wrapFrameAsBytes(userFrame, false);
    }

    /**
     * Generates a hex encrypted {@link License} for dedicated locks. If the license can not be generated because the
     * information is not correct, it throws an exception with a description of the failure.
     *
     * @param dedicatedLocks Dedicated locks to associate. 6 locks is the maximum allowed.
     * @param userCode       The user code of the license.
     * @return A user {@link License} as hex encrypted String.
     * @throws LicenseException if information is not correct or there was an error on generation.
     */
    public String getUserFrameDedicatedLocksString(int[] dedicatedLocks,
                                                   String userCode) throws LicenseException {

        //If there is a lock with an invalid lock number, it throws the corresponding exception.
        for(int lockNumber : dedicatedLocks) {
            if (!LicenseValidator.isValidLockNumber(lockNumber)) {
                throw new LicenseException(LicenseException.ErrorType.LOCK_NUMBER);
            }
        }

        //If the number of lockers is not between expected range, it throws the corresponding exception.
        if(!LicenseValidator.isValidDedicatedLocks(dedicatedLocks)){
            throw new LicenseException(LicenseException.ErrorType.DEDICATED_LOCKS);
        }

        //If the user code isn't properly formed, we throw the correspondent exception.
        if (!LicenseValidator.isValidUserCode(userCode, this.userCodeLength))
            throw new LicenseException(LicenseException.ErrorType.USER_CODE);

        // This uses the same frame layout as getUserFrameDedicatedLocksBytes; only the encoding of
        // the result differs.
        String userFrame = parser.generateUserFrame(null, userCode, 0, dedicatedLocks, this.masterCode);

        return wrapFrameAsString(userFrame, false);
    }

    /**
     * Generates an encrypted {@link License} for free locks. If the license can not be generated because the
     * information is not correct, it throws an exception with a description of the failure.
     *
     * @param freeLocks Amount of free locks to associate, from 0 to 3.
     * @return A byte array with the encrypted license.
     * @throws LicenseException if information is not correct or there was an error on generation.
     */
    public byte[] getUserFrameFreeLocksBytes(int freeLocks) throws LicenseException {

        //If the number of free lockers is not between expected range, it throws the corresponding exception.
        if(!LicenseValidator.isValidFreeLocks(freeLocks))
            throw new LicenseException(LicenseException.ErrorType.FREE_LOCKS);

        // This random code goes into the frame. The wrapper flag true then makes License replace
        // it with another random code when the license is loaded.
        String userCode = BinaryHelper.getRandomUserCode(this.userCodeLength);

        // Constants.EMPTY_INTS_SECOND is passed in the dedicated-locks position, and the user code
        // goes first.
        String userFrame = parser.generateUserFrame(userCode, null, freeLocks, Constants.EMPTY_INTS_SECOND, this.masterCode);

        return wrapFrameAsBytes(userFrame, true);
    }

    /**
     * Generates a hex encrypted {@link License} for free locks. If the license can not be generated because the
     * information is not correct, it throws an exception with a description of the failure.
     *
     * @param freeLocks Amount of free locks to associate, from 0 to 3.
     * @return A hex string containing the encrypted license.
     * @throws LicenseException if information is not correct or there was an error on generation.
     */
    public String getUserFrameFreeLocksString(int freeLocks) throws LicenseException {

        //If the number of free lockers is not between expected range, it throws the corresponding exception.
        if(!LicenseValidator.isValidFreeLocks(freeLocks))
            throw new LicenseException(LicenseException.ErrorType.FREE_LOCKS);

        //If the master code isn't properly formed, we throw the correspondent exception.
        if(!LicenseValidator.isValidMasterCode(this.masterCode))
            throw new LicenseException(LicenseException.ErrorType.MASTER_CODE);

        // The frame matches getUserFrameFreeLocksBytes; only the encoding of the result differs.
        String userCode = BinaryHelper.getRandomUserCode(userCodeLength);

       String userFrame = parser.generateUserFrame(userCode, null, freeLocks, Constants.EMPTY_INTS_SECOND, this.masterCode);

        return wrapFrameAsString(userFrame, true);
    }

    /**
     * Allow to verify if the license allows configuration.
     *
     * @return true if the license has configuration access, false otherwise.
     */
    public boolean hasConfiguration() {
        return this.configurationAccess;
    }

    /**
     * Allow to check if the license allows to configure the OCS controller.
     *
     * @return true if the license can configure OCS controllers, false otherwise.
     */
    public boolean hasConfigureOCS() {
        return this.configureOcsAccess;
    }

    /**
     * Allow to check if the license allows to generate other licenses.
     *
     * @return true if the license can generate other licenses, false otherwise.
     */
    public boolean hasGenerateLicenses() {
        return this.generateLicensesAccess;
    }

    /**
     * Allow to verify if the license allows to operate the master code.
     *
     * @return true if the license has access to operate the master code, false otherwise.
     */
    public boolean hasOperateMaster() {
        return this.operateMasterAccess;
    }

    /**
     * Allow to check if the license allows to generate a frame to read the configuration of the controller.
     *
     * @return true if the license can read the configuration of the controller, false otherwise.
     */
    public boolean hasReadConfig() {
        return this.readConfigAccess;
    }

    /**
     * Allow to check if the license allows to generate a frame to read the events stored in the controller.
     *
     * @return true if the license can read the controller events, false otherwise.
     */
    public boolean hasReadEvents() {
        return this.readEventsAccess;
    }

    /**
     * Allow to check whether the license allows to update an OCS controller.
     *
     * @return true if the license can update an OCS controller, false otherwise.
     */
    public boolean hasUpdateFW() {
        return this.updateFwAccess;
    }

    /**
     * Set the master code of the license. If master code is not valid throw an exception.
     *
     * @param masterCode A 6 digit long master code.
     * @throws LicenseException if the parameter isn't a valid master code.
     */
    public void setMasterCode(String masterCode) throws LicenseException {

        //If the string isn't formed properly to match a master code, it throws the corresponding exception.
        if (!LicenseValidator.isValidMasterCode(masterCode))
            throw new LicenseException(LicenseException.ErrorType.MASTER_CODE);

        // The new code is used by every frame and license generated afterwards, and by
        // getLicenseToStore. A null argument throws NullPointerException in the validator.
        this.masterCode = masterCode;
    }

    /**
     * Set the user code length to be used when creating user {@link License}. The only allowed values are 4, 5 or 6
     * digits long.
     *
     * @param userCodeLength The new length for user licenses.
     * @throws LicenseException if the given parameter isn't a valid length.
     */
    public void setUserCodeLength(int userCodeLength) throws LicenseException {

        //If the length isn't set properly, it throws the corresponding exception.
        if (!LicenseValidator.isValidUserCodeLength(userCodeLength))
            throw new LicenseException(LicenseException.ErrorType.USER_CODE_LENGTH);

        // The new length applies to user code checks, random codes and stored licenses created
        // afterwards. Licenses already issued keep the length of their frames.
        this.userCodeLength = userCodeLength;
    }

}
