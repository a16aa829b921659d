/* Stand-in for the host platform's validator priorities: First runs before Default, Last after. */
package kd.bos.entity.validate;

public enum ValidatePriority {
    First, Default, Last
}
