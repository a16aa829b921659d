/*
 * Stand-in for the finance base's default assist values that an account-table change hands to the
 * replacing account's assist group. The stand-in keeps no such defaults.
 */
package kd.bos.ext.fi.accountref;

public class AssGrpDefaultVal {
}
