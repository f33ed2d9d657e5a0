package com.evrivo.developmentkit;

/**
 * One run of the update job; it carries no state of its own yet.
 */
final class UpdationSession {
}
