package app.dalvario.dev.safetrust.services;

/** Marks the SafeTrust integration (NativeService reads it with instanceof). */
public interface SafeTrustInterface {
}
