package com.zy.openchat.core.manager;

/**
 * Declares no fields or methods, and final prevents subclassing.
 */
public final class TelegramManager$$ExternalSyntheticBackport0 {
}
