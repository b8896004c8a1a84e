/* Stand-in for the native library libxysubjni (filled in with its routines later). */
