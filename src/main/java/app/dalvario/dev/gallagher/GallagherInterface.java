package app.dalvario.dev.gallagher;

/** Marks the Gallagher integration (NativeService reads it with instanceof). */
public interface GallagherInterface {
}
