/*
 * Each flag is a boxed Boolean starting at false, and Gson uses the field names as JSON keys, so
 * renaming a field renames what Dart reads.
 */
package app.dalvario.dev.flutter;

/**
 * Which integrations loaded; Gson writes it as the JSON that Dart receives.
 */
public class NativeFeatures {
    public Boolean NativeActivated = false;
    public Boolean OrigoActivated = false;
    public Boolean SafeTrustActivated = false;
    public Boolean StidActivated = false;
    public Boolean GallagherActivated = false;
    public Boolean BrivoActivated = false;
    public Boolean OjmarActivated = false;
}
