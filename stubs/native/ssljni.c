/* Stand-in for the native library libssljni (filled in with its routines later). */
