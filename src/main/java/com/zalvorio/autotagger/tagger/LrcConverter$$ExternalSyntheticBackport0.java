/*
 * Declares an empty final class with no members of its own.
 */
package com.zalvorio.autotagger.tagger;

public final class LrcConverter$$ExternalSyntheticBackport0 {
}
