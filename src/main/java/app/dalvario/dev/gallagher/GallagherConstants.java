/*
 * Names the Gallagher channel actions, argument keys and the scan-completed callback as
 * package-private strings that the Dart side has to match exactly.
 */
package app.dalvario.dev.gallagher;

public class GallagherConstants {

  static final String ACTION_GET_MOBILE_KEYS = "getMobileKeys";
  static final String ACTION_REGISTER_INVITATION_CODE = "registerInvitationCode";
  static final String ACTION_REGISTER_INVITATION_URL = "registerInvitationUrl";

  static final String CALLBACK_ON_READER_SCAN_COMPLETED = "onReaderScanCompleted";

  static final String PARAMETER_INVITATION_CODE = "invitationCode";
  static final String PARAMETER_INVITATION_URL = "invitationUrl";
}
