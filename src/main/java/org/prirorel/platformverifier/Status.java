/*
 * Lists certificate verification outcomes, each carrying a fixed integer code from 0 to 6 that
 * follows declaration order. getCode returns that code, and getEntries returns the entry list
 * built once at class load.
 */
package org.prirorel.platformverifier;

import kotlin.enums.EnumEntries;

import unnamed.Equality;

public enum Status {
    Ok(0),
    Unavailable(1),
    Expired(2),
    UnknownCert(3),
    Revoked(4),
    InvalidEncoding(5),
    InvalidExtension(6);

    private static final EnumEntries ENTRIES = Equality.enumEntries(values());
    private final int code;

    Status(int code) {
        this.code = code;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final int getCode() {
        return this.code;
    }
}
