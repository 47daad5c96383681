/*
 * Immutable pair held in final fields; the raw Enum type lets one pair type serve constants of any
 * enum.
 */
package com.hp.eprint.enums;

/**
 * One entry of a {@link StringMap}: an enum constant and its text.
 */
final class EnumStringPair {
    final Enum constant;
    final String text;

    EnumStringPair(Enum constant, String text) {
        this.constant = constant;
        this.text = text;
    }
}
