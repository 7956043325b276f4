/*
 * Caps diagnostic text at 1024 characters, marking cut text with a trailing ellipsis.
 */
package org.zalmeren.wwpg.extension;

final class ApiDiagnostics {
  private static final int MAX_DETAIL_LENGTH = 1024;

  private ApiDiagnostics() {
  }

  static String detail(String diagnostic) {
    // A 2000-character input keeps 1021 characters plus "...", so the result is exactly 1024
    // characters.
    return diagnostic.length() <= MAX_DETAIL_LENGTH ? diagnostic
        : diagnostic.substring(0, MAX_DETAIL_LENGTH - 3) + "...";
  }
}
