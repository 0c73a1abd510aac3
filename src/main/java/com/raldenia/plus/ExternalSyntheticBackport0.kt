/*
 * Declares an empty class with no members, state or behavior.
 */
package com.raldenia.plus

class ExternalSyntheticBackport0 {
}
