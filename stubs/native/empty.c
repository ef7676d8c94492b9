/*
 * Stand-in for the maker's native libraries that Java loads but calls no method of directly
 * (libtlvtree, libpcltools, libpclnetwork, libpcl_serial_port): built empty.
 */
