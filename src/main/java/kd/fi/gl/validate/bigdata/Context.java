/*
 * The batch-wide context of a row-based ("big data") validation run: the validator builds it once
 * per batch in buildContext, and its subclasses carry the caches and options that the checks of
 * that run share. The base holds nothing of its own.
 */
package kd.fi.gl.validate.bigdata;

public abstract class Context {
}
