/*
 * Once the committed text is non-blank, only null or blank requests are allowed; refresh
 * re-evaluates this from new committed text.
 */
package com.lanvevio.jiplus;

final class TextGate {
    private boolean defaultText;

    TextGate(String firstCommittedText) {
        refresh(firstCommittedText);
    }

    void refresh(String committedText) {
        defaultText = committedText != null && !committedText.trim().isEmpty();
    }

    boolean allows(String request) {
        return !defaultText || request == null || request.trim().isEmpty();
    }
}
