/*
 * Trims the value, strips one pair of surrounding double quotes and hex-decodes the rest, so
 * "0aff" in quotes gives {0x0A, 0xFF}; null gives an empty array, and the length test leaves a
 * lone quote as it is.
 */
package com.evrivo.developmentkit;

/**
 * A key value as a reader frame sends it: hex text, optionally quoted, to bytes.
 */
final class JsonParser {
    byte[] parse(String value) {
        String text = value == null ? "" : value.trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return Util.fromHex(text);
    }
}
