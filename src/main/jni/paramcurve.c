/* The app's own JNI code. */
