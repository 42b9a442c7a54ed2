/*
 * Declares the UiLock interface, which has no methods of its own, and a nested Builder. Each
 * Builder setter takes one boolean flag, or a rectangle in the case of addTouchArea, and is
 * declared to return Builder so that calls can chain before build gives a UiLock.
 */
package com.android.pinpad;

public interface UiLock {
    public static class Builder {
        public Builder() {
            // This constructor and every Builder method below throw RuntimeException when invoked,
            // so no Builder can be created at run time.
            throw new RuntimeException("Stub!");
        }

        public Builder setNotificationsLocked(boolean isLocked) {
            throw new RuntimeException("Stub!");
        }

        public Builder setGesturesLocked(boolean isLocked) {
            throw new RuntimeException("Stub!");
        }

        public Builder setPowerButtonLocked(boolean isLocked) {
            throw new RuntimeException("Stub!");
        }

        public Builder setLockedByPin(boolean isLocked) {
            throw new RuntimeException("Stub!");
        }

        public Builder setDebugEnabled(boolean isDebugEnabled) {
            throw new RuntimeException("Stub!");
        }

        public Builder addTouchArea(int x, int y, int width, int height) {
            throw new RuntimeException("Stub!");
        }

        public UiLock build() {
            throw new RuntimeException("Stub!");
        }
    }
}
