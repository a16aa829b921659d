/* The two kinds of cash-flow item that presetting can set on a voucher entry: the main item and the supplementary one. */
package kd.fi.gl.voucher.preset;

public enum PresetType {
    MAIN, SUPP
}
