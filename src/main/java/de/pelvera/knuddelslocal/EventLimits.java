/*
 * Checks event type names and event payload sizes, and rejects any violation with an
 * IllegalArgumentException carrying a German message.
 */
package de.pelvera.knuddelslocal;

import java.nio.charset.StandardCharsets;

final class EventLimits {
    static final int DEFAULT_CHARACTERS = 10_000;
    static final int DIRECT_BYTES = 1_048_576;
    private EventLimits() {}

    static void checkType(String type) {
        if (type == null || type.isBlank() || "*".equals(type) || type.length() > 100)
            throw new IllegalArgumentException("Ungültiger Event-Typ (1–100 Zeichen, kein *).");
    }

    static void checkPayload(String payload, boolean direct) {
        // A null payload is measured as the four-character text "null".
        String value = payload == null ? "null" : payload;
        if (direct) {
            // The direct limit counts UTF-8 bytes, so "ä" counts 2, while the other branch counts
            // UTF-16 chars, where "ä" counts 1.
            int bytes = value.getBytes(StandardCharsets.UTF_8).length;
            if (bytes > DIRECT_BYTES) throw new IllegalArgumentException("DirectConnection: Eventdaten überschreiten 1 MiB UTF-8 (" + bytes + " Bytes).");
        } else if (value.length() > DEFAULT_CHARACTERS)
            throw new IllegalArgumentException("Standardverbindung: Eventdaten überschreiten 10.000 Zeichen (" + value.length() + ").");
    }
}
