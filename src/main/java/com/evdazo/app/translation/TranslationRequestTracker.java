/*
 * Hands out numbered requests that hold trimmed text and a direction, and keeps the id of the
 * latest one, so a late asynchronous result can be checked with isCurrent before it is used.
 */
package com.evdazo.app.translation;

/** Tracks async translations so delayed results from an old input cannot be shown. */
public final class TranslationRequestTracker {
    private long nextRequestId;
    private long currentRequestId;

    public Request newRequest(String sourceText, TranslationDirection direction) {
        // Pre-increment makes the first id 1, so the initial currentRequestId of 0 matches no
        // request; null text becomes an empty string.
        Request request = new Request(++nextRequestId, sourceText == null ? "" : sourceText.trim(), direction);
        currentRequestId = request.id;
        return request;
    }

    /** Marks every earlier request as no longer current. */
    public void invalidate() {
        // The consumed id is given to no request, so isCurrent stays false for every request until
        // the next newRequest.
        currentRequestId = ++nextRequestId;
    }

    public boolean isCurrent(Request request) {
        return request != null && request.id == currentRequestId;
    }

    public static final class Request {
        private final long id;
        private final String text;
        private final TranslationDirection direction;

        private Request(long id, String text, TranslationDirection direction) {
            this.id = id;
            this.text = text;
            this.direction = direction;
        }

        public String getText() {
            return text;
        }

        public TranslationDirection getDirection() {
            return direction;
        }

        public boolean isEmpty() {
            return text.isEmpty();
        }
    }
}
