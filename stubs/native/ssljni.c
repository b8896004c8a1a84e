/*
 * Stand-in for the outside library libssljni. The app loads it but calls nothing of it, so it is
 * empty.
 */
