/* Stand-in for the host platform's error levels of a validation message. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
