/* Stand-in for the native library libssl2c (filled in with its routines later). */
